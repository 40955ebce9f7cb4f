/*
 * Drives a gimbal calibration screen through the states step1 (an intro shown only while a stored
 * entry counter is 0), step2 (pre-check), calibrating, success and timeout, which are held in
 * currentStepNumber. Environment checks report problems through updateErrorState, which keeps the
 * highest-ranked ErrorState until noError clears it. setStatusBar then renders that state onto the
 * step page (tvStatus, btnNextStep) or the result page (tvResultStatus, btnBackToMenu). A
 * one-second Timer re-runs all checks in step2 or timeout, and a delayed RESET_BTN message clears
 * transient errors after 1.5 s.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.VersionUpdateActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.dialog.GlobalDialog;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.OnSdkCallback;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 云台校准页面
 */
public class GimbalCalibrationActivity extends BaseActivity {

    private TextView btnNextStep;
    /**
     * Preferences key for how many times the screen has been opened; showFirstPage reads it and
     * caps the stored count at 2.
     */
    private static final String GET_GIMBAL_CALIBRATION_PAGE_ENTERTIMES_KEY = "GetGimabalCalibreationEnterTimes";
    private ImageView ivStepPicture;
    private TextView tvBlackTitle;
    private LinearLayout llSummary;
    private LinearLayout llResult;
    private TextView tvStatus;
    private TextView tvFinalResultText;
    private TextView tvGrayResultTip;
    private TextView btnBackToMenu;
    private ImageView ivResultImg;
    private TextView btnInstructionOfGimbalCalibration;
    private TextView tvGrayAttentionInGimbalCalibration;
    private TextView tvResultStatus;

    private String TAG = GimbalCalibrationActivity.class.getSimpleName();
    /**
     * Screen states; the two button listeners, the connection listener and setStatusBar all branch
     * on the current one, and the timer thread reads it too.
     */
    private enum StepNumber{step1, step2,calibrating, success , timeout}
    private StepNumber currentStepNumber = StepNumber.step1;
    private Handler handler;
    private CopterClient.ConnectionListener connectionListener;
    /**
     * Message code for the delayed re-evaluation of the error state; resetBtnState schedules it,
     * while onPause, onDestroy and the step switches cancel it.
     */
    private final int RESET_BTN = 1;

    /**
     * Created in startHorizonalCheckTimer and cancelled only in onDestroy, so it keeps ticking
     * while the screen is paused.
     */
    Timer horizonalCheckTimer;//实时检测是否水平放置的动作（step2和timeout状态下）

    /**
     * Order matters: initView must create handler and the views before showFirstPage, because
     * showStep2 uses both; the timer starts last so its first tick sees the initial step.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gimbal_calibration);
        initView();
        showFirstPage();
        startHorizonalCheckTimer();
    }

    /**
     * Called from the timer thread; stops at the first failing check in the order connection,
     * gimbal version present, version supported, level, gyro initialised. Each failure is reported
     * with a posted UI update, and true means every check passed. Because updateErrorState keeps
     * the higher-ranked error, a failure reported here may not replace an error already on screen.
     */
    private boolean recheckAllState(){
        boolean result = true;
        String gimbalVersion = copterClient.getGimbalVersion();
        if(!GhostBaseActivity.copterClient.isCopterConnected()){
            updateErrorState(ErrorState.droneDisconnected,true);
            result = false;
        }else if(StringUtil.isBlank(gimbalVersion)){
            updateErrorState(ErrorState.gimbalUndetected, true);
            result = false;
        }else if(VersionUpdateActivity.checkGimbalVersionWhetherNotSupportGimbalAdjustFunction(gimbalVersion)){
            updateErrorState(ErrorState.gimbalFirmwareVersionTooLow, true);
            result = false;
        }else if(!isDroneHorizonalState(true)){
            updateErrorState(ErrorState.droneNotHorizontalPlaced,true);
            result = false;
        }else if(GhostBaseActivity.copterClient == null || !GhostBaseActivity.copterClient.isGimbalGyroInitialed){
            updateErrorState(ErrorState.droneOrGimbalIsInistalling,true);
            result = false;
        }
        return result;
    }

