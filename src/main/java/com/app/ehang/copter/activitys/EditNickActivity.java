/*
 * Edits the nickname held in MineFragment.profile and posts UPDATE_PROFILE once it is saved. A
 * TextWatcher checks every change: first it strips the characters \ / * ? : " < > |, then it
 * undoes any insertion that makes the GBK-encoded text longer than maxLen bytes. Saving writes the
 * text back to the shared profile only when it is not blank, then closes the screen.
 */
package com.app.ehang.copter.activitys;

import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.home.MineFragment;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class EditNickActivity extends BaseActivity {
	private EditText etNick;
	private String editableRaw;
	/**
	 * Limit counted in GBK bytes, not characters: ASCII letters take one byte and Chinese
	 * characters two, so 16 letters or 8 Chinese characters fit.
	 */
	private int  maxLen = 16;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_nick);

		ActionBarBean actionBarBean = ActionBarBean.build()
				.setTitle(getString(R.string.edit_nick))
				.setLeftButton(R.drawable.back_icon)
				.setLeftButtonClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		actionBarBean.setRightTextBtn(getString(R.string.setting_page_done_text));
		actionBarBean.setRightTextBtnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveNick();
			}
		});
		initActionBar(actionBarBean);

		etNick = (EditText)findViewById(R.id.editNick);
		etNick.setText(MineFragment.profile.nick);
		etNick.hasWindowFocus();
		etNick.requestFocus();

		Editable etext = etNick.getText();
		// Puts the cursor after the existing nickname.
		Selection.setSelection(etext, etext.length());
		etNick.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				editableRaw = etNick.getText().toString();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String strOriginal = s.toString();
				String strFilter = StringFilter(strOriginal);
				if (!strOriginal.equals(strFilter)) {
					//不相等说明有非法字符
					etNick.setText(strFilter);
					etNick.setSelection(strFilter.length());
				}
				else {
					try {
						int count1 = s.toString().getBytes("GBK").length;
						if (count1 > maxLen) {
							// Removes exactly the inserted span: with "abcdefghijklmnop" (16
							// bytes) plus "q" typed at start 16 with count 1, substring(0,16) +
							// substring(17) restores the 16-letter text.
							String newStr = strOriginal.substring(0, start) + strOriginal.substring(start + count);
							etNick.setText(newStr);
							Selection.setSelection(etNick.getText(), etNick.getText().length());
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	public String StringFilter(String str) throws PatternSyntaxException {
		// 清除掉所有特殊字符 也可用 String.replaceAll()方法来实现
		String regEx = "[\\\\/*?:\"<>|]";
		// The warning appears only when the last character is illegal, as when one was just typed;
		// an empty string skips this check.
		if (!str.equals("")) {
			String sA = str.substring(str.length() - 1, str.length());
			if (sA.matches(regEx)) {
				ToastUtil.showLongToast(getApplicationContext(), getString(R.string.nick_illegal_string));
			}
		}
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		// Removes every illegal character anywhere in the string, so pasted text is cleaned as
		// well.
		return m.replaceAll("");
	}

	private void saveNick() {
		String nick = etNick.getText().toString();
		if(StringUtil.isBlank(nick)) {
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.nick_illegal_string));
		}
		else {
			// Writes straight into the shared profile object before posting the event.
			MineFragment.profile.nick = nick;
			MessageEvent event = new MessageEvent();
			event.setEventType(EventType.UPDATE_PROFILE);//刷新本地用户信息
			EventBus.getDefault().post(event);
			finish();
		}
	}
}
