/*
 * Shows the ball camera's settings as a list, built from the copter client's cached camera
 * parameters, with an SD card capacity line above it. onCreate fills the capacity template, shows
 * the cached capacity, asks for fresh capacity through writeListener and registers changedListener
 * for card insert and removal events. It then builds the rows through initData, which the capacity
 * callbacks, the card-status callback and the refresh event call again to rebuild the same shared
 * items list. Tapping a row runs checkParam and then opens CameraSettingOptionActivity, or starts
 * the confirm-and-format flow. The auto-record switch writes a copter parameter, and onDestroy
 * writes a BallCamDefaultSetting and detaches the card listener.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.format.Formatter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.adapter.PropertiesAdapter;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.ListItem;
import com.app.ehang.copter.dialog.GlobalDialog;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.CopterParams;
import com.elralio.gcs_amap.comms.OnSdkCallback;
import com.elralio.gcs_amap.comms.OnWriteListener;
import com.elralio.gcs_amap.comms.ballcam.BallCamDefaultSetting;
import com.elralio.gcs_amap.comms.ballcam.BallCamParam;
import com.elralio.gcs_amap.comms.ballcam.BallCamParamTransfer;
import com.elralio.gcs_amap.comms.ballcam.PhotoQuality;
import com.elralio.gcs_amap.comms.ballcam.PhotoResolution;
import com.elralio.gcs_amap.comms.ballcam.SetISO;
import com.elralio.gcs_amap.comms.ballcam.VideoQuality;
import com.elralio.gcs_amap.comms.ballcam.VideoResolution;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * copterClient, copterUtil, logger and the progress-dialog helpers are not declared here, so they
 * come from BaseActivity.
 */
public class CameraSettingActivity extends BaseActivity {
    @ViewInject(R.id.listView)
    ListView listView;
    PropertiesAdapter adapter;
    List<ListItem> items = new ArrayList<>();
    @ViewInject(R.id.tv_capacity)
    TextView tv_capacity;
    /**
     * Capacity template with two %s slots, filled by String.format and rendered with
     * Html.fromHtml. It stays empty until onCreate fills it, which must happen before the first
     * showSdCardCapacity call formats it.
     */
    String SdCardStr = "";
    /**
     * Decides whether initData appends the Other header and the Format Camera row, and it drives
     * the capacity text's visibility. It is cleared whenever the card reports 0/0 or is removed.
     */
    boolean isShowFormat = true;
    /**
     * Receives asynchronous capacity readings requested by getBallcamSdCardCapacity, and again
     * after a successful format.
     */
    OnWriteListener writeListener = new OnWriteListener() {
        @Override
        public void onProgress(long used, long total) {
            // A 0/0 reading means no usable card. Only the flag changes here, so the format row
            // disappears at the next initData call, not immediately.
            if (used == 0 && total == 0) {
                isShowFormat = false;
            } else if (!isShowFormat) {
                tv_capacity.setVisibility(View.VISIBLE);
                isShowFormat = true;
                initData();
                adapter.notifyDataSetChanged();
            }
            // The reported values are multiplied by 1024 before formatFileSize, which expects
            // bytes.
            used *= 1024;
            total *= 1024;
            // The first (coloured) slot gets total minus the first reported value. For example,
            // used=1,000,000 and total=4,000,000 become 4,096,000,000 and 3,072,000,000 bytes
            // after this line.
            used = total - used;
            String usedStr = Formatter.formatFileSize(App.getInstance(), used);
            String totalStr = Formatter.formatFileSize(App.getInstance(), total);
            tv_capacity.setText(Html.fromHtml(String.format(SdCardStr, usedStr, totalStr)));
        }

        @Override
        public void onSuccess() {
            logger.writeLog("success");
        }

        @Override
        public void onFailure() {
            LogUtils.d("onFailure");
            logger.writeLog("onFailure");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_setting);
        ViewUtils.inject(this);
        ActionBarBean actionBarBean = ActionBarBean.build()
                .setTitle(ResourceManager.getString(R.string.camera_setting_camera_title_text))
                .setLeftButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        initActionBar(actionBarBean);
        SdCardStr = ResourceManager.getString(R.string.camera_setting_sd_card_capacity_text) + "<font color='#12a0eb'>%s</font>/%s";
        getBallcamSdCardCapacity();
        initListView();
    }

