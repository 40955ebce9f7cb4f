/*
 * Shows the user's flight totals (distance, duration, flight count, height) with their nickname
 * and portrait on a card, and shares a screenshot of that card to Facebook, WeChat friends or
 * WeChat Moments. onCreate fills the card from the cached flight history and the profile held
 * statically by MineFragment, then wires the three share buttons. A tap hides the share controls
 * and shows a watermark, then posts a delayed message to the Handler. The Handler captures the
 * card, passes the image to ShareUtils and restores the controls. Share results return through the
 * PlatformActionListener callbacks, which show a toast or dialog on the UI thread.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions.record;

import android.app.Dialog;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.home.MineFragment;
import com.app.ehang.copter.activitys.NewHome.home.functions.share.ShareUtils;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.camera.value.StaticValues;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.bean.CopterHistoryBean;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.ProfileBean;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.bumptech.glide.Glide;
import com.facebook.FacebookSdk;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;

public class PersonalBigCardActivity extends BaseActivity implements PlatformActionListener {
    private TextView tvTotalDistance = null;        // 总飞行距离
    private TextView tvTotalDur = null;             // 总飞行时长
    private TextView tvTotalTimes = null;           // 总飞行趟数
    private TextView tvUserName = null;             // 用户名
    private TextView tvTotalHeight = null;          // 总飞行高度
    private TextView tvShareTitle = null;
    private RelativeLayout rlPersonalBigCard = null;
    private LinearLayout llWaterMark;

    private TextView btnShareToFacebook = null;     // 分享到facebook
    private TextView btnShareToWeChat = null;       // 分享到微信朋友
    private TextView btnShareToMoments = null;      // 分享到微信朋友圈
    /**
     * Message codes: 1 is Facebook, 2 is WeChat friend, 3 is WeChat Moments; the click listeners
     * below send them.
     */
    private Handler handler = null;                 // 用来延迟截屏
    private CircleImageView ivPortrait = null;

    private String TAG = "PersonalBigCardActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_big_card);
        ActionBarBean actionBarBean = ActionBarBean.build().setTitle(ResourceManager.getString(R.string.fly_record)).setLeftButton(R.drawable.back_icon).setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initActionBar(actionBarBean);

        // Paired with ShareSDK.stopSDK in onDestroy, so the SDK lives as long as this activity.
        ShareSDK.initSDK(this);
        // The Facebook SDK is process-wide, so it is initialized only if no earlier screen did it.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(ResourceManager.getContext());
        }

        tvTotalDistance = (TextView) findViewById(R.id.tvTotalDistance);
        tvTotalHeight = (TextView) findViewById(R.id.tvTotalHeight);
        tvTotalDur = (TextView) findViewById(R.id.tvTotalDur);
        llWaterMark = (LinearLayout) findViewById(R.id.llWaterMark);

        tvTotalTimes = (TextView) findViewById(R.id.tvTotalTimes);
        tvUserName = (TextView) findViewById(R.id.tvUserName);
        ivPortrait = (CircleImageView) findViewById(R.id.ivPortrait);
        tvShareTitle = (TextView) findViewById(R.id.tvShareTitle);
        rlPersonalBigCard = (RelativeLayout) findViewById(R.id.rlPersonalBigCard);

        // Created on the UI thread without an explicit Looper, so handleMessage runs there and may
        // touch views. The 100 ms delay on each send gives the visibility changes from
        // setWaterMark time to be laid out before the card is captured.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: {  // 分享到facebook
                        // The returned bitmap is not used here; the upload reads the image back
                        // from the file path in StaticValues instead.
                        ShareUtils.takeScreenshot(rlPersonalBigCard);
                        Uri uri = Uri.parse("file://" + StaticValues.sElralioFlightDetailSharePath);
                        ShareUtils.uploadImageToFacebookServer(uri, PersonalBigCardActivity.this);
                        // Each case ends with resetWaterMark so the share controls come back after
                        // capture; a message code other than 1 to 3 does nothing.
                        resetWaterMark();
                        break;
                    }

                    case 2: {   // 分享到微信朋友
                        ShareUtils.shareImageToWechatFriend("", "", ShareUtils.takeScreenshot(rlPersonalBigCard), PersonalBigCardActivity.this);
                        resetWaterMark();
                        break;
                    }

                    case 3: {   // 分享到微信朋友圈
                        ShareUtils.shareImageToMoments("", "", ShareUtils.takeScreenshot(rlPersonalBigCard), PersonalBigCardActivity.this);
                        resetWaterMark();
                        break;
                    }
                }
            }
        };

        // If no history is cached, setCopterHistory returns at once and the stat fields keep their
        // layout text.
        setCopterHistory(CopterHistoryBean.getCopterHistoryCache());
        // When the profile is null, the name and portrait keep their layout defaults.
        if (MineFragment.profile != null) {
            tvUserName.setText(MineFragment.profile.nick);
            // A null icon leaves the portrait untouched, while a blank one picks a bundled image:
            // sex 0 gives the male icon, any other value the woman icon.
            if (MineFragment.profile.ico != null) {      // 加载头像
                if (StringUtil.isBlank(MineFragment.profile.ico)) {     // 默认图像
                    if (MineFragment.profile.sex == 0) {
                        ivPortrait.setImageResource(R.mipmap.icon_head_portrait_male);
                    } else {
                        ivPortrait.setImageResource(R.mipmap.icon_head_portrait_woman);
                    }
                } else {
                    // A relative icon path is appended to the portrait base URL, e.g. "a.jpg"
                    // becomes base URL + "a.jpg"; http and https URLs are loaded as they are. The
                    // error fallback reads sex from ProfileBean.getProfile(), not from
                    // MineFragment.profile.
                    if (!MineFragment.profile.ico.startsWith("http://") && !MineFragment.profile.ico.startsWith("https://")) {
                        String iconString = PropertiesUtils.PORTRAIT_BASE_URL.value() + MineFragment.profile.ico;
                        int portrait;
                        if (ProfileBean.getProfile().sex == 0) {
                            portrait =  R.mipmap.icon_head_portrait_male;
                        } else {
                            portrait =  R.mipmap.icon_head_portrait_woman;
                        }
                        Glide.with(ResourceManager.getContext()).load(iconString).centerCrop().error(portrait).crossFade().into(ivPortrait);
                    } else {
                        int portrait;
                        if (ProfileBean.getProfile().sex == 0) {
                            portrait =  R.mipmap.icon_head_portrait_male;
                        } else {
                            portrait =  R.mipmap.icon_head_portrait_woman;
                        }
                        Glide.with(ResourceManager.getContext()).load(MineFragment.profile.ico).error(portrait).centerCrop().crossFade().into(ivPortrait);
                    }
                }
            }
        }

        // Every share button follows the same order: set the watermark first, then send the
        // delayed message that takes the screenshot.
        btnShareToFacebook = findViewById(R.id.btnShareToFacebook);
        btnShareToFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWaterMark();
                PersonalBigCardActivity.this.handler.sendEmptyMessageDelayed(1, 100);
            }
        });

        btnShareToWeChat = findViewById(R.id.btnShareToWeChat);
        btnShareToWeChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWaterMark();
                PersonalBigCardActivity.this.handler.sendEmptyMessageDelayed(2, 100);
            }
        });

        btnShareToMoments = findViewById(R.id.btnShareToMoments);
        btnShareToMoments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWaterMark();
                PersonalBigCardActivity.this.handler.sendEmptyMessageDelayed(3, 100);
            }
        });

        // Only the four numeric fields get this asset font; the name and share title keep the
        // default.
        Typeface fontFace = Typeface.createFromAsset(getAssets(), "fonts/ReznorDownwardSpiral.ttf");
        tvTotalDur.setTypeface(fontFace);
        tvTotalDistance.setTypeface(fontFace);
        tvTotalHeight.setTypeface(fontFace);
        tvTotalTimes.setTypeface(fontFace);
    }

    @Override
    protected void onDestroy() {
        ShareSDK.stopSDK(this);
        super.onDestroy();
    }

    /**
     * Hides the title and all three buttons and shows the watermark, so the captured card carries
     * the watermark instead of the controls. resetWaterMark undoes exactly these five changes.
     */
    private void setWaterMark(){
        tvShareTitle.setVisibility(View.GONE);
        btnShareToFacebook.setVisibility(View.GONE);
        btnShareToWeChat.setVisibility(View.GONE);
        btnShareToMoments.setVisibility(View.GONE);
        llWaterMark.setVisibility(View.VISIBLE);
    }

    private void resetWaterMark(){
        tvShareTitle.setVisibility(View.VISIBLE);
        btnShareToFacebook.setVisibility(View.VISIBLE);
        btnShareToWeChat.setVisibility(View.VISIBLE);
        btnShareToMoments.setVisibility(View.VISIBLE);
        llWaterMark.setVisibility(View.GONE);
    }

    /**
     * Meter or Kilometer units, or no copter setting at all, give metric display; any other unit
     * gives miles and feet. A null bean changes nothing.
     */
    private void setCopterHistory(CopterHistoryBean copterHistoryBean) {
        if (copterHistoryBean != null) {
            CopterSetting copterSetting = CopterUtil.newInstance().getCopterSetting();
            if (copterSetting != null) {
                if (copterSetting.getUnit() == CopterSetting.Unit.Meter || copterSetting.getUnit() == CopterSetting.Unit.Kilometer) {
                    setMeterHistory(copterHistoryBean);
                } else {
                    setMileHistory(copterHistoryBean);
                }
            } else {
                setMeterHistory(copterHistoryBean);
            }
        }
    }

    /**
     * Distance is converted to miles; height is first cut to whole meters, then converted to feet.
     */
    private void setMileHistory(CopterHistoryBean copterHistoryBean) {
        String distance = StringUtil.meterToMiles(copterHistoryBean.getDistance());
        String times = StringUtil.floatToInt(copterHistoryBean.getTimes());
        String height = StringUtil.meterToFt(StringUtil.floatToInt(copterHistoryBean.getHeight()));

        // The seconds string is parsed as an int and divided by 60 with integer division, dropping
        // leftover seconds. For example, "3725" gives 62 minutes, so hour 1 and min 2 and the text
        // "1h 2min". 2700 gives 45, which is under 60, so the localized template is used with "45"
        // and "min".
        int time = (Integer.parseInt(copterHistoryBean.getSeconds()) / 60);
        if (time < 60) {
            tvTotalDur.setText(ResourceManager.getString(R.string.home_page_2_text).replace("--", String.valueOf(time)) + "min");
        } else {
            int hour = (int) Math.floor(time / 60);
            int min = time % 60;
            if (hour != 0) {
                tvTotalDur.setText(hour + "h " + min + "min");
            } else {
                tvTotalDur.setText(min + "min");
            }
        }

        // The localized templates hold a "--" placeholder that is replaced by the value, and the
        // unit suffix is then appended.
        tvTotalDistance.setText(ResourceManager.getString(R.string.home_page_1_text).replace("--", distance) + "mi");
        tvTotalHeight.setText(ResourceManager.getString(R.string.home_page_3_text).replace("--", height) + "ft");

        tvTotalTimes.setText(times);
    }

    /**
     * Metric variant: distance goes through meterToKMinFloatIfSmallerThan1 but the suffix is
     * always "km"; height is shown in whole meters with "m". The duration logic matches
     * setMileHistory.
     */
    private void setMeterHistory(CopterHistoryBean copterHistoryBean) {
        String distance = StringUtil.meterToKMinFloatIfSmallerThan1(copterHistoryBean.getDistance());
        String times = StringUtil.floatToInt(copterHistoryBean.getTimes());
        String height = StringUtil.floatToInt(copterHistoryBean.getHeight());
        int time = (Integer.parseInt(copterHistoryBean.getSeconds()) / 60);
        if (time < 60) {
            tvTotalDur.setText(ResourceManager.getString(R.string.home_page_2_text).replace("--", String.valueOf(time)) + "min");
        } else {
            int hour = (int) Math.floor(time / 60);
            int min = time % 60;
            if (hour != 0) {
                tvTotalDur.setText(hour + "h " + min + "min");
            } else {
                tvTotalDur.setText(min + "min");
            }
        }
        tvTotalDistance.setText(ResourceManager.getString(R.string.home_page_1_text).replace("--", distance) + "km");
        tvTotalHeight.setText(ResourceManager.getString(R.string.home_page_3_text).replace("--", height) + "m");

        tvTotalTimes.setText(times);
    }

    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.shared_on));
            }
        });
    }


    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
        // A missing WeChat client gets a dialog and returns early, so that case is not logged. Any
        // other error shows a toast and is logged only when the throwable is non-null.
        if (throwable instanceof WechatClientNotExistException) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlertDialog("", ResourceManager.getString(R.string.wechat_not_installed_cannot_share));
                }
            });
            return;
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.share_failed));
                }
            });
        }
        if (throwable != null) {
            String log = TAG + "======= onErrorShare : throwable = " + throwable;
            logger.writeLog(log);
        }
    }

    /**
     * Cancelling a share gives no feedback.
     */
    @Override
    public void onCancel(Platform platform, int i) {

    }

    /**
     * Created lazily on first use and reused for later alerts.
     */
    Dialog notInstallAlertDialog = null;

    private void showAlertDialog(String title, String content) {
        if (notInstallAlertDialog == null) {
            notInstallAlertDialog = new Dialog(PersonalBigCardActivity.this, R.style.myDialog);
        }
        // Shown before its content is set; the layout, texts and the tvEnter listener are
        // reapplied on every call. The title view is hidden whatever title is passed in.
        notInstallAlertDialog.show();
        Window window = notInstallAlertDialog.getWindow();
        window.setContentView(R.layout.dialog_error);
        TextView tvTips = (TextView) window.findViewById(R.id.tvTips);
        TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
        tvTitle.setVisibility(View.GONE);
        tvTitle.setText(title);
        tvTips.setText(content);
        window.findViewById(R.id.tvEnter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only dismisses, so the same Dialog instance can be shown again later.
                notInstallAlertDialog.dismiss();
            }
        });
    }
}
