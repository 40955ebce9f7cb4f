/*
 * Runs an account login screen where the user signs in with an email or mobile number plus a
 * six-character verification code, or through WeChat, Facebook or Weibo via ShareSDK. Typing an ID
 * enables the send-code button. Sending a code posts a request and starts a 60-second TimeCount
 * that owns the button label until it finishes or is cancelled. The login button validates input
 * through check() and posts the ID and code, while a platform login authorizes through ShareSDK,
 * saves the returned profile and posts it through Post(). Final outcomes arrive as MessageEvents
 * in onEventMainThread. The handler's message 1, the countdown and requstLoginTime are the state
 * these paths share.
 */
package com.app.ehang.copter.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.TermsOfServiceActivity;
import com.app.ehang.copter.activitys.NewHome.home.HomeActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.camera.value.StaticValues;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.CopterData;
import com.app.ehang.copter.bean.ProfileBean;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.dialog.GlobalDialog;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.CameraUtil;
import com.app.ehang.copter.utils.CommonUtils;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.DensityUtil;
import com.app.ehang.copter.utils.NetUtils;
import com.app.ehang.copter.utils.NetworkUtils;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.app.ehang.copter.utils.http.EhHttpUtils;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.app.ehang.copter.widget.edittext.CustomEditText;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Implements PlatformActionListener so that ThirdLogin can register this instance, and ShareSDK
 * reports authorization results to onComplete, onError and onCancel here.
 */
public class LoginActivity2 extends BaseActivity implements PlatformActionListener {
    /**
     * Views below are bound by ViewUtils.inject in onCreate and stay null before that call, so
     * anything touching them must run after injection.
     */
    @ViewInject(R.id.btn_new_login)
    TextView btn_new_login;
    @ViewInject(R.id.btn_new_register)
    TextView btn_new_register;
    @ViewInject(R.id.btn_third_login_wechat)
    ImageView btn_third_login_wechat;
    @ViewInject(R.id.btn_third_login_facebook)
    ImageView btn_third_login_facebook;
    @ViewInject(R.id.btn_third_login_instagram)
    ImageView btn_third_login_instagram;
    @ViewInject(R.id.btn_third_login_weibo)
    ImageView btn_third_login_weibo;
    @ViewInject(R.id.login_id)
    CustomEditText customEditTextId;
    @ViewInject(R.id.btn_back)
    Button btn_back;
    @ViewInject(R.id.tvResponseTip)
    TextView tvResponseTip;
    @ViewInject(R.id.tvAgreement)
    TextView tvAgreement;
    @ViewInject(R.id.btnSendVerificationCode)
    TextView btnSendVerificationCode;
    @ViewInject(R.id.tvAgreementTitle)
    TextView tvAgreementTitle;
    @ViewInject(R.id.llAgreement)
    LinearLayout llAgreement;