    /**
     * Reads the cached SdCardCapacity parameter as an "a/b" string. Anything without exactly one
     * slash is ignored and the text is left as is. It sets the flag, true unless both parts are
     * "0", but does not rebuild the list or change visibility; callers do that.
     */
    private void showSdCardCapacity() {
        BallCamParamTransfer param = copterClient.getBallcamParam(BallCamParam.SdCardCapacity);
        String paramString = param.getValue().toString();
        if (paramString.contains("/")) {
            String[] strs = paramString.split("/");
            if (strs.length == 2) {
                isShowFormat = true;
                if (StringUtil.equals("0", strs[0]) && StringUtil.equals("0", strs[1])) {
                    isShowFormat = false;
                }
                long param01 = Long.valueOf(strs[0]);
                long param02 = Long.valueOf(strs[1]);
                param01 *= 1024;
                param02 *= 1024;

                //计算已用的容量大小
                String usedStr = Formatter.formatFileSize(App.getInstance(), param02 - param01);
                //计算TF满的容量大小
                String totalStr = Formatter.formatFileSize(App.getInstance(), param02);
                tv_capacity.setText(Html.fromHtml(String.format(SdCardStr, usedStr, totalStr)));
            }
        }
    }

    /**
     * Shows the cached capacity at once, then requests a fresh reading that arrives through
     * writeListener, and finally subscribes to card insert and removal events.
     */
    private void getBallcamSdCardCapacity() {
        showSdCardCapacity();
        copterClient.getBallcamSdCardCapacity(writeListener);
        copterClient.setOnSdCardStatusChangedListener(changedListener);
    }