    //启动刷新水平状态的线程定时器
    private void  startHorizonalCheckTimer(){
        // Runs on the Timer's own thread, so state changes go through updateErrorState with
        // posting enabled. Only step2 and timeout are checked; in other steps a tick does nothing.
        // When every check passes it resets the state to noError, which re-enables the button an
        // earlier error greyed out.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if( (currentStepNumber == StepNumber.step2 || currentStepNumber == StepNumber.timeout) &&
                        recheckAllState()){
                    updateErrorState(ErrorState.noError,true);
                }
            }
        };
        horizonalCheckTimer = new Timer();
        // First tick after 100 ms, then every 1000 ms, so a problem that clears is reflected
        // within about a second.
        horizonalCheckTimer.schedule(task,100,1000);
    }




    /**
     * Highest-ranked error since the last reset to noError; written only by updateErrorState and
     * read when rendering.
     */
    private ErrorState nowErrorState = ErrorState.noError;

    private void initView() {
        btnNextStep = (TextView) findViewById(R.id.btnNextStep);
        ivStepPicture = (ImageView) findViewById(R.id.ivStepPicture);
        tvBlackTitle = (TextView) findViewById(R.id.tvBlackTitle);
        llSummary = (LinearLayout) findViewById(R.id.llSummary);
        llResult = (LinearLayout) findViewById(R.id.llResult);
        tvStatus = (TextView) findViewById(R.id.tvStatus);
        tvFinalResultText = (TextView) findViewById(R.id.tvFinalResultText);
        tvGrayResultTip = (TextView) findViewById(R.id.tvGrayResultTip);
        btnBackToMenu = (TextView) findViewById(R.id.btnBackToMenu);
        ivResultImg = (ImageView) findViewById(R.id.ivResultImg);
        tvResultStatus = (TextView) findViewById(R.id.tvResultStatus);
        btnInstructionOfGimbalCalibration = (TextView) findViewById(R.id.btnInstructionOfGimbalCalibration);
        tvGrayAttentionInGimbalCalibration = (TextView) findViewById(R.id.tvGrayAttentionInGimbalCalibration);
        btnInstructionOfGimbalCalibration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GimbalCalibrationActivity.this,GimbalCalibrationInstructionActivity.class));
            }
        });
        // From step1 it moves to the pre-check page, and from step2 it starts calibration; while
        // calibrating it is disabled, and in other steps clicks are ignored.
        btnNextStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "btnNextStep onClick: currentStepNumber = " + currentStepNumber.name());
                switch (currentStepNumber){
                    case step1:
                        showStep2();
                        break;
                    case step2:
                        startCalibreation();
                        break;
                    default:
                        break;
                }
            }
        });

        // Retries calibration after a timeout or closes the screen after success; clicks in other
        // steps are ignored.
        btnBackToMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "btnBackToMenu onClick: currentStepNumber = " + currentStepNumber.name());
                switch (currentStepNumber){
                    case timeout:
                        startCalibreation();
                        break;
                    case success:
                        finish();
                        break;
                }
            }
        });

        //actionbar的处理
        ActionBarBean actionBarBean = ActionBarBean.build()
                .setTitle(ResourceManager.getString(R.string.gimbal_calibration))
                .setLeftButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Leaving mid-calibration asks for confirmation first; onDestroy then
                        // sends the stop command because the step is still calibrating.
                        if(currentStepNumber == StepNumber.calibrating){
                            showGuiderDialog(ResourceManager.getString(R.string.dialog_Prompt),
                                    ResourceManager.getString(R.string.calibrating_are_you_sure_to_exit),
                                    true, new GlobalDialog.OnConfirmClick() {
                                        @Override
                                        public void OnClick(View view) {
                                            finish();
                                        }
                                    });
                        }else{
                            finish();
                        }

                    }
                });
        initActionBar(actionBarBean);
        //connectionListener的处理
        GhostBaseActivity.copterClient.addCopterConnectionListener(connectionListener = new CopterClient.ConnectionListener() {
            // On reconnect outside calibration, restores the normal look of whichever page is
            // showing: the result page after a timeout, the step page otherwise. nowErrorState is
            // left unchanged, so a recorded droneDisconnected stays until a later update to
            // noError.
            @Override
            public void onConnect() {
                if(currentStepNumber != StepNumber.calibrating) {
                    if(currentStepNumber!= StepNumber.timeout){
                        tvStatus.setTextColor(ResourceManager.getResources().getColor(R.color.c4));
                        tvStatus.setVisibility(View.GONE);
                        btnNextStep.setTextColor(ResourceManager.getResources().getColor(R.color.c9));
                        btnNextStep.setEnabled(true);
                    }else{
                        tvResultStatus.setTextColor(ResourceManager.getResources().getColor(R.color.c4));
                        tvResultStatus.setVisibility(View.GONE);
                        btnBackToMenu.setTextColor(ResourceManager.getResources().getColor(R.color.c9));
                        btnBackToMenu.setEnabled(true);
                    }
                }

            }

            // Mirrors onConnect: it greys out and disables the page's main button and shows the
            // connect prompt, so in step1 the user cannot advance while disconnected. Nothing
            // changes while calibrating.
            @Override
            public void onDisconnect() {
                if(currentStepNumber != StepNumber.calibrating) {
                    if(currentStepNumber!= StepNumber.timeout){
                        tvStatus.setText(ResourceManager.getString(R.string.please_connect_with_the_drone));
                        tvStatus.setTextColor(ResourceManager.getResources().getColor(R.color.c1));
                        tvStatus.setVisibility(View.VISIBLE);
                        btnNextStep.setTextColor(ResourceManager.getResources().getColor(R.color.c5));
                        btnNextStep.setEnabled(false);

                    }else{
                        tvResultStatus.setText(ResourceManager.getString(R.string.please_connect_with_the_drone));
                        tvResultStatus.setTextColor(ResourceManager.getResources().getColor(R.color.c1));
                        tvResultStatus.setVisibility(View.VISIBLE);
                        btnBackToMenu.setTextColor(ResourceManager.getResources().getColor(R.color.c5));
                        btnBackToMenu.setEnabled(false);
                    }
                }
            }
        });
        //initHandler
        handler = new Handler(){
            // Created on the main thread in onCreate, so messages are handled on the UI thread.
            // While the gyro is still initialising, RESET_BTN re-renders that error, which
            // schedules another RESET_BTN, repeating every 1.5 s until initialisation ends. Any
            // other error is cleared to noError, and the timer reports it again if it persists. If
            // the state is still droneOrGimbalIsInistalling but the gyro has finished, nothing
            // changes here.
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case  RESET_BTN:
                        Log.d(TAG, "handleMessage: resetBtn");
                        //再进行一次安全检测
                        if(getNowErrorState() == ErrorState.droneOrGimbalIsInistalling){
                            if(GhostBaseActivity.copterClient != null && !GhostBaseActivity.copterClient.isGimbalGyroInitialed){
                                updateErrorState(ErrorState.droneOrGimbalIsInistalling,false);
                            }
                        }else{
                            updateErrorState(ErrorState.noError, false);
                        }
                        break;
                }
            }
        };

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops a pending reset so it does not run while paused; the timer is not stopped here.
        if(handler.hasMessages(RESET_BTN)){
            handler.removeMessages(RESET_BTN);
        }
    }

    private void showFirstPage() {
        // 根据进入页面次数,显示出不同的第一步
        int times = PreferenceUtil.getInt(GET_GIMBAL_CALIBRATION_PAGE_ENTERTIMES_KEY);
        if (times == 0) {
            showStep1();
        }else{
            showStep2();
        }
        if (times >= 0 && times < 2) {
            times = times + 1;
            PreferenceUtil.putInt(GET_GIMBAL_CALIBRATION_PAGE_ENTERTIMES_KEY, times);

        }
    }

    //收EventBus的处理
    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
            case GHOST_NOT_STABLE:
                // A vibration report counts only while the drone is neither taking off nor armed.
                // droneNotStable has the lowest error rank, so it is recorded only when no other
                // error is current; otherwise the existing error is simply rendered again.
                if (!copterClient.isTakingOff && !CopterClient.isArmed()) {
                    updateErrorState(ErrorState.droneNotStable, true);
                }
                break;
        }
    }

    private void showStep1() {
        currentStepNumber = StepNumber.step1;
        llResult.setVisibility(View.GONE);
        llSummary.setVisibility(View.VISIBLE);
    }

    private void showStep2(){
        // Without this, a RESET_BTN queued earlier could reset the state to noError after the
        // checks below report an error.
        if(handler.hasMessages(RESET_BTN)){
            handler.removeMessages(RESET_BTN);
        }
        currentStepNumber = StepNumber.step2;
        // Clears the recorded error so the checks below start from a clean state; each later check
        // can only raise its rank.
        updateErrorState(ErrorState.noError,false);
        //重置该界面上的各种组件状态
        llResult.setVisibility(View.GONE);
        llSummary.setVisibility(View.VISIBLE);
        tvStatus.setVisibility(View.GONE);
        btnNextStep.setEnabled(true);
        tvGrayAttentionInGimbalCalibration.setVisibility(View.GONE);
        btnInstructionOfGimbalCalibration.setVisibility(View.VISIBLE);
        btnNextStep.setText(ResourceManager.getString(R.string.start_calibration));
        btnNextStep.setTextColor(ResourceManager.getResources().getColor(R.color.c9));
        ivStepPicture.setImageResource(R.mipmap.gimbal_calibration_img_drone);

        //挨个检测环境的合法性
        String gimbalVersion = copterClient.getGimbalVersion();
        if(!GhostBaseActivity.copterClient.isCopterConnected()){
            updateErrorState(ErrorState.droneDisconnected, false);
        }else if(StringUtil.isBlank(gimbalVersion)){
            updateErrorState(ErrorState.gimbalUndetected, false);
        }else if (VersionUpdateActivity.checkGimbalVersionWhetherNotSupportGimbalAdjustFunction(gimbalVersion)) {
            updateErrorState(ErrorState.gimbalFirmwareVersionTooLow, false);
        }
    }

    //校验是否水平地放下了，角度在5度之内
    private boolean isDroneHorizonalState(boolean isNeedHanderRunOnUiThread){
        // Strict limit of 5 on both axes: roll 4.9 with pitch -3 passes, while roll 5.0 fails. On
        // failure it also records droneNotHorizontalPlaced and posts the render when the caller is
        // off the UI thread.
        if( Math.abs(CopterClient.roll) < 5 && Math.abs(CopterClient.pitch) < 5){
            return true;
        }else{
            updateErrorState(ErrorState.droneNotHorizontalPlaced,isNeedHanderRunOnUiThread);
            return false;
        }
    }

    /**
     * 校准流程如下:
     *            info status   nextStep Button   -   backToMenu Button
     *  1.开始校准-地面站按钮置灰-取消置灰-文字改为“正在校准,请不要摇晃或者关闭无人机电源”
     *  2.校准超时-地面站按钮置灰-取消置灰-文字改为“校准中断-请重新校准”
     *  3.校准失败-地面站按钮置灰-取消置灰-文字改为“校准中断-请重新校准”
     */
    private void startCalibreation(){
        // Refuses to start unless the drone is level, reading its attitude at the moment of the
        // click.
        if (!isDroneHorizonalState(false)){
            updateErrorState(ErrorState.droneNotHorizontalPlaced, false);
            return;
        }

        // showStep2 resets the step page and sets step2, so calibrating must be assigned after it
        // or it would be overwritten. The reset also brings the step page back when retrying from
        // the timeout page.
        showStep2();
        currentStepNumber = StepNumber.calibrating;

        // Greying out and disabling btnNextStep keeps a second start from being sent while one is
        // running.
        tvStatus.setText(ResourceManager.getString(R.string.calibrating_please_dont_wobble_the_gimbal_or_turnoff_the_drone));
        tvStatus.setTextColor(ResourceManager.getResources().getColor(R.color.c4));
        tvStatus.setVisibility(View.VISIBLE);
        btnNextStep.setTextColor(ResourceManager.getResources().getColor(R.color.c5));
        btnNextStep.setText(ResourceManager.getString(R.string.calibrating));
        btnNextStep.setEnabled(false);

        // The SDK callback decides the outcome: success moves to the success page, and failure is
        // shown as a timeout.
        GhostBaseActivity.copterClient.startGimbalCalibrate(new OnSdkCallback() {
            @Override
            public void onSuccess() {
                showSuccessfulStep();
            }

            @Override
            public void onFailure() {
                //强制设置一个停止校准
                GhostBaseActivity.copterClient.stopGimbalCalibrate(new OnSdkCallback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "onSuccess: stopGimbalCalibrate");
                    }

                    @Override
                    public void onFailure() {
                        // A failed stop is retried once with no callback, and nothing further
                        // happens if that also fails.
                        GhostBaseActivity.copterClient.stopGimbalCalibrate(null);
                        Log.d(TAG, "onFailure: stopGimbalCalibrate");
                    }
                });

                // The timeout page is shown without waiting for the stop to answer. If the link is
                // down, a prompt dialog explains why and tvStatus shows the connect message.
                showTimeoutStep();
                if (!GhostBaseActivity.copterClient.isConnected() || !GhostBaseActivity.copterClient.isCopterConnected()) {
                    showTipDialog(ResourceManager.getString(R.string.dialog_Prompt), ResourceManager.getString(R.string.drone_unconnected_can_not_calibrate_the_gimbal), false);
                    tvStatus.setTextColor(ResourceManager.getResources().getColor(R.color.c1));
                    tvStatus.setText(ResourceManager.getString(R.string.please_connect_with_the_drone));
                    tvStatus.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * 校准成功
     * 1.界面上提示校准完成，可通过相机画面检查云台
     * 2.地面站按钮文字改为“返回菜单”
     * 3.点击此按钮，直接finish
     */
    private void showSuccessfulStep() {
        // Cancels a pending reset so it cannot alter the state once calibration has finished.
        if(handler.hasMessages(RESET_BTN)){
            handler.removeMessages(RESET_BTN);
        }
        currentStepNumber = StepNumber.success;
        // The posted render reads nowErrorState when it runs, not when it is posted.
        updateErrorState(ErrorState.noError, true);

        //重置该界面上的各种组件状态
        llSummary.setVisibility(View.GONE);
        llResult.setVisibility(View.VISIBLE);
        ivResultImg.setImageResource(R.mipmap.gimbal_calibration_img_success);
        tvFinalResultText.setText(ResourceManager.getString(R.string.gimbal_calibrate_finished));
        tvGrayResultTip.setText(ResourceManager.getString(R.string.you_can_check_the_gimbal_by_watching_camera_video));
        btnBackToMenu.setText(ResourceManager.getString(R.string.back_to_menu));

        // Both buttons are enabled again; btnBackToMenu now closes the screen through its click
        // listener.
        btnNextStep.setEnabled(true);
        btnBackToMenu.setEnabled(true);
        // Dismisses any global dialog left open from the calibrating step.
        dismissGlobalDialog();
    }

    /**
     * 校准失败
     * 1.状态文字刷成“校准中断-请重新校准”
     * 2.按钮恢复击活状态
     * 3.地面站按钮改为“重新校准”
     * 4.点击此按钮，重新触发校准，界面跳到校准页面
     */
    private void showTimeoutStep(){
        if(handler.hasMessages(RESET_BTN)){
            handler.removeMessages(RESET_BTN);
        }

        currentStepNumber = StepNumber.timeout;
        // nowErrorState becomes noError at once, and both this render and those posted by the
        // checks below read the state when they run. If a check records an error, each render
        // shows that error rather than noError.
        updateErrorState(ErrorState.noError, true);
        //重置该界面上的各种组件状态
        llSummary.setVisibility(View.GONE);
        llResult.setVisibility(View.VISIBLE);
        ivResultImg.setImageResource(R.mipmap.gimbal_calibration_img_overtime);
        tvFinalResultText.setText(ResourceManager.getString(R.string.calibrate_timeout_please_retry));
        tvGrayResultTip.setText(ResourceManager.getString(R.string.please_dont_move_the_drone_when_calibrating));
        btnBackToMenu.setText(ResourceManager.getString(R.string.recalibrate));
        tvStatus.setVisibility(View.GONE);
        btnNextStep.setEnabled(true);
        btnBackToMenu.setEnabled(true);
        dismissGlobalDialog();
        //重新进行环境合法性的检测
        String gimbalVersion = copterClient.getGimbalVersion();
        if(!GhostBaseActivity.copterClient.isCopterConnected()){
            updateErrorState(ErrorState.droneDisconnected, true);
        }else if(StringUtil.isBlank(gimbalVersion)){
            updateErrorState(ErrorState.gimbalUndetected, true);
        }else if (VersionUpdateActivity.checkGimbalVersionWhetherNotSupportGimbalAdjustFunction(gimbalVersion)) {
            updateErrorState(ErrorState.gimbalFirmwareVersionTooLow, true);
        }

    }

    /**
     * Error look for the result page: red status text shown, and the retry button disabled and
     * greyed.
     */
    private void setResultPageBtnInGoWrongStyle(){
        tvResultStatus.setTextColor(ResourceManager.getResources().getColor(R.color.c1));
        tvResultStatus.setVisibility(View.VISIBLE);
        btnBackToMenu.setEnabled(false);
        btnBackToMenu.setTextColor(ResourceManager.getResources().getColor(R.color.c5));
    }

    /**
     * Error look for the step page: red status text shown, and btnNextStep disabled and greyed.
     */
    private void setCalibratingPageBtnInGoWrongStyle(){
            tvStatus.setTextColor(ResourceManager.getResources().getColor(R.color.c1));
            tvStatus.setVisibility(View.VISIBLE);
            btnNextStep.setEnabled(false);
            btnNextStep.setTextColor(ResourceManager.getResources().getColor(R.color.c5));
    }

    /**
     * These two methods undo the error looks: the status text is hidden, and the button is enabled
     * in its normal colour.
     */
    private void setResultPageBtnInNormalStyle(){
        tvResultStatus.setTextColor(ResourceManager.getResources().getColor(R.color.c4));
        tvResultStatus.setVisibility(View.GONE);
        btnBackToMenu.setEnabled(true);
        btnBackToMenu.setTextColor(ResourceManager.getResources().getColor(R.color.c9));
    }

    private void setCalibratingPageBtnInNormalStyle(){
        tvStatus.setTextColor(ResourceManager.getResources().getColor(R.color.c4));
        tvStatus.setVisibility(View.GONE);
        btnNextStep.setEnabled(true);
        btnNextStep.setTextColor(ResourceManager.getResources().getColor(R.color.c9));
    }

    private void updateErrorState(ErrorState newErrorState, boolean isNeedHanderRunOnUIThread) {
        Log.d(TAG, "updateErrorState: newErrorState.ordinal()  = "+newErrorState.ordinal()+" , nowErrorState.ordinal() = "+nowErrorState.ordinal());
        // Ranking by enum ordinal: noError always replaces the current state, and any other state
        // only replaces a lower-ranked one. Example: with droneDisconnected (4) current,
        // droneNotHorizontalPlaced (2) is ignored and droneDisconnected is rendered again, while
        // gimbalUndetected (6) would replace it.
        if(newErrorState == ErrorState.noError
                || newErrorState.ordinal() > nowErrorState.ordinal()) {
            nowErrorState = newErrorState;
        }
        // Callers off the UI thread pass true so the render is posted. The posted runnable reads
        // the state when it runs, so several quick updates all show the latest one.
        if(isNeedHanderRunOnUIThread){
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    setStatusBar(getNowErrorState());
                }
            });
        }else {
            setStatusBar(getNowErrorState());
        }
    }

    private ErrorState getNowErrorState() {
        return nowErrorState;
    }

    /**
     * 根据当前错误状态刷新状态栏和按钮样式
     */
    private void setStatusBar(ErrorState nowErrorState){
        // Picks the controls to update from currentStepNumber, not from the state alone.
        switch (nowErrorState) {
            case noError:
                //将状态栏置成OK的状态
                if (currentStepNumber != StepNumber.timeout) {
                    setCalibratingPageBtnInNormalStyle();
                } else if ( currentStepNumber != StepNumber.calibrating ){
                    setResultPageBtnInNormalStyle();
                }
                break;
            // Persistent errors (no gimbal, old firmware, disconnected) write to the step page
            // only in step2 and to the result page in any other step. They schedule no reset and
            // stay until an update to noError.
            case gimbalUndetected:
                if(currentStepNumber == StepNumber.step2){
                    tvStatus.setText(ResourceManager.getString(R.string.did_not_detect_camera_gimbal));
                    setCalibratingPageBtnInGoWrongStyle();
                }else{
                    tvResultStatus.setText(ResourceManager.getString(R.string.did_not_detect_camera_gimbal));
                    setResultPageBtnInGoWrongStyle();
                }
                break;
            case gimbalFirmwareVersionTooLow:
                if(currentStepNumber == StepNumber.step2){
                    tvStatus.setText(ResourceManager.getString(R.string.too_low_gimbal_version));
                    setCalibratingPageBtnInGoWrongStyle();
                }else{
                    tvResultStatus.setText(ResourceManager.getString(R.string.too_low_gimbal_version));
                    setResultPageBtnInGoWrongStyle();
                }
                break;
            // Transient errors are shown only in step2 or timeout and schedule a RESET_BTN 1.5 s
            // later; in other steps they are recorded but not displayed.
            case droneNotHorizontalPlaced:
                if(currentStepNumber == StepNumber.step2){
                    tvStatus.setText(ResourceManager.getString(R.string.drone_not_stable));
                    setCalibratingPageBtnInGoWrongStyle();
                    resetBtnState();
                }else if(currentStepNumber == StepNumber.timeout) {
                    tvResultStatus.setText(ResourceManager.getString(R.string.drone_not_stable));
                    setResultPageBtnInGoWrongStyle();
                    resetBtnState();
                }
                break;
            case droneNotStable:
                if(currentStepNumber == StepNumber.step2){
                    tvStatus.setText(ResourceManager.getString(R.string.vibration_detected));
                    setCalibratingPageBtnInGoWrongStyle();
                    resetBtnState();
                }else if(currentStepNumber == StepNumber.timeout){
                    tvResultStatus.setText(ResourceManager.getString(R.string.vibration_detected));
                    setResultPageBtnInGoWrongStyle();
                    resetBtnState();
                }
                break;
            case droneOrGimbalIsInistalling:
                if(currentStepNumber == StepNumber.step2){
                    tvStatus.setText(ResourceManager.getString(R.string.gimbal_is_inistalling));
                    setCalibratingPageBtnInGoWrongStyle();
                    resetBtnState();
                }else if(currentStepNumber == StepNumber.timeout){
                    tvResultStatus.setText(ResourceManager.getString(R.string.gimbal_is_inistalling));
                    setResultPageBtnInGoWrongStyle();
                    resetBtnState();
                }
                break;
            case droneDisconnected:
                if(currentStepNumber == StepNumber.step2){
                    tvStatus.setText(ResourceManager.getString(R.string.please_connect_with_the_drone));
                    setCalibratingPageBtnInGoWrongStyle();
                }else{
                    tvResultStatus.setText(ResourceManager.getString(R.string.please_connect_with_the_drone));
                    setResultPageBtnInGoWrongStyle();
                }

                break;
        }
    }

    //将按钮重置
    private void resetBtnState() {
        // Replaces any pending reset, so repeated errors push the reset back to 1.5 s after the
        // latest one instead of queueing several.
        if(handler.hasMessages(RESET_BTN)){
            handler.removeMessages(RESET_BTN);
        }
        handler.sendEmptyMessageDelayed(RESET_BTN,1500);
    }

    /**
     * Declaration order is the priority used by updateErrorState: later constants outrank earlier
     * ones, from noError (0) up to gimbalUndetected (6). Reordering them changes which error the
     * screen shows.
     */
    private enum ErrorState{
        noError, droneNotStable, droneNotHorizontalPlaced, gimbalFirmwareVersionTooLow ,
        droneDisconnected , droneOrGimbalIsInistalling, gimbalUndetected
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listener so the shared client stops calling into this screen once it is
        // destroyed.
        GhostBaseActivity.copterClient.removeCopterConnectionListener(connectionListener);
        if(handler.hasMessages(RESET_BTN)){
            handler.removeMessages(RESET_BTN);
        }

        if(horizonalCheckTimer != null){
            // Stops the level checks; the timer thread would otherwise keep running after the
            // screen is gone.
            horizonalCheckTimer.cancel();
        }

        // Leaving mid-calibration sends a stop, which is retried once with no callback on failure;
        // the answer is not awaited.
        if(currentStepNumber == StepNumber.calibrating){
            GhostBaseActivity.copterClient.stopGimbalCalibrate(new OnSdkCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure() {
                    GhostBaseActivity.copterClient.stopGimbalCalibrate(null);
                }
            });
            Log.d(TAG, "onDestroy: StopCalibrating!!!");
        }

    }
}
