/*
 * Lets the user edit the profile signature held in MineFragment.profile.sign and caps its length
 * by GBK byte count. On save, it writes the text back to that shared field, posts an UPDATE_SIGN
 * MessageEvent on the default EventBus and closes. The text watcher snapshots the text before each
 * edit and reverts to that snapshot when the edit would exceed the cap. Saving can be triggered by
 * the action bar's right button or by the Enter key, and both reject blank or whitespace-only
 * input with a toast.
 */
package com.app.ehang.copter.activitys;

import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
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

public class EditSignActivity extends BaseActivity {
    private EditText editSign;
    /**
     * The limit is in GBK-encoded bytes, not characters: GBK stores an ASCII letter in one byte
     * and a common Chinese character in two, so 30 bytes allow 30 Latin letters or 15 such
     * characters.
     */
    private int maxLen = 30;
    /**
     * Holds the field text as captured in beforeTextChanged; onTextChanged restores it when the
     * new text is too long.
     */
    private String editableRaw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_sign);
        ActionBarBean actionBarBean = ActionBarBean.build()
                .setTitle(getResources().getString(R.string.edit_signature))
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
                // Whitespace-only text counts as blank here, so saveSign is reached only when the
                // field has some non-space character.
                if(editSign.getText().toString().trim().isEmpty()){
                    ToastUtil.showLongToast(getApplicationContext(),getString(R.string.can_not_blank));
                }else{
                    saveSign();
                }
            }
        });
        initActionBar(actionBarBean);

        editSign = (EditText) findViewById(R.id.editSign);
        // Prefills the field with the current shared signature; profile.sign must be non-null here
        // because equals is called on it.
        if(MineFragment.profile.sign.equals("")){
            editSign.setText("");

        }else{
            editSign.setText(MineFragment.profile.sign);
        }
        Editable etext = editSign.getText();
        // Puts the cursor after the last character, so typing appends to the existing signature.
        Selection.setSelection(etext, etext.length());
        editSign.hasWindowFocus();
        editSign.requestFocus();


        editSign.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Runs before every change, including the revert below, so the snapshot is the
                // text exactly as it stood before that edit.
                editableRaw = editSign.getText().toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String editable = editSign.getText().toString();
                int count1 = 0;
                try {
                    // Example: 20 Chinese characters encode to 40 GBK bytes, which is above 30, so
                    // the edit is undone.
                    count1 = editable.getBytes("GBK").length;
                    if (count1 > maxLen) {
                        // Revert to the text from before this change
                        String newStr = editableRaw;
                        // setText re-enters this watcher with the restored text, and that text is
                        // measured again.
                        editSign.setText(newStr);
                        // Moves the cursor back to the end after setText replaces the content.
                        Selection.setSelection(editSign.getText(), editSign.getText().length());
                    }
                } catch (UnsupportedEncodingException e) {
                    // If GBK is unavailable, the length check is skipped and the edit stays.
                    e.printStackTrace();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean boo = true;
        // Every Enter key event, whether down or up, takes this branch and returns true without
        // reaching the field, so Enter never inserts a newline; all other keys go through normal
        // dispatch.
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                if(editSign.getText().toString().trim().isEmpty()){
                    ToastUtil.showLongToast(getApplicationContext(),getString(R.string.can_not_blank));
                }else{
                    saveSign();

                }

                break;
            default:
                boo =  super.dispatchKeyEvent(event);
                break;
        }
        return boo;
    }


    /**
     * Writes the field text directly into the shared profile object and announces the change by
     * event; this method itself does not store or upload the signature anywhere else.
     */
    private void saveSign() {
        if(StringUtil.isBlank(editSign.getText())){
            ToastUtil.showLongToast(getApplicationContext(),getString(R.string.signature_can_not_be_empty_text));
            return;
        }
        MineFragment.profile.sign = editSign.getText().toString();
        MessageEvent event = new MessageEvent();
        event.setEventType(EventType.UPDATE_SIGN);
        // The event carries only its type, so receivers must read the new text from
        // MineFragment.profile.sign.
        EventBus.getDefault().post(event);
        finish();
    }
}
