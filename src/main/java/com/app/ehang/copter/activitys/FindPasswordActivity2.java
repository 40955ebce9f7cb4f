/*
 * Recovers a password, and doubles as a change-password screen when a username arrives in the
 * intent: the title switches, the username row is hidden and the name appears in accountDetail.
 * Text watchers enable the submit button only when length conditions hold, and the username
 * watcher strips characters from a fixed forbidden set as they are typed. Requesting a code first
 * checks that the username is an email address or mobile number, then disables the code button and
 * starts a 60-second TimeCount. A failed or rejected code request ends that countdown early
 * through reSendCode. Submitting runs check(), posts to the PropertiesUtils.USER_FORGET_PW address
 * and finishes the activity on a success reply; onDestroy cancels any running countdown.
 */
package com.app.ehang.copter.activitys;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.utils.CameraUtil;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.NetUtils;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.app.ehang.copter.utils.http.EhHttpUtils;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class FindPasswordActivity2 extends BaseActivity {

    /**
     * Intent extra key; a non-blank value switches the screen into change-password mode.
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
    @ViewInject(R.id.accountDetail)
    LinearLayout accountDetail;
    @ViewInject(R.id.et_username)
    EditText et_username;

    @ViewInject(R.id.et_password)
    EditText et_password;
    @ViewInject(R.id.idNumber)
    TextView idNumber;
    @ViewInject(R.id.et_authcode)
    EditText et_authcode;
    @ViewInject(R.id.btn_authcode)
    TextView btn_authcode;
    @ViewInject(R.id.btn_find_pw)
    Button btn_find_pw;

    String username;
    String password;
    String authcode;
    /**
     * Each flag is 1 when its field holds more than 5 characters and 0 otherwise. Both flags are
     * shared by the password and auth-code watchers, so each watcher sees the other field's latest
     * state. For example, a six-character password sets passwordFlag to 1, but a five-character
     * code keeps authcodeFlag at 0 and the button disabled.
     */
    private int passwordFlag = 0;
    private int authcodeFlag = 0;
    ProgressDialog dialog = null;
    /**
     * A new timer is made for each code request, so this is null until the first one; reSendCode
     * dereferences it and is only reached from callbacks of a request that set it.
     */
    private TimeCount time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_pw2);
        ViewUtils.inject(FindPasswordActivity2.this);
        initProgressDialog();
        String IntentName = getIntent().getStringExtra(USER_NAME_KEY);
        ActionBarBean actionBarBean = ActionBarBean.build().setLeftButton(R.drawable.back_icon).setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Change-password mode: the name comes from the intent and is shown read-only in place of
        // the input row.
        if (!StringUtil.isBlank(IntentName)) {
            actionBarBean.setTitle(getString(R.string.change_password));
            ll__username.setVisibility(View.GONE);
            username = IntentName;
            accountDetail.setVisibility(View.VISIBLE);
            idNumber.setText(username);
        }else{
            actionBarBean.setTitle(getString(R.string.find_password));
        }
        // Runs after the title has been chosen in either branch.
        initActionBar(actionBarBean);

        et_username.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field rather than s. When filtering changes the text, setText fires
                // this watcher again with the already-filtered text, which then equals its own
                // filter, so the loop stops after one extra pass. For example, typing "ab*"
                // becomes "ab" with the cursor at position 2.
                String str = et_username.getText().toString();
                String strFilter = StringFilter(str.toString());
                if (!str.equals(strFilter)){//如果不相等说明非法字符已经被过滤
                    et_username.setText(strFilter);
                    et_username.setSelection(strFilter.length());
                }
                // This watcher enables the button when the password has at least 6 characters and
                // the username at least 2, regardless of authcodeFlag.
                if (et_password.getText().length()>=6&&et_username.getText().length()>=2){
                    btn_find_pw.setEnabled(true);
                }else{
                    btn_find_pw.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        et_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // More than 5 means at least 6 characters.
                if (et_password.getText().length() > 5) {
                    passwordFlag = 1;
                } else {
                    passwordFlag = 0;
                }
                // The password and code watchers both require both flags before enabling the
                // button.
                if ((passwordFlag == 1) && (authcodeFlag == 1)) {
                    btn_find_pw.setEnabled(true);
                } else {
                    btn_find_pw.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        et_authcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (et_authcode.getText().length() > 5) {
                    authcodeFlag = 1;
                } else {
                    authcodeFlag = 0;
                }
                if ((passwordFlag == 1) && (authcodeFlag == 1)) {
                    btn_find_pw.setEnabled(true);
                } else {
                    btn_find_pw.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * The pattern is a character class for backslash, slash, *, ?, colon, double quote, <, > and
     * |. If the last character of str is one of these, a toast is shown; then every occurrence is
     * removed. An empty string skips the toast and returns "". For example, "a<b" returns "ab"
     * with no toast, while "ab|" shows the toast and returns "ab".
     */
    public String StringFilter(String str)  throws PatternSyntaxException {
        // 清除掉所有特殊字符
        String regEx="[\\\\/*?:\"<>|]";
        if (!str.equals("")) {
            String substring = str.substring(str.length() - 1, str.length());
            if (substring.matches(regEx)) {
                ToastUtil.showMidToast(getApplicationContext(),getString(R.string.illegal_string));
            }
        }
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("");
    }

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

    /**
     * Calls onFinish directly to restore the button's label, enabled state and colour, and cancel
     * stops any further ticks. Requires time to be non-null.
     */
    private void reSendCode(){
        time.onFinish();
        time.cancel();
        btn_authcode.setText(R.string.register_page_send_authcode_text2);
        btn_authcode.setEnabled(true);
    }

    private void findPw() {
        // Needs a connected network that is not the camera's Wi-Fi; otherwise only the
        // network_unconnect toast is shown. check() then runs its own checkNetwork test as well.
        if (NetUtils.isConnectNet() && !CameraUtil.isCameraWifi().isCameraWifi) {
            if (!check()) {
                return;
            }
            // Posts username, password and authcode in that order, as set by check() just above.
            EhHttpUtils.post(PropertiesUtils.USER_FORGET_PW.value(),
                    new HttpCallback() {
                        @Override
                        public void onSuccess(String result) {
                            checkResult(result);

                            CopterUtil.newInstance().dimiss(null, dialog, getApplicationContext());
                        }

                        @Override
                        public void onFailure(HttpException exception,
                                              String message) {
                            // On failure, a fixed no-internet message is shown instead of the
                            // message from the HTTP layer.
                            CopterUtil.newInstance().dimiss(ResourceManager.getString(R.string.no_internet_connection_text), dialog,
                                    getApplicationContext());
                        }

                        @Override
                        public void onStart() {
                            dialog.show();
                        }

                    }, username, password, authcode);
        } else {
            ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.network_unconnect));
        }
    }

    /**
     * Uses the same reply mapping as a failed change, with centred toasts. A success reply shows a
     * toast and closes the screen instead of opening a dialog.
     */
    private void checkResult(String result) {

        if (StringUtil.equals("0", result)) {
            ToastUtil.showMidToast(getApplicationContext(),
                    getString(R.string.find_pw_page_status_0));
        } else if (StringUtil.equals("-1", result)) {
            ToastUtil.showMidToast(getApplicationContext(),
                    getString(R.string.find_pw_page_status_minus_1));
        } else if (StringUtil.equals("-2", result)) {
            ToastUtil.showMidToast(getApplicationContext(),
                    getString(R.string.find_pw_page_status_minus_2));
        } else if (StringUtil.equals("-3", result)) {
            ToastUtil.showMidToast(getApplicationContext(),
                    getString(R.string.find_pw_page_status_minus_3));
        } else if (StringUtil.equals("-4", result)) {
            ToastUtil.showMidToast(getApplicationContext(),
                    getString(R.string.find_pw_page_status_minus_4));
        } else if (StringUtil.equals("-5", result)) {
            ToastUtil.showMidToast(getApplicationContext(),
                    getString(R.string.find_pw_page_status_minus_5));
        } else if (StringUtil.equals("-6", result)) {
            ToastUtil.showMidToast(getApplicationContext(),
                    getString(R.string.status_minus_6));
        } else {//修改成功
            ToastUtil.showMidToast(getApplicationContext(),
                    getString(R.string.find_pw_page_change_pw_success_title));
            finish();
        }

    }

    private void sendValidateCode() {
        String url = getString(R.string.user_validate_url_post);

        // 如果用户名的EditText可见的,就用用户输入的用户名,

        if (ll__username.getVisibility() != View.GONE) {
            // Read untrimmed, so surrounding spaces make the email or mobile test below fail.
            username = et_username.getText().toString();
        }
        // A name that is neither an email address nor a mobile number, as judged by StringUtil,
        // stops here with no countdown and no request.
        if (!StringUtil.isEmail(username) && !StringUtil.isMobileNO(username)) {
            ToastUtil.showMidToast(App.getInstance(), R.string.username_illegal);
            return;
        }


        // 如果有网络
        password = et_password.getText().toString();
        if (NetUtils.isConnectNet() && !CameraUtil.isCameraWifi().isCameraWifi) {
            // The button is disabled and the countdown started before the request goes out, so
            // further taps cannot resend for 60 seconds. The timer ticks every 1000 ms.
            btn_authcode.setEnabled(false);
            time = new TimeCount( 60000, 1000);
            time.start();//开始计时

            EhHttpUtils.post(url, new HttpCallback() {
                        @Override
                        public void onSuccess(String result) {
                            checkValidateResult(result);
                        }

                        @Override
                        public void onFailure(HttpException exception, String message) {
                            // Any failed request ends the countdown at once so the user can try
                            // again.
                            reSendCode();
                        }
                    }, username, "2",
                    VoiceUtil.getInstance().getChineseCode());
        } else {
            ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.network_unconnect));
        }
    }

    /**
     * Only "0" and "-1" reset the button through reSendCode. The replies "1", "-2" and any other
     * value leave the countdown running.
     */
    private void checkValidateResult(String code) {
        if (StringUtil.equals("1", code)) {
            ToastUtil.showMidToast(getApplicationContext(),
                    getString(R.string.user_validate_status_1));
        } else if (StringUtil.equals("0", code)) {
            reSendCode();
            ToastUtil.showMidToast(getApplicationContext(),
                    getString(R.string.userDonnotExits));
        } else if (StringUtil.equals("-1", code)) {
            reSendCode();
            ToastUtil.showMidToast(getApplicationContext(),
                    getString(R.string.worng_email_or_phone_type));
        } else if (StringUtil.equals("-2", code)) {
            ToastUtil.showMidToast(getApplicationContext(),
                    getString(R.string.user_validate_status_minus_2));
        } else {
            ToastUtil.showMidToast(getApplicationContext(),
                    getString(R.string.user_validate_status_minus_3));
        }


    }

    /**
     * Checks run in this order: blank username, password and code, then username format, then
     * network. The first failure shows its toast and returns false, and this screen has no
     * confirmation field.
     */
    private boolean check() {
        boolean isAllrite = false;
        if (ll__username.getVisibility() == View.VISIBLE) {
            username = et_username.getText().toString().trim();
        }
        password = et_password.getText().toString().trim();
        authcode = et_authcode.getText().toString().trim();
        if (StringUtil.isBlank(username)) {
            ToastUtil.showMidToast(getApplicationContext(), getString(R.string.register_page_pls_enter_username));
        } else if (StringUtil.isBlank(password)) {
            ToastUtil.showMidToast(getApplicationContext(), getString(R.string.register_page_pls_enter_pw));
        } else if (StringUtil.isBlank(authcode)) {
            ToastUtil.showMidToast(getApplicationContext(), getString(R.string.register_page_pls_enter_authcode));

        } else if (!StringUtil.isEmail(username) && !StringUtil.isMobileNO(username)) {
            ToastUtil.showMidToast(App.getInstance(), R.string.username_illegal);
        } else if (!checkNetwork()) {
            ToastUtil.showMidToast(App.getInstance(), R.string.net_is_not_available_text);
        } else {
            isAllrite = true;
        }
        return isAllrite;
    }

    @Override
    protected void onDestroy() {
        // time is null if no code was ever requested. Cancelling before super stops ticks from
        // touching views after the activity is destroyed.
        if (time != null) {
            time.cancel();
        }
        super.onDestroy();
    }

    private void initProgressDialog() {
        dialog = new ProgressDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(getString(R.string.modifying));
    }

    /**
     * Drives btn_authcode from the outer activity. Each tick keeps the button disabled and shows
     * the remaining whole seconds; for example, 42000 ms left shows "42" followed by the second
     * string. onFinish restores the label and re-enables the button.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            btn_authcode.setText(R.string.register_page_send_authcode_text2);
            btn_authcode.setEnabled(true);
            btn_authcode.setTextColor(getResources().getColor(R.color.c8));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            btn_authcode.setEnabled(false);
            btn_authcode.setTextColor(getResources().getColor(R.color.c8));
            btn_authcode.setText(millisUntilFinished / 1000 + getResources().getString(R.string.second));
        }
    }
}