    /**
     * Card removal hides the capacity and the format row. On insertion it redisplays the cached
     * capacity, requests a fresh one, sets visibility from the flag showSdCardCapacity just
     * updated, and rebuilds the rows.
     */
    CopterClient.OnSdcardStatusChangedListener changedListener = new CopterClient.OnSdcardStatusChangedListener() {

        @Override
        public void onChanged(boolean isHaveTF) {
            if (!isHaveTF) {
                tv_capacity.setVisibility(View.GONE);
                isShowFormat = false;
                initData();
                adapter.notifyDataSetChanged();
            } else {
                showSdCardCapacity();
                copterClient.getBallcamSdCardCapacity(writeListener);
                if (isShowFormat) {
                    tv_capacity.setVisibility(View.VISIBLE);
                } else {
                    tv_capacity.setVisibility(View.GONE);
                }
                initData();
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Gate for opening any option screen and for the auto-record switch. It checks the connection,
     * then the gimbal version, then the ball camera firmware, and the first failure shows its own
     * prompt and returns false.
     */
    private boolean checkParam() {
        if (!copterClient.isCopterConnected()) {
            showPromptDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.camera_setting_not_connect_copter_text));
            return false;
        }
        String gimbalVersion = copterClient.getGimbalVersion();
        if (!copterUtil.isGimbalVersionValid(gimbalVersion) || StringUtil.isBlank(gimbalVersion)) {
            showPromptDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.spherical_camera_not_detected_text));
            return false;
        }
        if (!copterUtil.BallCamFirmwareGreaterThan(CopterUtil.CAMBALL_FIRMWARE_199)) {
            showPromptDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.camera_firmware_is_too_old_text));
            return false;
        }
        return true;
    }

    /**
     * Camera (含Photo和Video) List
     */
    private void initListView() {
        // The rows must exist before the adapter is created: the adapter gets this same list, and
        // later initData calls refill it in place before notifyDataSetChanged.
        initData();
        adapter = new PropertiesAdapter(items, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are matched by their displayed left text against the resource strings.
                // Header rows and the auto-record row match none, so they leave itemId at -1 and
                // nothing opens.
                ListItem item = items.get(position);
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), CameraSettingOptionActivity.class);
                // -1 means no option screen to open; the chosen string resource id is otherwise
                // passed as "option_key".
                int itemId = -1;
                // When checkParam fails it has already shown a prompt, and the tap does nothing
                // else, including formatting.
                if (checkParam()) {
                    if (item.getLeftText().equals(ResourceManager.getString(R.string.camera_setting_photo_resolution_text))) { //Photo Resolution
                        itemId = R.string.camera_setting_photo_resolution_text;
                    } else if (item.getLeftText().equals(ResourceManager.getString(R.string.camera_setting_photo_quality_text))) { //Photo Quality
                        itemId = R.string.camera_setting_photo_quality_text;
                    } else if (item.getLeftText().equals(ResourceManager.getString(R.string.camera_setting_photo_iso_text))) { //Photo ISO
                        itemId = R.string.camera_setting_photo_iso_text;
                    } else if (item.getLeftText().equals(ResourceManager.getString(R.string.camera_setting_video_param_text))) { //Video Support Parameters
                        itemId = R.string.camera_setting_video_param_text;
                    } else if (item.getLeftText().equals(ResourceManager.getString(R.string.camera_setting_video_quality_text))) { //Video Quality
                        itemId = R.string.camera_setting_video_quality_text;
                    } else if (item.getLeftText().equals(ResourceManager.getString(R.string.camera_setting_format_camera_text))) { //Format Camera
                        // Formatting is handled in place and never opens the option screen.
                        itemId = -1;
                        if (!copterClient.isCopterConnected()) {
                            showPromptDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.camera_setting_can_not_format_text));
                            return;
                        }
                        if (!copterClient.hasSdCard()) {
                            ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.camera_setting_format_failed_text));
                            return;
                        }
                        // A dialog that is still showing is not replaced, so repeated taps don't
                        // stack format dialogs.
                        if (formatDialog == null || !formatDialog.isShowing()) {
                            formatDialog = new GlobalDialog(CameraSettingActivity.this);
                            formatDialog.setTitle(R.string.camera_setting_are_you_sure_format_text);
                            formatDialog.setMessage(R.string.camera_setting_format_message_text);
                            formatDialog.setShowCancelBtn(true);
                            formatDialog.setOnConfirmClick(new GlobalDialog.OnConfirmClick() {
                                @Override
                                public void OnClick(View v) {
                                    // The connection is checked again on confirm because it can
                                    // drop while the dialog is open.
                                    if (!copterClient.isCopterConnected()) {
                                        showPromptDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.camera_setting_not_connect_copter_text));
                                        return;
                                    } else {
                                        showProgressDialog(ResourceManager.getString(R.string.camera_setting_formating_text));
                                        // Format progress is ignored; only the final success or
                                        // failure matters here.
                                        copterClient.formatBallcamSdCard(new OnWriteListener() {
                                            @Override
                                            public void onProgress(long used, long total) {
                                            }

                                            @Override
                                            public void onSuccess() {
                                                CameraSettingActivity.this.dismissProgressDialog();
                                                // This asks for a fresh reading through
                                                // writeListener and also redraws at once from the
                                                // cached value. Unlike showSdCardCapacity, this
                                                // block only ever clears the flag and does not
                                                // rebuild the list.
                                                copterClient.getBallcamSdCardCapacity(writeListener);
                                                //更新TF容量大小
                                                BallCamParamTransfer param = copterClient.getBallcamParam(BallCamParam.SdCardCapacity);
                                                String paramString = param.getValue().toString();
                                                if (paramString.contains("/")) {
                                                    String[] strs = paramString.split("/");
                                                    if (strs.length == 2) {
                                                        if (StringUtil.equals("0", strs[0]) && StringUtil.equals("0", strs[1])) {
                                                            isShowFormat = false;
                                                        }
                                                        long param02 = Long.valueOf(strs[1]);
                                                        param02 *= 1024;
                                                        // Same arithmetic as showSdCardCapacity: the first
                                                        // slot is (b − a) × 1024 bytes and the second is b ×
                                                        // 1024. For "0/0" both become 0 bytes.
                                                        String usedStr = Formatter.formatFileSize(App.getInstance(), param02 - Long.valueOf(strs[0]) * 1024);
                                                        String totalStr = Formatter.formatFileSize(App.getInstance(), param02);
                                                        tv_capacity.setText(Html.fromHtml(String.format(SdCardStr, usedStr, totalStr)));
                                                    }
                                                }
                                                ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.camera_setting_format_done_text));

                                            }

                                            @Override
                                            public void onFailure() {
                                                CameraSettingActivity.this.dismissProgressDialog();
                                                ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.camera_setting_format_failed_text));
                                            }
                                        });
                                    }
                                }
                            });
                            formatDialog.show();
                        }
                    }

                    if (itemId != -1) {
                        intent.putExtra("option_key", itemId);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * A camera-parameter refresh event rebuilds every row from the cached values; other event
     * types fall through and are ignored.
     */
    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
            case REFRESH_BALL_CAM_PARAM://更新相机的参数
                initData();
                adapter.notifyDataSetChanged();
                break;

        }
    }

    /**
     * The default-setting write runs only while connected, and its result is just logged. Clearing
     * the card listener stops later card events from reaching this activity's views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        saveBallCamParam();
        copterClient.setOnSdCardStatusChangedListener(null);
    }

    /**
     * Writes a newly constructed BallCamDefaultSetting to the camera when connected. Success and
     * failure are only logged, and nothing is shown to the user.
     */
    protected void saveBallCamParam() {
        if (copterClient.isCopterConnected()) {
            copterClient.writeBallcamParam(new BallCamDefaultSetting(), new OnSdkCallback() {
                @Override
                public void onSuccess() {
                    LogUtils.d("saveBallCamParam onSuccess");
                }

                @Override
                public void onFailure() {
                    LogUtils.d("saveBallCamParam onFailure");
                }
            });
        }
    }

    /**
     * 获取相机的参数数据
     */
    private void initData() {
        // Rebuilds the list from scratch in a fixed order: the Camera header, photo resolution,
        // photo quality and ISO, the Video header, video parameters, video quality and the
        // auto-record switch. The Other header and Format row follow only when isShowFormat is
        // set. Type 0 marks headers and type 2 the switch row.
        items.clear();

        ListItem itemTitle = new ListItem();
        itemTitle.setType(0).setLeftText(ResourceManager.getString(R.string.camera_setting_camera_title_text)); //Camera

        items.add(itemTitle);
        // A missing parameter, a null value or an enum constant not listed in the switch leaves
        // the row's right text unset. The same rule holds for the four settings below.
        PhotoResolution photoResolutionValue = (PhotoResolution) copterClient.getBallcamParam(BallCamParam.PhotoResolution);
        ListItem photoResolution = new ListItem();
        photoResolution.setLeftText(ResourceManager.getString(R.string.camera_setting_photo_resolution_text)).setShowRightArrow(true); //Photo Resolution
        if (photoResolutionValue != null && photoResolutionValue.getValue() != null) {
            switch (photoResolutionValue.getValue()) {
                case R5M:
                    photoResolution.setRightText("5M");
                    break;
                case R8M:
                    photoResolution.setRightText("8M");
                    break;
                case R12M:
                    photoResolution.setRightText("12M");
                    break;
            }
        }
        items.add(photoResolution);

        PhotoQuality photoQualityValue = (PhotoQuality) copterClient.getBallcamParam(BallCamParam.PhotoQuality);
        ListItem photoQuality = new ListItem();
        photoQuality.setLeftText(ResourceManager.getString(R.string.camera_setting_photo_quality_text)).setShowRightArrow(true); //Photo Quality
        if (photoQualityValue != null && photoQualityValue.getValue() != null) {
            switch (photoQualityValue.getValue()) {
                case high:
                    photoQuality.setRightText(ResourceManager.getString(R.string.camera_setting_high_text));
                    break;
                case middle:
                    photoQuality.setRightText(ResourceManager.getString(R.string.camera_setting_medium_text));//中
                    break;
                case low:
                    photoQuality.setRightText(ResourceManager.getString(R.string.camera_setting_low_text));  //小
                    break;
                case jpeg_raw:
                    photoQuality.setRightText("JPG+RAW");
                    break;
            }
        }
        items.add(photoQuality);

        SetISO isoValue = (SetISO) copterClient.getBallcamParam(BallCamParam.SetISO);
        ListItem photoIOS = new ListItem();
        photoIOS.setLeftText(ResourceManager.getString(R.string.camera_setting_photo_iso_text)).setShowRightArrow(true); //Photo ISO
        if (isoValue != null && isoValue.getValue() != null) {
            switch (isoValue.getValue()) {
                case ISO_AUTO:
                    photoIOS.setRightText(ResourceManager.getString(R.string.camera_setting_auto_text)); //自动
                    break;
                case ISO_100:
                    photoIOS.setRightText("100");
                    break;
                case ISO_400:
                    photoIOS.setRightText("400");
                    break;
                case ISO_800:
                    photoIOS.setRightText("800");
                    break;
                case ISO_1600:
                    photoIOS.setRightText("1600");
                    break;
                case ISO_3200:
                    photoIOS.setRightText("3200");
                    break;
            }
        }
        items.add(photoIOS);

        ListItem itemTitle2 = new ListItem();
        itemTitle2.setType(0).setLeftText(ResourceManager.getString(R.string.camera_setting_video_title_text)); //Video
        items.add(itemTitle2);

        VideoResolution videoResolutionValue = (VideoResolution) copterClient.getBallcamParam(BallCamParam.VideoResolution);
        ListItem videoParam = new ListItem();
        videoParam.setLeftText(ResourceManager.getString(R.string.camera_setting_video_param_text)).setShowRightArrow(true); //Video Support Parameters
        if (videoResolutionValue != null && videoResolutionValue.getValue() != null) {
            switch (videoResolutionValue.getValue()) {
                case Q4K2KP24:
                    videoParam.setRightText("4k 24fps"); //4K
                    break;
                case Q4K2KP30:
                    videoParam.setRightText("4k 30fps");
                    break;
                case Q1520P24:
                    videoParam.setRightText("2.7K 24fps"); //2.7K
                    break;
                case Q1520P30:
                    videoParam.setRightText("2.7K 30fps");
                    break;
                case Q1080P25:
                    videoParam.setRightText("1080P 25fps");
                    break;
                case Q1080P30:
                    videoParam.setRightText("1080P 30fps");
                    break;
                case Q1080P60:
                    videoParam.setRightText("1080P 60fps");
                    break;
                case Q1080P120:
                    videoParam.setRightText("1080P 120fps");
                    break;
            }
        }
        items.add(videoParam);

        VideoQuality videoQualityValue = (VideoQuality) copterClient.getBallcamParam(BallCamParam.VideoQuality);
        ListItem videoQuality = new ListItem();
        videoQuality.setLeftText(ResourceManager.getString(R.string.camera_setting_video_quality_text)).setShowRightArrow(true); //Video Quality
        if (videoQualityValue != null && videoQualityValue.getValue() != null) {
            switch (videoQualityValue.getValue()) {
                case high:
                    videoQuality.setRightText(ResourceManager.getString(R.string.camera_setting_high_text)); //大
                    break;
                case middle:
                    videoQuality.setRightText(ResourceManager.getString(R.string.camera_setting_medium_text)); //中
                    break;
                case low:
                    videoQuality.setRightText(ResourceManager.getString(R.string.camera_setting_low_text)); //小
                    break;
            }
        }
        items.add(videoQuality);

        ListItem autoRecord = new ListItem();
        // The switch listener writes AUTO_VEDIO, and it reverts the switch when the write cannot
        // be made.
        autoRecord.setLeftText(ResourceManager.getString(R.string.camera_setting_auto_record_text)).setType(2).setOnSwitchButtonChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {

                // tempChecked is the switch state before this change: a switch turned on gives
                // isChecked=true and tempChecked=false. It is the state used for reverting.
                final boolean tempChecked;
                boolean tempBool = !isChecked;
                if (tempBool) {
                    tempChecked = true;
                } else {
                    tempChecked = false;
                }
                // Revert the switch when the camera cannot be configured
                if (!checkParam()) {
                    buttonView.setChecked(tempChecked);
                    return;
                }
                showProgressDialog(ResourceManager.getString(R.string.writing_parameters_text));
                // Kept so the failure path can detach and then reattach this same listener around
                // its revert.
                final CompoundButton.OnCheckedChangeListener listener = this;
                CopterSetting.AutoVideo autoVideo = CopterSetting.AutoVideo.Start;
                if (!isChecked) {
                    autoVideo = CopterSetting.AutoVideo.Stop;
                }
                // The progress dialog shown above is dismissed in both callbacks.
                setCopterAutoVideo(autoVideo, new OnSdkCallback() {
                    @Override
                    public void onSuccess() {
                        CameraSettingActivity.this.dismissProgressDialog();
                        ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.done));
                    }

                    @Override
                    public void onFailure() {
                        CameraSettingActivity.this.dismissProgressDialog();
                        // The listener is detached first, so restoring the old state does not fire
                        // this handler again and start another write.
                        buttonView.setOnCheckedChangeListener(null);
                        buttonView.setChecked(tempChecked);
                        buttonView.setOnCheckedChangeListener(listener);
                    }
                });
            }
        });
        // The switch starts from the cached AUTO_VEDIO value: 0 means off, any other value means
        // on, and a missing value leaves the row's default.
        Float autoRecordValue = copterClient.getCachedCopterParam(CopterParams.AUTO_VEDIO);
        if (autoRecordValue != null) {
            if (autoRecordValue == 0) {
                autoRecord.setSwitchButtonCheck(false);
            } else {
                autoRecord.setSwitchButtonCheck(true);
            }
        }
        items.add(autoRecord);

        // 仅在有SD卡时显示"格式化相机"
        if (isShowFormat) {
            ListItem itemTitle3 = new ListItem();
            itemTitle3.setType(0).setLeftText(ResourceManager.getString(R.string.camera_setting_other_text)); //Other
            items.add(itemTitle3);

            ListItem formatItem = new ListItem();
            formatItem.setLeftText(ResourceManager.getString(R.string.camera_setting_format_camera_text)); //Format Camera
            items.add(formatItem);
        } else {
            // initData only ever hides the capacity text. Showing it again is left to
            // writeListener and changedListener.
            tv_capacity.setVisibility(View.GONE);
        }
    }

    /**
     * Kept to tell whether a format dialog is already on screen. globalDialog is replaced on every
     * prompt.
     */
    GlobalDialog formatDialog = null;
    GlobalDialog globalDialog = null;

    /**
     * Shows an information prompt that has only a confirm button.
     */
    private void showPromptDialog(String title, String message) {
        globalDialog = new GlobalDialog(CameraSettingActivity.this);
        globalDialog.setTitle(title);
        globalDialog.setMessage(message);
        globalDialog.setShowCancelBtn(false);
        globalDialog.show();
    }

    /**
     * 自动录像
     */
    protected void setCopterAutoVideo(CopterSetting.AutoVideo autoVideoEnum, OnSdkCallback sdkCallback) {
        // Maps Start to 1 and Stop to 0 under the key "AUTO_VEDIO". When not connected, or when
        // sdkCallback is null, nothing is written and the callback is never called.
        if (copterClient.isCopterConnected()) {
            Map<String, Float> paramMap = new HashMap<>();
            switch (autoVideoEnum) {
                case Start:
                    paramMap.put("AUTO_VEDIO", 1f);
                    break;
                case Stop:
                    paramMap.put("AUTO_VEDIO", 0f);
                    break;
            }
            if (paramMap.size() > 0 && sdkCallback != null) {
                copterClient.writeParameters(paramMap, sdkCallback);
            }
        }
    }
}
