/*
 * Drives a password-recovery screen: the user requests an auth code for a username, then submits
 * that username, a new password and the code to a server. When the launching intent carries a
 * non-blank name under USER_NAME_KEY, the username row is hidden and that name is used for both
 * requests; otherwise the name is read from the text field. sendValidateCode and findPw each post
 * through EhHttpUtils and pass the server's string reply to checkValidateResult or checkResult,
 * which map known reply codes to toast messages. check() fills the shared username, password and
 * authcode fields just before the submit request. The single ProgressDialog made in
 * initProgressDialog is shown when the submit starts and handed to CopterUtil when it ends.
 */
package com.app.ehang.copter.activitys;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.animation.AnimationUtil;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.DialogMessage;
import com.app.ehang.copter.dialog.PromptDialog;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.app.ehang.copter.utils.http.EhHttpUtils;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class FindPasswordActivity extends BaseActivity {

    /**
     * Intent extra key read in onCreate; a non-blank value under it replaces the username input
     * for this screen.
     */
    public static final String USER_NAME_KEY = "user_name_key";
    @ViewInject(R.id.bg_earth)
    ImageView bg_earth;
    @ViewInject(R.id.btn_back)
    Button btn_back;
    @ViewInject(R.id.scrollView)
    ScrollView scrollView;
    @ViewInject(R.id.ll__username)
    LinearLayout ll__username;
    @ViewInject(R.id.et_username)
    EditText et_username;

    @ViewInject(R.id.et_password)
    EditText et_password;
    @ViewInject(R.id.et_confirm_password)
    EditText et_confirm_password;
    @ViewInject(R.id.et_authcode)
    EditText et_authcode;
    @ViewInject(R.id.btn_authcode)
    Button btn_authcode;
    @ViewInject(R.id.btn_find_pw)
    Button btn_find_pw;

    /**
     * Request values shared by check(), sendValidateCode() and the findPw request; username can be
     * set from the intent instead of the field.
     */
    String username;
    String password;
    String authcode;
    String confirmPassword;

    /**
     * Created once in onCreate; the findPw callback shows it when the request starts and passes it
     * to CopterUtil when the request ends.
     */
    ProgressDialog dialog = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_pw);
        // Must run after setContentView so the @ViewInject fields are found in this layout, and
        // before initView, which uses scrollView and bg_earth.
        ViewUtils.inject(FindPasswordActivity.this);
        initView();
        // Built here, before any button can be tapped, so the dialog is non-null by the time the
        // submit callback's onStart shows it.
        initProgressDialog();
        String IntentName = getIntent().getStringExtra(USER_NAME_KEY);
        if (!StringUtil.isBlank(IntentName)) {
            ll__username.setVisibility(View.GONE);
            username = IntentName;
        }
    }

    private void initView() {
        // Returning true marks every touch as consumed, so the ScrollView never receives drag
        // events and does not scroll by touch.
        scrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        bg_earth.startAnimation(AnimationUtil.rotation(getResources().getInteger(R.integer.earth_rotation_time), Integer.MAX_VALUE));
    }

    /**
     * One xUtils-bound handler for the three buttons, dispatching on the clicked view's id.
     */
    @OnClick({R.id.btn_back, R.id.btn_find_pw, R.id.btn_authcode})
    public void ClickEvent(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_authcode:
                sendValidateCode();
                break;
            case R.id.btn_find_pw:
                findPw();
                break;

            default:
                break;
        }
    }

    private void findPw() {
        // check() both validates the input and copies the trimmed field values into the fields
        // posted below, so it must run first.
        if (!check()) {
            return;
        }
        String url = getString(R.string.find_pw_url_post);
        // The values after the callback are posted in the order username, password, authcode.
        EhHttpUtils.post(url,
                new HttpCallback() {
                    @Override
                    public void onSuccess(String result) {
                        // The reply is handled before the dialog is dismissed, so on success the
                        // PromptDialog from changePasswordSuccess opens while the progress dialog
                        // is still closing.
                        checkResult(result);

                        CopterUtil.newInstance().dimiss(null, dialog, getApplicationContext());
                    }

                    @Override
                    public void onFailure(HttpException exception,
                                          String message) {
                        // The failure message from the HTTP layer goes to CopterUtil together with
                        // the dialog, whereas success passes null.
                        CopterUtil.newInstance().dimiss(message,dialog, getApplicationContext());
                    }
                    @Override
                    public void onStart() {
                        dialog.show();
                    }

                }, username, password, authcode);

    }

    /**
     * Compares the raw reply with "0" and "-1" through "-6", and each match shows its own string
     * resource. Any reply that matches none of these counts as a successful change. For example,
     * "-3" shows find_pw_page_status_minus_3, while "1" opens the success dialog.
     */
    private void checkResult(String result) {

        if (StringUtil.equals("0", result)) {
            ToastUtil.showLongToast(getApplicationContext(),
                    getString(R.string.find_pw_page_status_0));
        } else if (StringUtil.equals("-1", result)) {
            ToastUtil.showLongToast(getApplicationContext(),
                    getString(R.string.find_pw_page_status_minus_1));
        } else if (StringUtil.equals("-2", result)) {
            ToastUtil.showLongToast(getApplicationContext(),
                    getString(R.string.find_pw_page_status_minus_2));
        } else if (StringUtil.equals("-3", result)) {
            ToastUtil.showLongToast(getApplicationContext(),
                    getString(R.string.find_pw_page_status_minus_3));
        } else if (StringUtil.equals("-4", result)) {
            ToastUtil.showLongToast(getApplicationContext(),
                    getString(R.string.find_pw_page_status_minus_4));
        } else if (StringUtil.equals("-5", result)) {
            ToastUtil.showLongToast(getApplicationContext(),
                    getString(R.string.find_pw_page_status_minus_5));
        } else if (StringUtil.equals("-6", result)) {
            ToastUtil.showLongToast(getApplicationContext(),
                    getString(R.string.status_minus_6));
        } else {//修改成功
            changePasswordSuccess();
        }

    }

    /**
     * Requests an auth code for the username. No progress dialog is shown, and a failed request
     * shows its message to the user.
     */
    private void sendValidateCode() {
        String url = getString(R.string.user_validate_url_post);

        // 如果用户名的EditText可见的,就用用户输入的用户名,

        if (ll__username.getVisibility() != View.GONE) {
            // This text is not trimmed, unlike in check(), so any surrounding spaces are sent with
            // the code request.
            username = et_username.getText().toString();
        }

        // The blank-name check comes before the network check, so a missing name is reported even
        // when offline.
        if (StringUtil.isBlank(username)) {
            ToastUtil.showLongToast(getApplicationContext(), getString(R.string.register_page_pls_enter_username));
            return;
        }

        // 如果有网络
        if (!checkNetwork()) {
            ToastUtil.showLongToast(App.getInstance(), R.string.net_is_not_available_text);
            return;
        } else {
            // Posts the username, the fixed string "2" and the value from
            // VoiceUtil.getInstance().getChineseCode(). No progress dialog is tied to this
            // request.
            EhHttpUtils.post(url, new HttpCallback() {

                        @Override
                        public void onSuccess(String result) {
                            checkValidateResult(result);
                        }

                        @Override
                        public void onFailure(HttpException exception, String message) {
                            ToastUtil.showLongToast(getApplicationContext(), message);
                        }
                    }, username, "2",
                    VoiceUtil.getInstance().getChineseCode());
        }
    }

    /**
     * The reply codes "1", "0", "-1" and "-2" each have their own message. Any other reply falls
     * through to user_validate_status_minus_3.
     */
    private void checkValidateResult(String code) {
        if (StringUtil.equals("1", code)) {
            ToastUtil.showLongToast(getApplicationContext(),
                    getString(R.string.user_validate_status_1));
        } else if (StringUtil.equals("0", code)) {
            ToastUtil.showLongToast(getApplicationContext(),
                    getString(R.string.userDonnotExits));
        } else if (StringUtil.equals("-1", code)) {
            ToastUtil.showLongToast(getApplicationContext(),
                    getString(R.string.worng_email_or_phone_type));
        } else if (StringUtil.equals("-2", code)) {
            ToastUtil.showLongToast(getApplicationContext(),
                    getString(R.string.user_validate_status_minus_2));
        } else {
            ToastUtil.showLongToast(getApplicationContext(),
                    getString(R.string.user_validate_status_minus_3));
        }


    }

    /**
     * The dialog's right button closes this activity. Any exception while building or showing the
     * dialog is only logged, and the activity then stays open with no dialog.
     */
    private void changePasswordSuccess() {
        try {
            DialogMessage dialogMessage = new DialogMessage();
            dialogMessage
                    .setTitle(getString(R.string.find_pw_page_change_pw_success_title));
            dialogMessage.setMessage(getString(R.string.find_pw_page_change_pw_success_msg));
            dialogMessage.setBtnRightTile(getString(R.string.go_to_login_page_text));
            dialogMessage.setBtnRightListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            PromptDialog builder = new PromptDialog(FindPasswordActivity.this, dialogMessage);
            builder.show();
        } catch (Exception e) {
            LogUtils.d(e.getMessage());
        }
    }

    /**
     * Checks run in this order: username, password, confirmation, match, auth code, network. The
     * first failure shows its toast and returns false. For example, "abc123" with a confirmation
     * of "abc124" stops at the mismatch toast, and the auth code is never examined. The fields are
     * assigned even when validation fails.
     */
    private boolean check() {
        boolean isAllrite = false;
        // When the row is hidden, username keeps the value taken from the intent.
        if (ll__username.getVisibility()==View.VISIBLE) {
            username = et_username.getText().toString().trim();
        }
        password = et_password.getText().toString().trim();
        confirmPassword = et_confirm_password.getText().toString().trim();
        authcode = et_authcode.getText().toString().trim();
        if (StringUtil.isBlank(username)) {
            ToastUtil.showLongToast(getApplicationContext(), getString(R.string.register_page_pls_enter_username));
        } else if (StringUtil.isBlank(password)) {
            ToastUtil.showLongToast(getApplicationContext(), getString(R.string.register_page_pls_enter_pw));
        } else if (StringUtil.isBlank(confirmPassword)) {
            ToastUtil.showLongToast(getApplicationContext(), getString(R.string.register_page_pls_enter_confirm_pw));
        } else if (!StringUtil.equals(password, confirmPassword)) {
            ToastUtil.showLongToast(getApplicationContext(), getString(R.string.register_page_pw_not_confirm));
        } else if (StringUtil.isBlank(authcode)) {
            ToastUtil.showLongToast(getApplicationContext(), getString(R.string.register_page_pls_enter_authcode));
        } else if (!checkNetwork()) {
            ToastUtil.showLongToast(App.getInstance(), R.string.net_is_not_available_text);
        } else {
            isAllrite = true;
        }
        return isAllrite;
    }

    private void initProgressDialog() {
        dialog = new ProgressDialog(this);
        // Taps outside the dialog do not dismiss it, so it stays up until CopterUtil handles it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(getString(R.string.modifying));
    }

}
