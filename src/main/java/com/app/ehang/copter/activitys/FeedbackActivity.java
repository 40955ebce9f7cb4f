/*
 * Collects free-text feedback of up to 500 characters and an optional email, then posts them to
 * the feedback URL through EhHttpUtils. A TextWatcher enforces the length limit by restoring the
 * last accepted text, and it enables the action bar's submit button only when that text has
 * non-whitespace content. Submitting checks three things in order: blank text, no active network
 * connection and a malformed nonempty email. The first failure shows a toast; if all pass, a
 * progress dialog appears and the request is sent. The request callback dismisses the dialog, and
 * a "1" response also closes the screen.
 */
package com.app.ehang.copter.activitys;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.utils.AuthCodeUtil;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.http.EhHttpUtils;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;

public class FeedbackActivity extends BaseActivity {


    private ActionBarBean actionBarBean;
    @ViewInject(R.id.feedback)
    private EditText feedback;
    @ViewInject(R.id.feedback_email)
    private EditText mEmailEdt;
    /**
     * Holds the last text the watcher accepted; it is restored when an edit pushes the length past
     * maxLen.
     */
    String tempStr = "";
    private TextWatcher textWatcher = new TextWatcher() {
        private int editStart;
        private int editEnd;
        // Counted in chars through getText().length(), not in bytes.
        private int maxLen = 500;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Over the limit: restore the last accepted text
                if (feedback.getText().length() > maxLen) {
                    // Example: a paste that would make 510 characters puts back the last accepted
                    // text of at most 500; setText then re-enters this watcher, which accepts the
                    // restored text.
                    feedback.setText(tempStr);
                    feedback.setSelection(tempStr.length());
                } else {
                    tempStr = s.toString();
                }
            // The submit button follows tempStr rather than s, so its state reflects the accepted
            // text even right after a revert.
            if (TextUtils.isEmpty(tempStr.trim())) {
                actionBarBean.getmRightView().setEnabled(false);
            } else {
                actionBarBean.getmRightView().setEnabled(true);
            }
            }

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        actionBarBean = ActionBarBean.build()
                .setTitle(getString(R.string.feedback))
                .setLeftButton(R.drawable.back_icon)
                .setLeftButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        actionBarBean.setRightTextBtn(getString(R.string.submit));
        actionBarBean.setRightTextBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(feedback.getText().toString().trim().isEmpty()){
                    ToastUtil.showLongToast(getApplicationContext(),getString(R.string.can_not_blank));
                }else if(!isNetworkConnected(FeedbackActivity.this)){
                    ToastUtil.showMidToast(FeedbackActivity.this, ResourceManager.getString(R.string.network_not_connect));
                }else if(!TextUtils.isEmpty(mEmailEdt.getText().toString()) && !StringUtil.isEmail(mEmailEdt.getText().toString())){
                    ToastUtil.showMidToast(FeedbackActivity.this, ResourceManager.getString(R.string.invalid_email));
                }else{
                    // The dialog is dismissed only in the onSuccess and onFailure callbacks of the
                    // request started next.
                    showProgressDialog(getResources().getString(R.string.uploading));
                    updateFeedback();
                }

            }
        });
        initActionBar(actionBarBean);
        // The submit button stays disabled until the watcher sees text with a non-space character.
        actionBarBean.getmRightView().setEnabled(false);
        // Fills the @ViewInject fields; feedback and mEmailEdt are null before this line, so the
        // focus and watcher setup must come after it.
        ViewUtils.inject(this);
        feedback.hasWindowFocus();
        feedback.requestFocus();
        feedback.addTextChangedListener(textWatcher);
        Editable etext = feedback.getText();
        Selection.setSelection(etext, etext.length());

    }

    private boolean testBlankString(String text){
        return false;
    }

    private void updateFeedback() {

        // Uses an empty string when the email field is empty, so the signing call always gets a
        // concrete value.
        String email = TextUtils.isEmpty(mEmailEdt.getText().toString()) ? "" : mEmailEdt.getText().toString();
        // The email goes into AuthCodeUtil.authCode together with the user's simple id, and the
        // result is sent as the single params_keys body field; the email is not sent as a separate
        // parameter.
        String sign = AuthCodeUtil.authCode(UserBean.getUser().getSimpleId(), "", email);
        RequestParams params = new RequestParams();
        params.addBodyParameter(App.getInstance().getString(R.string.params_keys), sign);
        params.addBodyParameter("content", feedback.getText().toString());
        EhHttpUtils.post(App.getInstance().getString(R.string.url_feedback), params, new HttpCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(String string) {
                dismissProgressDialog();
                // Any body other than "1" leaves the screen open with no message after the dialog
                // is dismissed.
                if(string.equals("1")){
                    ToastUtil.showLongToast(getApplicationContext(),getResources().getString(R.string.upload_successful));
                   finish();
                }

            }

            @Override
            public void onFailure(HttpException error, String msg) {
                ToastUtil.showLongToast(getApplicationContext(),getResources().getString(R.string.uploadFailure));
                dismissProgressDialog();

            }
        });

    }
    /**
     * Returns true only when there is an active network that reports connected and is in state
     * CONNECTED; a missing service or any exception gives false.
     */
    public boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni != null && ni.isConnected() && ni.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }
}