    /**
     * Looked up with findViewById in initView rather than injected, so it is only usable after
     * initView has run.
     */
    CustomEditText customEditLoginVerificationCode;
    /**
     * Passed as the key to copterUtil.checkResult so third-party login results are handled as
     * such.
     */
    public static final String THIRD_LOGIN_KEY = "third_login_key";
    /**
     * Time of the last back press that showed the exit toast; exit() compares against it for the
     * double-press window.
     */
    private long exitTime = 0;
    /**
     * True while the verification code is shown in plain text; the code field's right drawable
     * toggles it.
     */
    boolean flag = false;
    /**
     * Set when a login request starts; USER_LOGIN_SUCCESS is only acted on within 90 000 ms of
     * this value.
     */
    private long requstLoginTime = 0;
    /**
     * Sent as the platform code for Weibo logins; FACEBOOK_CODE and WX_CODE play the same role for
     * the other two platforms.
     */
    public final static String WEIBO_CODE = "203";
    public final static String FACEBOOK_CODE = "301";
    public final static String WX_CODE = "201";
    /**
     * Filled by check() with the trimmed ID and code text each time validation runs.
     */
    String userName;
    String pw;
    /**
     * Null until the first code is sent; its isStop flag tells the ID watcher whether a countdown
     * currently owns the send button.
     */
    private TimeCount time;
    private String TAG = LoginActivity2.class.getSimpleName();
    GlobalDialog errorDialog = null;


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be set before ViewUtils.inject can find views, and
        // injection must precede the handler and initView, which use injected views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login2);
        App.getInstance().enableAutoConnectBluetooth(false);
        // Initialized here and stopped in onDestroy, matching the activity lifetime.
        ShareSDK.initSDK(this);
        ViewUtils.inject(this);
        // Assigned before initView so that any listener calling setTipAndHideTipAfterTwoSeconds
        // finds a handler; message 1 is the delayed request to clear the tip text.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        tvResponseTip.setText("");
                        break;
                    default:
                        break;
                }
            }
        };
        initView();


        // For a Chinese network or language, the agreement row gets a 294 dp minimum width,
        // converted to pixels for the current density, and left gravity.
        if (CommonUtils.isCurrentNetworkChinese() || VoiceUtil.getInstance().isChinese()) {
            llAgreement.setMinimumWidth(DensityUtil.dip2px(ResourceManager.getContext(), 294));
            llAgreement.setGravity(Gravity.LEFT);
        }
        // For German, Czech, French or Spanish, the agreement text loses its margins and the row
        // stacks its children vertically and centered.
        if (VoiceUtil.getInstance().getLanguage().equals("de") ||
                VoiceUtil.getInstance().getLanguage().equals("cs") || VoiceUtil.getInstance().getLanguage().equals("fr") || VoiceUtil.getInstance().getLanguage().equals("es")) {
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) tvAgreement.getLayoutParams(); //取控件textView当前的布局参数
            linearParams.setMargins(0, 0, 0, 0);
            tvAgreement.setLayoutParams(linearParams);
            llAgreement.setGravity(Gravity.CENTER);
            llAgreement.setOrientation(LinearLayout.VERTICAL);
        }
    }

    private void initView() {//设置文本下滑线
        // setFlags replaces all paint flags with the underline flag alone.
        tvAgreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity2.this, TermsOfServiceActivity.class);
                startActivity(intent);
            }
        });
        //用户名编辑框
        customEditTextId.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        // getCompoundDrawables returns left, top, right, bottom, so index 2 is the right icon;
        // clicking it removes that icon and puts the cursor back at the end of the text.
        customEditTextId.setDrawableRightListener(new CustomEditText.DrawableRightListener() {
            @Override
            public void onDrawableRightClick(View view) {

                Drawable drawableLeft = customEditTextId.getCompoundDrawables()[0];
                Drawable drawableRight = customEditTextId.getCompoundDrawables()[2];
                Drawable drawableTop = customEditTextId.getCompoundDrawables()[1];
                Drawable drawableBottom = customEditTextId.getCompoundDrawables()[3];
                Drawable drawable = null;
                customEditTextId.setCompoundDrawables(drawableLeft, drawableTop, drawable, drawableBottom);
                customEditTextId.postInvalidate();
                CharSequence charSequence = customEditTextId.getText();
                if (charSequence instanceof Spannable) {
                    Spannable spanText = (Spannable) charSequence;
                    Selection.setSelection(spanText, charSequence.length());
                }
            }
        });
        //验证码编辑框
        customEditLoginVerificationCode = (CustomEditText) findViewById(R.id.loginVerificationCode);

        // Toggles the code between plain and masked display. When flag is false it shows the text
        // with the visible icon and sets flag; otherwise it restores masking and the hidden icon.
        customEditLoginVerificationCode.setDrawableRightListener(new CustomEditText.DrawableRightListener() {
            @Override
            public void onDrawableRightClick(View view) {
                Drawable drawableLeft = customEditLoginVerificationCode.getCompoundDrawables()[0];
                Drawable drawableRight = customEditLoginVerificationCode.getCompoundDrawables()[2];
                Drawable drawableTop = customEditLoginVerificationCode.getCompoundDrawables()[1];
                Drawable drawableBottom = customEditLoginVerificationCode.getCompoundDrawables()[3];
                Drawable drawable;
                if (!flag) {
                    flag = true;
                    // getDrawable with a theme argument exists from API 21; older devices use the
                    // one-argument form.
                    if (Build.VERSION.SDK_INT >= 21) {
                        drawable = getResources().getDrawable(R.drawable.log_2_ps_visible, null);
                    } else {
                        drawable = getResources().getDrawable(R.drawable.log_2_ps_visible);
                    }
                    customEditLoginVerificationCode.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {

                    if (Build.VERSION.SDK_INT >= 21) {
                        drawable = getResources().getDrawable(R.mipmap.icon_ps_invisible, null);

                    } else {
                        drawable = getResources().getDrawable(R.mipmap.icon_ps_invisible);
                    }
                    flag = false;
                    customEditLoginVerificationCode.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // setCompoundDrawables draws each drawable with its own bounds, so the new icon
                // copies the old right icon's bounds; without this it would have empty bounds.
                drawable.setBounds(drawableRight.getBounds());
                customEditLoginVerificationCode.setCompoundDrawables(drawableLeft, drawableTop, drawable, drawableBottom);
                customEditLoginVerificationCode.postInvalidate();
                // Changing the transformation method can move the cursor, so it is put back at the
                // end.
                CharSequence charSequence = customEditLoginVerificationCode.getText();
                if (charSequence instanceof Spannable) {
                    Spannable spanText = (Spannable) charSequence;
                    Selection.setSelection(spanText, charSequence.length());
                }
            }
        });
        customEditLoginVerificationCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvResponseTip.setText("");
            }
        });
        // Combined with the length check in the watcher below, the login button only enables when
        // the code has exactly 6 characters.
        customEditLoginVerificationCode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        customEditLoginVerificationCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Any edit to the code clears the current tip.
                tvResponseTip.setText("");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The login button needs a 6-character code and an ID of at least 2 characters;
                // for example, code "12345" with ID "ab" gives alpha 0.3 and disabled, and
                // "123456" with "ab" enables it.
                if (customEditLoginVerificationCode.getText().length() >= 6 && customEditTextId.getText().length() >= 2) {
                    btn_new_login.setAlpha(1.0f);
                    btn_new_login.setBackground(ResourceManager.getResources().getDrawable(R.drawable.botton_221_wait));
                    btn_new_login.setEnabled(true);
                } else {
                    btn_new_login.setAlpha(0.3f);
                    btn_new_login.setBackground(ResourceManager.getResources().getDrawable(R.drawable.botton_221_wait));
                    btn_new_login.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //用户名编辑框
        customEditTextId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvResponseTip.setText("");
            }
        });
        customEditTextId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String id = customEditTextId.getText().toString();
                // Only touches the send button when no countdown is running; otherwise it would
                // overwrite the seconds label that onTick maintains.
                if (time == null || (time != null && time.isStop)) {
                    if (id.length() > 0) {
                        enableBtnSendVerificationCode(ResourceManager.getString(R.string.register_page_send_authcode_text2));
                    } else {
                        disableBtnSendVerificationCode(ResourceManager.getString(R.string.register_page_send_authcode_text2));
                    }
                }

                // If filtering removed characters, setText re-enters this watcher with the cleaned
                // text, where the filter returns it unchanged and the recursion stops. For
                // example, "a*b" becomes "ab" with the cursor at the end.
                String newId = StringFilter(id.toString());
                if (!id.equals(newId)) {
                    customEditTextId.setText(newId);
                    customEditTextId.setSelection(newId.length());
                }

                // Repeats the code watcher's rule so edits to either field refresh the login
                // button.
                if (customEditLoginVerificationCode.getText().length() >= 6 && customEditTextId.getText().length() >= 2) {
                    btn_new_login.setEnabled(true);
                    btn_new_login.setAlpha(1.0f);
                } else {
                    btn_new_login.setEnabled(false);
                    btn_new_login.setAlpha(0.3f);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // On Enter, an ID that is neither an email nor a mobile number shows a tip that stays
        // visible; a valid one closes the keyboard and moves focus to the code field. Returning
        // true consumes Enter, both key down and key up, because the action is not checked.
        customEditTextId.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean isCanceled = false;
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    String userName = customEditTextId.getText().toString().trim();
                    if (!StringUtil.isEmail(userName) && !StringUtil.isMobileNO(userName)) {
                        setTipAndHideTipAfterTwoSeconds(ResourceManager.getString(R.string.incorrect_format_username), false);
                    } else {
                        closeKeyboard(LoginActivity2.this);
                        setFocus(customEditLoginVerificationCode);
                    }
                    isCanceled = true;
                }
                return isCanceled;
            }
        });
        // Enter in the code field only hides the keyboard; it does not submit the login.
        customEditLoginVerificationCode.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean isCanceled = false;
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    closeKeyboard(LoginActivity2.this);
                    isCanceled = true;
                }
                return isCanceled;
            }
        });
        // The ID starts empty, so the send button starts disabled until the watcher sees text.
        disableBtnSendVerificationCode(ResourceManager.getString(R.string.register_page_send_authcode_text2));
    }

    Handler handler;

    /**
     * Removing any pending message 1 keeps an earlier two-second timer from clearing the new text
     * early. With is2s false the text stays until the next call replaces it.
     */
    private void setTipAndHideTipAfterTwoSeconds(String text, boolean is2s) {
        tvResponseTip.setText(text);
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
        if (is2s) {
            handler.sendEmptyMessageDelayed(1, 2000);
        }
    }

    /**
     * Hides the keyboard using the window token of whichever view currently has focus in the given
     * activity.
     */
    public void closeKeyboard(Activity activity) {
        // 关闭软键盘
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Shares the background and text color with the disabled state; the two differ only in enabled
     * flag and alpha (1.0 versus 0.3).
     */
    private void enableBtnSendVerificationCode(String title) {
        btnSendVerificationCode.setBackground(ResourceManager.getResources().getDrawable(R.drawable.botton_221_wait));
        btnSendVerificationCode.setText(title);
        btnSendVerificationCode.setEnabled(true);
        btnSendVerificationCode.setAlpha(1.0f);
        btnSendVerificationCode.setTextColor(getResources().getColor(R.color.c8));
    }

    private void disableBtnSendVerificationCode(String title) {
        btnSendVerificationCode.setEnabled(false);
        btnSendVerificationCode.setAlpha(0.3f);
        btnSendVerificationCode.setBackground(ResourceManager.getResources().getDrawable(R.drawable.botton_221_wait));
        btnSendVerificationCode.setTextColor(getResources().getColor(R.color.c8));
        btnSendVerificationCode.setText(title);
    }

    /**
     * Runs the code-login request: clears the tip, treats a camera Wi-Fi connection like no
     * connection, runs check(), then posts the ID and code with an empty third argument.
     */
    private void auchcodeLogin(String userId, String password) {
        setTipAndHideTipAfterTwoSeconds("", false);
        if (!NetUtils.isConnectNet() || CameraUtil.isCameraWifi().isCameraWifi) {
            setTipAndHideTipAfterTwoSeconds(ResourceManager.getString(R.string.network_unconnect), true);
            return;
        }
        if (!check()) {
            return;
        }
        EhHttpUtils.post(ResourceManager.getString(R.string.user_smslogin_url_post), new HttpCallback() {
            @Override
            public void onStart() {
                // The progress dialog shown here is dismissed in both onSuccess and onFailure.
                showProgressDialog("");
            }

            @Override
            public void onSuccess(String result) {
                // Known negative results map to tips; only "-1" (bad ID format) keeps its tip
                // without the two-second clear.
                if (StringUtil.equals("-1", result)) {
                    setTipAndHideTipAfterTwoSeconds(ResourceManager.getString(R.string.incorrect_format_username), false);
                } else if (StringUtil.equals("-2", result)) {
                    setTipAndHideTipAfterTwoSeconds(ResourceManager.getString(R.string.incorrect_verification_code), true);
                } else if (StringUtil.equals("-3", result)) {
                    setTipAndHideTipAfterTwoSeconds(ResourceManager.getString(R.string.find_pw_page_status_minus_5), true);
                } else if (StringUtil.equals("-6", result)) {
                    setTipAndHideTipAfterTwoSeconds(ResourceManager.getString(R.string.status_minus_6), true);
                } else {
                    // Any other result string, including a successful payload, goes to CopterUtil
                    // together with the ID used for the request.
                    setTipAndHideTipAfterTwoSeconds("", false);
                    CopterUtil.newInstance().checkResultInLogin(result, userId);
                }
                dismissProgressDialog();
            }

            @Override
            public void onFailure(HttpException exception, String msg) {
                dismissProgressDialog();
            }
        }, userId, password, "");

    }

    //过滤特殊字符用的正则表达式
    public String StringFilter(String str) throws PatternSyntaxException {
        // regEx is a regex character class that removes \ / * ? : " < > |, and the last
        // character is matched against the same class for the tip.
        String regEx = "[\\\\/*?:\"<>|]";
        // Only the last character triggers the tip, which fits per-keystroke typing; for example,
        // "ab?" shows the tip and returns "ab", while a pasted "a?b" is cleaned to "ab" silently.
        if (!str.equals("")) {
            String substring = str.substring(str.length() - 1, str.length());
            if (substring.matches(regEx)) {
                setTipAndHideTipAfterTwoSeconds(ResourceManager.getString(R.string.illegal_string), true);
            }
        }
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("");
    }

    /**
     * Checks only that the Wi-Fi radio is enabled, not that it is connected to a network.
     */
    public boolean isWifiEnabled() {
        Context ctx = ResourceManager.getContext();
        WifiManager wifiMgr = (WifiManager) ctx.getApplicationContext().getSystemService(ctx.WIFI_SERVICE);
        if (wifiMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(ctx.CONNECTIVITY_SERVICE);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false when there is no network, and also when Wi-Fi is on and the current SSID
     * contains any of the three camera SSID values from StaticValues.
     */
    public boolean isNetWorkAvailable() {

        boolean ipAddrAvailable = true;

        if (!NetworkUtils.isNetworkAvailable(App.getInstance())) {
            return false;
        }

        if (isWifiEnabled()) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String strWifiName = null;
            if (wifiInfo != null) {
                strWifiName = wifiInfo.getSSID();
            }
            if (strWifiName.contains(StaticValues.sBallCameraWifiSSID1) || strWifiName.contains(StaticValues.sBallCameraWifiSSID2) || strWifiName.contains(StaticValues.sBallCameraWifiSSID3)) {
                ipAddrAvailable = false;
            }
        }
        return ipAddrAvailable;
    }

    /**
     * ViewUtils routes clicks on the listed IDs here; IDs without a case below do nothing when
     * clicked.
     */
    @OnClick({R.id.btn_third_login_weibo, R.id.btn_third_login_facebook, R.id.btn_new_register, R.id.btn_third_login_wechat, R.id.btn_third_login_instagram, R.id.btn_back, R.id.btn_new_login, R.id.btnSendVerificationCode})
    public void ClickEvent(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btnSendVerificationCode:
                sendValidateCode(customEditTextId.getText().toString());
                break;
            case R.id.btn_new_login:
                // A camera Wi-Fi connection has no internet route, so it is reported the same as
                // being offline.
                if (!NetUtils.isConnectNet() || CameraUtil.isCameraWifi().isCameraWifi) {
                    setTipAndHideTipAfterTwoSeconds(ResourceManager.getString(R.string.network_unconnect), true);
                    return;
                }
                auchcodeLogin(customEditTextId.getText().toString(), customEditLoginVerificationCode.getText().toString());
                break;
            case R.id.btn_new_register:
                startActivity(new Intent(getApplicationContext(), RegisterActivity2.class));
                break;
            case R.id.btn_third_login_facebook:
                // The dialog shown before authorization is dismissed by onError, onCancel,
                // onResume when the user returns from the platform, or by Post's callbacks.
                showProgressDialog("");
                ThirdLogin(Facebook.NAME);
                break;
            case R.id.btn_third_login_wechat:
                showProgressDialog("");
                ThirdLogin(Wechat.NAME);
                break;
            case R.id.btn_third_login_weibo:
                showProgressDialog("");
                ThirdLogin(SinaWeibo.NAME);
                break;

        }
    }

    /**
     * Validates the ID format first and then connectivity; only after both pass does it start the
     * countdown and post the request.
     */
    private void sendValidateCode(String m_UserID) {
        if (!NetUtils.isConnectNet() || CameraUtil.isCameraWifi().isCameraWifi) {
            setTipAndHideTipAfterTwoSeconds(ResourceManager.getString(R.string.no_internet_connection_text), true);
        }
        String key = getString(R.string.user_validate_url_post);
        if (!StringUtil.isEmail(m_UserID) && !StringUtil.isMobileNO(m_UserID)) {
            setTipAndHideTipAfterTwoSeconds(ResourceManager.getString(R.string.incorrect_format_username), false);
            return;
        }
        if (!NetUtils.isConnectNet() || CameraUtil.isCameraWifi().isCameraWifi) {
            setTipAndHideTipAfterTwoSeconds(ResourceManager.getString(R.string.network_unconnect), true);
            return;
        }
        // Starts the countdown before the request so the button is disabled at once: 60 000 ms
        // total with a tick every 1000 ms. isStop is cleared so the ID watcher leaves the button
        // alone.
        time = new TimeCount(60000, 1000);
        time.isStop = false;
        time.start();
        // This label shows until the next onTick replaces it with the seconds left.
        btnSendVerificationCode.setText(ResourceManager.getString(R.string.sending));
        // Posts the ID, the literal "3" and the language code; a transport failure cancels the
        // countdown so the user can retry immediately.
        EhHttpUtils.post(key, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                checkValidateResult(result);
            }

            @Override
            public void onFailure(HttpException exception, String msg) {
                cancelSendCode();
            }
        }, m_UserID, "3", VoiceUtil.getInstance().getChineseCode());
    }

    /**
     * 获取焦点
     */
    private void setFocus(View view) {
        // Both focusable flags are set so requestFocus also succeeds in touch mode.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.requestFocusFromTouch();
    }

    /**
     * "1" means the code was sent: a toast appears and focus moves to the code field. Every other
     * result cancels the countdown and shows a tip, and any value not listed falls into the last
     * branch.
     */
    private void checkValidateResult(String code) {
        if (StringUtil.equals("1", code)) {
            ToastUtil.showMidToast(getApplicationContext(), getString(R.string.user_validate_status_1));
            setFocus(customEditLoginVerificationCode);
            setTipAndHideTipAfterTwoSeconds("", false);
        } else if (StringUtil.equals("0", code)) {
            cancelSendCode();
            setTipAndHideTipAfterTwoSeconds(ResourceManager.getString(R.string.userDonnotExits), true);
        } else if (StringUtil.equals("-1", code)) {
            cancelSendCode();
            setTipAndHideTipAfterTwoSeconds(ResourceManager.getString(R.string.incorrect_format_username), false);
        } else if (StringUtil.equals("-2", code)) {
            cancelSendCode();
            setTipAndHideTipAfterTwoSeconds(ResourceManager.getString(R.string.user_validate_status_minus_2), true);
        } else {//-3
            cancelSendCode();
            setTipAndHideTipAfterTwoSeconds(ResourceManager.getString(R.string.user_validate_status_minus_3), true);
        }
    }

    private void cancelSendCode() {
        // Calls onFinish directly so isStop becomes true and the label is restored, then cancel
        // stops further ticks. time is non-null here because sendValidateCode assigns it before
        // posting.
        time.onFinish();
        time.cancel();
        enableBtnSendVerificationCode(ResourceManager.getString(R.string.register_page_send_authcode_text2));
    }

    /**
     * ShareSDK success callback; the platform's stored user data is read and sent on in
     * thirdLoginComplete.
     */
    @Override
    public void onComplete(final Platform plat, int i, HashMap<String, Object> hashMap) {
        thirdLoginComplete(plat);
    }

    @Override
    public void onError(final Platform platform, int i, final Throwable throwable) {
        // runOnUiThread keeps the dialog and tip changes on the main thread whatever thread
        // delivers the callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                Throwable t = throwable;
                // A missing WeChat client gets a dialog; every other platform error gets a tip
                // that clears after two seconds.
                if (t instanceof WechatClientNotExistException) {
                    errorDialog = new GlobalDialog(LoginActivity2.this);
                    errorDialog.setTitle(R.string.dialog_Prompt);
                    errorDialog.setMessage(R.string.third_login_wechat_error_text);
                    errorDialog.show();
                } else {
                    setTipAndHideTipAfterTwoSeconds(ResourceManager.getString(R.string.third_login_error_text), true);
                }
            }

        });
    }

    /**
     * Countdown that drives the send button label; isStop is true from construction until
     * sendValidateCode clears it, and again after onFinish.
     */
    class TimeCount extends CountDownTimer {
        public boolean isStop = true;

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            isStop = true;
        }

        @Override
        public void onFinish() {//计时完毕时触发
            isStop = true;
            enableBtnSendVerificationCode(ResourceManager.getString(R.string.register_page_send_authcode_text2));
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            // Integer division drops the remainder, so 45 300 ms left shows as 45 followed by the
            // seconds string.
            disableBtnSendVerificationCode(millisUntilFinished / 1000 + ResourceManager.getString(R.string.second));//设置倒计时时间
        }
    }

    @Override
    public void onCancel(Platform platform, int action) {
        // A cancelled authorization only hides the progress dialog; no tip is shown.
        dismissProgressDialog();
        if (StringUtil.equals(platform.getName(), Wechat.NAME)) {
        } else if (StringUtil.equals(platform.getName(), SinaWeibo.NAME)) {
        } else if (StringUtil.equals(platform.getName(), Facebook.NAME)) {
        }
    }

    @Override
    protected void onResume() {
        // Returning from a platform app or another screen closes any progress dialog left open.
        dismissProgressDialog();
        super.onResume();
    }

    private void ThirdLogin(String oauth) {
        // The listener is set before authorize or showUser so the result reaches this activity.
        // With an installed client it calls SSOSetting(false) and authorize; otherwise it calls
        // showUser(null).
        Platform plat = ShareSDK.getPlatform(getApplicationContext(), oauth);
        plat.setPlatformActionListener(this);
        if (plat.isClientValid()) {
            plat.SSOSetting(false);
            plat.authorize();
        } else {
            plat.showUser(null);
        }

    }

    /**
     * 第三方登录
     */
    private void thirdLoginComplete(Platform plat) {

        RequestParams params = new RequestParams();
        // Gender letters map to server codes: "m" becomes "0" and "f" becomes "1". The same value
        // is parsed into the locally saved profile before the request is sent.
        String gender = plat.getDb().getUserGender();
        String sex = gender == null ? "" : gender.replace("m", "0").replace("f", "1");
        params.addBodyParameter("nick", plat.getDb().getUserName());
        params.addBodyParameter("ico", plat.getDb().getUserIcon());
        params.addBodyParameter("gender", sex);
        // The profile is saved locally before the request is sent, so it is stored whatever the
        // server replies.
        ProfileBean profileBean = new ProfileBean();
        profileBean.ico = plat.getDb().getUserIcon();
        profileBean.nick = plat.getDb().getUserName();
        if (!StringUtil.isBlank(sex)) {
            profileBean.sex = Integer.parseInt(sex);
        }
        ProfileBean.saveProfile(profileBean);
        String openId = plat.getDb().getUserId();
        // Defaults to "201", the same value as WX_CODE, which is what the WeChat branch sends.
        String code = "201";
        String unionid = plat.getDb().get("unionid");
        // Weibo and Facebook send openId then the platform code; WeChat sends unionid, then the
        // code, then openId. A platform name matching none of these sends nothing.
        if (StringUtil.equals(plat.getName(), SinaWeibo.NAME)) {//新浪
            code = WEIBO_CODE;
            Post(params, openId, code);
        } else if (StringUtil.equals(plat.getName(), Facebook.NAME)) {//Facebook
            code = FACEBOOK_CODE;
            Post(params, openId, code);
        } else if (StringUtil.equals(plat.getName(), Wechat.NAME)) {//微信
            Post(params, unionid, code, openId);
        }
    }

    private void Post(RequestParams params, String... openId) {
        // The vararg identifiers are passed through in the order the caller gave them, after the
        // body parameters. The result goes to the inherited copterUtil under THIRD_LOGIN_KEY.
        EhHttpUtils.post(PropertiesUtils.THIRD_LOGIN_URL.value(), params, new HttpCallback() {
            @Override
            public void onStart() {
                // Replaces the untitled dialog shown at click time with a "logging in" one for the
                // request.
                showProgressDialog(getString(R.string.login_ing));
                super.onStart();
            }

            @Override
            public void onSuccess(String result) {
                dismissProgressDialog();
                copterUtil.checkResult(result, THIRD_LOGIN_KEY);
            }

            @Override
            public void onFailure(HttpException exception, String msg) {
                dismissProgressDialog();
                setTipAndHideTipAfterTwoSeconds(ResourceManager.getString(R.string.third_login_error_text), true);
            }
        }, openId);
    }

    /**
     * Returns true only when every check passes. It checks in this order: blank ID, blank code, ID
     * format, then checkNetwork, and the first failure decides the tip. For example, ID "abc" with
     * code "123456" fails on format and returns false with a tip that stays.
     */
    private boolean check() {
        boolean isCanceled = false;
        userName = customEditTextId.getText().toString().trim();
        pw = customEditLoginVerificationCode.getText().toString().trim();

        if (StringUtil.isBlank(userName)) {
            setTipAndHideTipAfterTwoSeconds(ResourceManager.getString(R.string.login_username_empty), true);
            isCanceled = false;
        } else if (StringUtil.isBlank(pw)) {
            setTipAndHideTipAfterTwoSeconds(ResourceManager.getString(R.string.login_pw_empty), true);
            isCanceled = false;
        } else if (!StringUtil.isEmail(userName) && !StringUtil.isMobileNO(userName)) {
            setTipAndHideTipAfterTwoSeconds(ResourceManager.getString(R.string.incorrect_format_username), false);
            isCanceled = false;
        } else if (!checkNetwork()) {
            setTipAndHideTipAfterTwoSeconds(ResourceManager.getString(R.string.net_is_not_available_text), true);
            isCanceled = false;
        } else {
            isCanceled = true;
        }
        return isCanceled;
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
            // A non-null user starts the real login and stamps requstLoginTime; a null user ends
            // with the failure message.
            case GET_USER_LOGIN_PW_SUCCESS: {
                //隐藏进度框并跳转到主页面
                UserBean user = (UserBean) event.getArgs();
                if (user != null) {
                    requstLoginTime = System.currentTimeMillis();
                    CopterUtil.newInstance().login(user);
                } else {
                    CopterUtil.newInstance().dimiss(getString(R.string.login_userlogin_failed), getProgressDialog(), this);
                }
            }
            break;

            case GET_USER_LOGIN_PW_ERROR: {
                CopterUtil.newInstance().dimiss(null, getProgressDialog(), this);
            }
            break;
            case USER_LOGIN_ERROR_NOUSER:
                CopterUtil.newInstance().dimiss(getString(R.string.login_userlogin_error_nouser), getProgressDialog(), this);
                break;
            case USER_LOGIN_ERROR_PW:
                CopterUtil.newInstance().dimiss(getString(R.string.login_userlogin_error_wrongpw), getProgressDialog(), this);
                break;
            case USER_LOGIN_ERROR_OTHER:
                CopterUtil.newInstance().dimiss(getString(R.string.login_userlogin_error_other), getProgressDialog(), this);
                break;
            case USER_LOGIN_SUCCESS:
                // Ignored unless a login started within the last 90 seconds; while requstLoginTime
                // is still 0 the difference far exceeds 90 000, so the event is dropped. Home is
                // only started when this activity is the running one, but within the window it
                // finishes either way.
                if (System.currentTimeMillis() - requstLoginTime < 90000) {
                    if (StringUtil.equals(BaseActivity.runningActivity, LoginActivity2.class.getSimpleName())) {
                        CopterUtil.newInstance().dimiss(getString(R.string.login_userlogin_success), getProgressDialog(), this);
                        startActivity(new Intent(this, HomeActivity.class));
                    }
                    finish();
                }
                break;
            default:
                break;
        }
        // The base class receives every event after the cases here.
        super.onEventMainThread(event);
    }

    @Deprecated
    private void isLogin() {
        // An already logged-in connection jumps straight to ChatActivity2. Otherwise a stored ID
        // of the form "a b" pre-fills the field with the second part, "b".
        if (CopterUtil.newInstance().getElralioNet().isLogin()) {
            //未断开连接，已自动连接成功
            startActivity(new Intent(getApplicationContext(), ChatActivity2.class));
            finish();
            return;
        } else {
            UserBean user = UserBean.getUser();
            if (user != null) {
                if (user.getId().indexOf(" ") != -1) {
                    String[] arr = user.getId().split(" ");
                    if (arr.length == 2) {
                        customEditTextId.setText(arr[1]);
                    }
                }
            }
        }
    }

    /**
     * 密码登录
     */
    private void getLoginPW(UserBean userBean) {
        // With a stored user and the AUTO_LOGIN_KEY preference set, it logs in with the first
        // space-separated part of the stored ID and the stored password. Otherwise it asks
        // CopterUtil for a password login with the typed ID and the given bean's password.
        if (!check()) {
            return;
        }
        UserBean dbUser = UserBean.getUser();
        boolean isAutoLogin = PreferenceUtil.getBoolean("AUTO_LOGIN_KEY", false);
        if (dbUser != null && isAutoLogin) {
            showProgressDialog(getString(R.string.login_ing));
            if (dbUser.getSimpleId().indexOf(" ") != -1) {
                String[] arr = dbUser.getId().split(" ");
                if (arr.length == 2) {
                    UserBean tempUser = new UserBean();
                    tempUser.setId(arr[0]);
                    tempUser.setPassword(dbUser.getPassword());
                    requstLoginTime = System.currentTimeMillis();
                    CopterUtil.newInstance().login(tempUser);
                }
            }
        } else {
            showProgressDialog(getString(R.string.login_ing));
            CopterUtil.newInstance().getLoginPW(userName, userBean.getPassword());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isCanceled = true;
        // Back posts BACK_FRAG_CHANGE, closes Bluetooth and goes through exit(); returning false
        // leaves the key unconsumed.
        if (keyCode == event.KEYCODE_BACK || keyCode == event.KEYCODE_BACK) {
            MessageEvent messageEvent = new MessageEvent();
            messageEvent.setEventType(EventType.BACK_FRAG_CHANGE);
            EventBus.getDefault().post(messageEvent);
            closeBluetooth();
            exit();
            isCanceled = false;
        } else {
            isCanceled = super.onKeyDown(keyCode, event);
        }
        return isCanceled;
    }

    public void exit() {
        // Two back presses within 2000 ms close the application. For example, presses at t and
        // t+1500 close it, while a press at t+2500 only shows the toast again and restarts the
        // window.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            ToastUtil.showMidToast(this, getString(R.string.again_to_exit));
            exitTime = System.currentTimeMillis();
        } else {
            closeApplication();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ShareSDK.stopSDK(this);
        // Cancelling the countdown keeps its onTick and onFinish from updating views after the
        // activity is gone.
        if (time != null) {
            time.cancel();
        }

    }

}
