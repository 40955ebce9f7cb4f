/*
 * Runs the sign-up screen: an account name that is a phone number or an email address, a password,
 * an emailed or texted verification code and an agreement checkbox. Four 0/1 flags, set by text
 * watchers and the checkbox listener, decide through checkRegisterBtnEnable whether the register
 * button is enabled. The code button posts the account name to the validation URL and starts a
 * 60-second TimeCount that keeps the button disabled. The register button runs check(), posts the
 * credentials, maps numeric result strings to toasts, and on any other result treats the response
 * as JSON for a UserBean. That bean is saved and logged in, and the screen then moves to
 * HomeActivity.
 */
package com.app.ehang.copter.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.home.HomeActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.GuideCacheBean;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.bean.thread.Type;
import com.app.ehang.copter.thread.base.BaseThread;
import com.app.ehang.copter.utils.CameraUtil;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.NetUtils;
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
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RegisterActivity2 extends BaseActivity
{
    @ViewInject(R.id.et_new_username)
    EditText et_new_username;

    @ViewInject(R.id.et_new_password)
    EditText et_new_password;

    @ViewInject(R.id.et_new_authcode)
    EditText et_new_authcode;

    /**
     * Each flag is 1 when its input passes the live check and 0 otherwise; checkRegisterBtnEnable
     * requires all four to be 1.
     */
    private int usernameFlag = 0;
    private int passwordFlag = 0;
    private int authcodeFlag = 0;
    /**
     * Starts at 1, so the agreement counts as accepted until the checkbox listener reports a
     * change.
     */
    private int checkboxFlag = 1;

    @ViewInject(R.id.btn_back)
    TextView btn_back;

    @ViewInject(R.id.btn_new_register)
    Button btn_new_register;

    @ViewInject(R.id.btn_new_authcode)
    Button btn_new_authcode;

    @ViewInject(R.id.checkBox)
    CheckBox checkBox;

    private Button checking;

    @ViewInject(R.id.serviceAgreement)
    TextView serviceAgreement;

    /**
     * Countdown for the code button; it is null until the first code request, which is why
     * onDestroy checks it.
     */
    private TimeCount time;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register2);
        // Binds the @ViewInject fields and the @OnClick handler; the views must exist from
        // setContentView first.
        ViewUtils.inject(this);
        // Must run before register(), which shows and dismisses this dialog.
        initProgressDialog();
        // The same view as et_new_username, cast to CustomEditText so it can take a right-drawable
        // click listener.
        customEditTextId=(CustomEditText)findViewById(R.id.et_new_username);
        customEditTextId.setDrawableRightListener(new CustomEditText.DrawableRightListener()
        {

            @Override
            public void onDrawableRightClick(View view)
            {

                // A null right drawable is passed below, so a tap removes the right icon and keeps
                // the other three.
                Drawable draw = null;
                Drawable drawLeft  = customEditTextId.getCompoundDrawables()[0];
                Drawable drawRight = customEditTextId.getCompoundDrawables()[2];
                Drawable drawTop   = customEditTextId.getCompoundDrawables()[1];
                Drawable drawBottom= customEditTextId.getCompoundDrawables()[3];

                customEditTextId.setCompoundDrawables(drawLeft, drawTop, draw, drawBottom);
                customEditTextId.postInvalidate();
                // Moves the cursor to the end of the text after the redraw.
                CharSequence text = customEditTextId.getText();
                if (text instanceof Spannable) {
                    Spannable spanText = (Spannable)text;
                    Selection.setSelection(spanText, text.length());
                }
            }
        });

        customEditTextPw=(CustomEditText)findViewById(R.id.et_new_password);
        customEditTextPw.setDrawableRightListener(new CustomEditText.DrawableRightListener()
        {

            @Override
            public void onDrawableRightClick(View view)
            {
                Drawable draw = null;
                Drawable drawLeft  = customEditTextPw.getCompoundDrawables()[0];
                Drawable drawRight = customEditTextPw.getCompoundDrawables()[2];
                Drawable drawTop   = customEditTextPw.getCompoundDrawables()[1];
                Drawable drawBottom= customEditTextPw.getCompoundDrawables()[3];

                // flag holds the current visibility: false shows the visible icon and plain text,
                // true switches back to the masked icon and dots.
                if (!flag) {
                    flag = true;

                    if (Build.VERSION.SDK_INT >= 21) {
                        draw = getResources().getDrawable(R.drawable.log_2_ps_visible, null);
                    } else {
                        draw = getResources().getDrawable(R.drawable.log_2_ps_visible);
                    }
                    customEditTextPw.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());

                } else {

                    flag = false;
                    if (Build.VERSION.SDK_INT >= 21) {
                        draw = getResources().getDrawable(R.mipmap.icon_ps_invisible, null);
                    } else {
                        draw = getResources().getDrawable(R.mipmap.icon_ps_invisible);
                    }

                    customEditTextPw.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                }

                // setCompoundDrawables draws nothing for a drawable without bounds, so the new
                // icon takes the size and position of the one it replaces.
                draw.setBounds(drawRight.getBounds());
                customEditTextPw.setCompoundDrawables(drawLeft, drawTop,draw,drawBottom);
                customEditTextPw.postInvalidate();
                // Changing the transformation method can move the cursor, so it is put back after
                // the last character.
                CharSequence text = customEditTextPw.getText();
                if (text instanceof Spannable) {
                    Spannable spanText = (Spannable)text;
                    Selection.setSelection(spanText, text.length());
                }
            }
        });

        checkBox= (CheckBox) findViewById(R.id.checkBox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(isChecked)
                {
                    checkboxFlag=1;
                }else{
                    checkboxFlag=0;
                }
                checkRegisterBtnEnable();
            }
        });
        et_new_username.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                String editable = et_new_username.getText().toString();
                // Strips the forbidden characters on each change; for example, typing "ab?" yields
                // "ab".
                String str=StringFilter(editable.toString());
                if (!editable.equals(str))
                {
                    // setText fires this watcher again, but the second pass finds the text already
                    // filtered, so it does not loop.
                    et_new_username.setText(str);
                    et_new_username.setSelection(str.length());
                }

                // The live rule needs only 2 characters; the phone or email format is checked
                // later in check() and sendValidateCode().
                if(et_new_username.getText().length()>=2)
                {
                    usernameFlag = 1;
                }else
                {
                    usernameFlag = 0;
                }
                checkRegisterBtnEnable();
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        // onCreateActionMode returns false, so no selection menu (copy, cut, paste) opens on the
        // password field.
        et_new_password.setCustomSelectionActionModeCallback(
                new ActionMode.Callback() {

                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }

                    public void onDestroyActionMode(ActionMode mode) {
                    }

                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }

                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        return false;
                    }
                });

        et_new_password.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Counts raw length, spaces included; check() trims and also caps at 18, so "
                // abcd  " enables the button but is rejected on submit.
                if(et_new_password.getText().length()>=6)
                {
                    passwordFlag = 1;
                }else
                {
                    passwordFlag = 0;
                }
                checkRegisterBtnEnable();
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
        et_new_authcode.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The button needs at least 6 characters of code; check() only requires the
                // trimmed code to be non-blank.
                if(et_new_authcode.getText().length()>=6)
                {
                    authcodeFlag = 1;
                }else
                {
                    authcodeFlag = 0;
                }
                checkRegisterBtnEnable();
            }
            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        // Stops the countdown so ticks do not keep updating the button after the screen is gone.
        if (time != null)
        {
            time.cancel();
        }
        super.onDestroy();
    }

    /**
     * Removes each backslash, slash, asterisk, question mark, colon, double quote, angle bracket
     * and pipe. It warns only when the last character is one of them, which is the one just typed
     * in normal entry.
     */
    public String StringFilter(String str) throws PatternSyntaxException
    {
        // 清除掉所有特殊字符
        String regEx = "[\\\\/*?:\"<>|]";
        // An empty string skips the warning, because substring would fail on length 0.
        if(!str.equals(""))
        {
            String tag = str.substring(str.length() - 1, str.length());
            if (Pattern.matches(regEx, tag))
            {
                ToastUtil.showLongToast(getApplicationContext(), getString(R.string.illegal_string));
            }
        }

        // Deletes every match in the string, not only the last one: "a*b:c" returns "abc" and
        // gives no toast, since "c" is allowed.
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("");
    }

    private void checkRegisterBtnEnable()
    {
        // One flag at 0 is enough to disable the button, so clearing any field or unticking the
        // box disables it again.
        if (usernameFlag == 1 && passwordFlag == 1 && authcodeFlag == 1 && checkboxFlag == 1)
        {
            btn_new_register.setEnabled(true);
        } else
        {
            btn_new_register.setEnabled(false);
        }
    }

    /**
     * Bound by ViewUtils.inject for the four listed view ids; any other id falls through to the
     * default branch.
     */
    @OnClick({R.id.btn_back, R.id.btn_new_register, R.id.btn_new_authcode, R.id.serviceAgreement})
    public void ClickEvent(View view)
    {
        switch (view.getId())
        {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_new_register:
                register();
                break;
            case R.id.btn_new_authcode:
                sendValidateCode();
                break;
            case R.id.serviceAgreement:
                Intent intent = new Intent(getApplicationContext(), ServiceAgreeActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    //计时器防止重复点击
    class TimeCount extends CountDownTimer
    {
        public TimeCount(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        /**
         * Also called directly from reSendCode to reset the button early.
         */
        @Override
        public void onFinish()
        {//计时完毕时触发
            btn_new_authcode.setText(R.string.register_page_send_authcode_text2);
            btn_new_authcode.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished)
        {//计时过程显示
            // Runs about once per second for 60 seconds; it disables the button on each tick as
            // well as at the start.
            btn_new_authcode.setEnabled(false);
            // Whole seconds left plus a unit string; for example, 42500 ms shows "42" followed by
            // that string.
            btn_new_authcode.setText(millisUntilFinished / 1000 + getResources().getString(R.string.second));
        }
    }

    private void register()
    {
        // Refuses to post while offline or while connected to the camera's Wi-Fi.
        if (!NetUtils.isConnectNet() || CameraUtil.isCameraWifi().isCameraWifi)
        {
            ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.network_unconnect));
            return;
        }
        // check() re-reads and trims all three fields into username, password and authcode, which
        // the post below sends.
        if (check())
        {
            dialog.show();
            EhHttpUtils.post(PropertiesUtils.USER_REGISTER_URL.value(), new HttpCallback()
            {

                @Override
                public void onSuccess(String result)
                {
                    // The result is handled before the dialog is dismissed; on success this starts
                    // HomeActivity and finishes this screen.
                    checkRegisterResult(result);
                    CopterUtil.newInstance().dimiss(null, dialog, RegisterActivity2.this
                            .getApplicationContext());
                }

                @Override
                public void onFailure(HttpException error, String msg)
                {
                    CopterUtil.newInstance().dimiss(getString(R.string
                            .register_failed_pls_check_net_text), dialog, RegisterActivity2.this
                            .getApplicationContext());
                }

                @Override
                public void onStart()
                {
                    ToastUtil.showShortToast(RegisterActivity2.this, getString
                            (R.string.reg_ing));
                }
            }, username, password, authcode);
        }
    }

    /**
     * Each listed code shows its message and stops. Any other string is taken as a successful
     * registration payload, and the method returns null on every path.
     */
    private UserBean checkRegisterResult(String result)
    {
        UserBean userBean = null;
        if (StringUtil.equals("0", result))
        {
            ToastUtil.showLongToast(getApplicationContext(), getString(R.string.user_register_status_0));
            return userBean;
        }
        // "-1" and "-6" share the same wrong-format message.
        if (StringUtil.equals("-1", result)|| StringUtil.equals("-6", result))
        {
            ToastUtil.showLongToast(getApplicationContext(), getString(R.string.worng_email_or_phone_type));
            return userBean;
        }
        if (StringUtil.equals("-2", result))
        {
            ToastUtil.showLongToast(getApplicationContext(), getString(R.string.user_validate_status_0));
            return userBean;
        }
        if (StringUtil.equals("-3", result))
        {
            ToastUtil.showLongToast(getApplicationContext(), getString(R.string.find_pw_page_status_minus_3));
            return userBean;
        }
        if (StringUtil.equals("-4", result))
        {
            ToastUtil.showLongToast(getApplicationContext(), getString(R.string.user_register_status_minus_4));
            return userBean;
        }
        if (StringUtil.equals("-5", result))
        {
            ToastUtil.showLongToast(getApplicationContext(), getString(R.string.user_register_status_minus_5));
            return userBean;
        }

        // Anything not matched above, such as a JSON object, goes here, where parse errors become
        // a failure toast.
        registerSuccess(result);

        return userBean;
    }

    private void sendValidateCode()
    {
        // Read without trimming, unlike check(); the password is stored here but not sent with
        // this request.
        username = et_new_username.getText().toString();
        password = et_new_password.getText().toString();
        String regLabel = "1";
        //检查手机号或邮箱是否合法
        if (!StringUtil.isMobileNO(username) && !StringUtil.isEmail(username))
        {
            ToastUtil.showLongToast(getApplicationContext(), getString(R.string.worng_email_or_phone_type));
            return;
        }

        if (!NetUtils.isConnectNet() || CameraUtil.isCameraWifi().isCameraWifi)
        {
            ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.network_unconnect));
            return;
        }

        // Disabled at once, before the first tick, so a quick second tap cannot send a second
        // request.
        btn_new_authcode.setEnabled(false);
        // 60000 ms total, with a tick every 1000 ms.
        time = new TimeCount(60000, 1000);
        time.start();

        String url = getString(R.string.user_validate_url_post);
        // Sends the untrimmed account name, the label "1" and the code from
        // VoiceUtil.getChineseCode().
        EhHttpUtils.post(url, new HttpCallback()
        {
            @Override
            public void onSuccess(String result)
            {
                LogUtils.d(result);
                checkValidateResult(result);
            }

            @Override
            public void onFailure(HttpException error, String msg)
            {
                // A failed request ends the countdown so the user can retry at once.
                reSendCode();
            }
        }, username, regLabel, VoiceUtil.getInstance().getChineseCode());
    }

    private void reSendCode()
    {
        // onFinish restores the label and enables the button, and cancel stops any later ticks
        // from disabling it again.
        time.onFinish();
        time.cancel();
        btn_new_authcode.setText(R.string.register_page_send_authcode_text2);
        btn_new_authcode.setEnabled(true);
    }

    private void checkValidateResult(String result)
    {
        try
        {
            // Re-encodes the response as GBK bytes and decodes those as UTF-8, then drops every
            // '?'. A failed encoding lookup leaves the string unchanged.
            result = new String(result.getBytes("GBK"), "UTF-8");
            if (result.indexOf("?") != -1)
            {
                result = result.replace("?", "");
            }
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        if (StringUtil.equals("1", result))
        {
            ToastUtil.showLongToast(getApplicationContext(), getString(R.string.user_validate_status_1));
            return;
        }
        // For "0" and "-1" the countdown is ended so the user can ask again at once.
        if (StringUtil.equals("0", result))
        {
            ToastUtil.showLongToast(getApplicationContext(), getString(R.string.user_validate_status_0));
            reSendCode();
            return;
        }
        if (StringUtil.equals("-1", result))
        {
            ToastUtil.showLongToast(getApplicationContext(), getString(R.string.worng_email_or_phone_type));
            reSendCode();
            return;
        }
        // "-2" shows its message but leaves the countdown running.
        if (StringUtil.equals("-2", result))
        {
            ToastUtil.showLongToast(getApplicationContext(), getString(R.string.user_validate_status_minus_2));
            return;
        }
        // Any other string, including an empty one, shows the status_minus_3 message.
        ToastUtil.showLongToast(getApplicationContext(), getString(R.string.user_validate_status_minus_3));
    }

    private void registerSuccess(String result)
    {
        try {
            UserBean mAppUser = null;
            mAppUser = GsonUtil.getGson().fromJson(result, UserBean.class);
            String id = mAppUser.getId() + " " + et_new_username.getText().toString();
            mAppUser.setId(id);
            // Must happen before autoLogin, which reads the user back through UserBean.getUser().
            UserBean.save(mAppUser);
            ToastUtil.showMidToast(this, getString(R.string.reg_success));
            // Builds the default guide cache from the bean's simple id and stores it in a static
            // field of GhostBaseActivity.
            GhostBaseActivity.guideCacheBean = new GuideCacheBean().getDefault(mAppUser.getSimpleId());
            autoLogin();
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            LogUtils.d(e.getMessage());
            ToastUtil.showLongToast(getApplicationContext(), getString(R.string
                    .register_failed_pls_check_net_text));
        }
    }

    private void autoLogin()
    {
        UserBean appUserBean = UserBean.getUser();
        if (appUserBean != null)
        {
            String id = appUserBean.getId();
            if (id.indexOf(" ") != -1)
            {
                String arr[] = id.split(" ");
                if (arr.length == 2)
                {
                    UserBean mAppUser = new UserBean();
                    mAppUser.setId(arr[0]);
                    mAppUser.setPassword(appUserBean.getPassword());
                    CopterUtil.newInstance().login(mAppUser);
                    try
                    {
                        // Puts Type 1004 on the shared DB queue. put can block until there is
                        // room, and an interrupt is only printed.
                        BaseThread.DB_queue.put(new Type(1004, null));
                    } catch (InterruptedException e1)
                    {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Both views are found by id in onCreate. The three strings are written by sendValidateCode()
     * and check() and read by the register post.
     */
    CustomEditText customEditTextPw, customEditTextId;
    String username, password, authcode;
    /**
     * Password visibility state for the eye icon; false means the password is masked.
     */
    boolean flag = false;

    private boolean check()
    {
        boolean res = false;

        // Trimming happens only here, so the length rule applies to the trimmed password.
        username = et_new_username.getText().toString().trim();
        password = et_new_password.getText().toString().trim();
        authcode = et_new_authcode.getText().toString().trim();

        // Checks run in order and stop at the first failure, so only one toast is shown per
        // attempt.
        if (!StringUtil.isMobileNO(username) && !StringUtil.isEmail(username))
        {
            ToastUtil.showLongToast(getApplicationContext(), getString(R.string.worng_email_or_phone_type));
        } else if (StringUtil.isBlank(password))
        {
            ToastUtil.showLongToast(getApplicationContext(), getString(R.string
                    .register_page_pls_enter_pw));
        } else if (password.length() < 6 || password.length() > 18)
        {
            ToastUtil.showLongToast(getApplicationContext(), getString(R.string.passwordFormatError));
        } else if (StringUtil.isBlank(authcode))
        {
            ToastUtil.showLongToast(getApplicationContext(), getString(R.string
                    .register_page_pls_enter_authcode));
        }
        else if (!checkNetwork())
        {
            ToastUtil.showLongToast(App.getInstance(), R.string.net_is_not_available_text);
        } else
        {
            // Only this branch returns true; every failure branch shows a toast and returns false.
            res = true;
        }
        return res;
    }
    ProgressDialog dialog = null;

    private void initProgressDialog()
    {
        dialog = new ProgressDialog(this);
        // Only setCanceledOnTouchOutside is turned off, so the dialog is dismissed in the request
        // callbacks.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(getString(R.string.reg_ing));

    }
}
