/*
 * Drives the easy-shoot flight screen: it loads a bundled HTML page into the inherited web view
 * and turns commands from that page into flight actions. HandleCommand lets the parent class try
 * each command first and only handles it here when the parent declines. The heartbeat override
 * runs while the copter is armed and picks the display mode from the reported flight mode, the
 * current aerial mode and battery or BMS state. The fields currentAerialMode, LY_UnPaused and
 * AvatarThread.isUrgentLoiter are set by the command handlers and read back by heartbeat to choose
 * between Avatar and Hover.
 */
package com.app.ehang.copter.activitys.ghost;

import android.os.Bundle;

import com.app.ehang.copter.R;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.event.Command;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.AvatarThread;
import com.app.ehang.copter.utils.CameraUtil;
import com.app.ehang.copter.utils.NetUtils;
import com.app.ehang.copter.utils.ResourceManager;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.FlightMode;
import com.lidroid.xutils.ViewUtils;

import de.greenrobot.event.EventBus;

public class EasyShootActivity extends AvatarActivity
{
    /**
     * Read by the delayed thread started for backToMain and passed to showEshootChoose; it is
     * reset to true on each backToMain and set to false only after smartStop runs.
     */
    boolean isSay = true;
    /**
     * Set when the orbit picker is opened through clickehangHr, so a later low-battery or forced
     * RTL still posts the quit-orbit message; cleared once that message is posted.
     */
    private boolean isShowOrbitDiv = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned after super.onCreate and before initWebView, so the web view starts on the
        // easy-shoot page.
        sStartUrl="file:///android_asset/html/html/eshoot/eshoot.html";
        ViewUtils.inject(this);
        initWebView();


        copterSetting = copterUtil.getCopterSetting();
        // Falls back to the default settings when the copter util has none stored, so
        // copterSetting is never null after this point.
        if (copterSetting == null)
            copterSetting = CopterSetting.getDefault();
        cleanMode();
        initAerialMode();
    }

    @Override
    public void heartbeat(final FlightMode mode, boolean isChangeMode) {
        super.heartbeat(mode, isChangeMode);
        // Heartbeats from a disarmed copter change nothing; flight modes not listed below also
        // leave the display as it is.
        if(CopterClient.isArmed()){
            switch (mode) {
                case LAND:
                    // The method isLowBattery() and the field isLowBattery are checked separately;
                    // any one of the three low-battery signals selects Land_LowBattery.
                    if(!isLowBattery()&&!copterClient.isLowBatteryRTL()&&!isLowBattery)
                        elralioShowMode(ElralioMode.Land);
                    else
                        elralioShowMode(ElralioMode.Land_LowBattery);
                    break;
                case RTL:
                    // A normal RTL needs no low-battery signal and no BMS error; the landing check
                    // then picks the vertical variant or plain RTL.
                    if (!isLowBattery() && !copterClient.isLowBatteryRTL() && !isLowBattery&&!hasBmsError()) {
                        if (copterClient.isLandingOnRtlMode())
                            elralioShowMode(ElralioMode.RTL_NormalVertical);
                        else
                            elralioShowMode(ElralioMode.RTL);
                    }
                    else {
                        // Because && binds tighter than ||, this reads (mode non-null and HR_mode
                        // or set_Yaw) or isShowOrbitDiv, so an open orbit picker alone is enough
                        // to post the quit message.
                        if(currentAerialMode!=null&&(currentAerialMode==SmartAerialMode.HR_mode||currentAerialMode==SmartAerialMode.set_Yaw)||isShowOrbitDiv)
                        {
                            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("elralioQuitOrbiting","",true)));
                            isShowOrbitDiv=false;
                        }
                        ElralioMode elralioMode;
                       // With a BMS error, a BMS low battery shows RTL_LowBattery and any other
                       // BMS fault shows RTL_Force; without a BMS error, this branch means a
                       // low-battery return.
                       if(hasBmsError())
                       {
                           if(isBMSLowBattery())
                           {
                               elralioMode=ElralioMode.RTL_LowBattery;
                           }
                           else
                           {
                               elralioMode=ElralioMode.RTL_Force;
                           }
                       }
                       else
                       {
                           elralioMode=ElralioMode.RTL_LowBattery;
                       }
                        elralioShowMode(elralioMode);
                    }
                    break;
                case LOITER:
                    // In LOITER, a running smart shot keeps its own display mode; aerial modes not
                    // listed here leave the display as it is.
                    if (currentAerialMode != null) {
                        switch (currentAerialMode) {
                            case CZ_mode:
                                elralioShowMode(ElralioMode.VerticalPull);
                                break;
                            case XZ_mode:
                                elralioShowMode(ElralioMode.RotatePull1);
                                break;
                            case SPL_mode:
                            case SPR_mode:
                                elralioShowMode(ElralioMode.HorizontalPull);
                                break;
                            case LY_mode:
                                elralioShowMode(ElralioMode.PullFat);
                                break;
                            case set_Yaw:
                                // An urgent loiter or an active pull-away shows Hover, otherwise
                                // Avatar; the null-mode branch below uses the same rule.
                                if(!AvatarThread.isUrgentLoiter&&!LY_UnPaused)
                                    elralioShowMode(ElralioMode.Avatar);
                                else
                                   {
                                       elralioShowMode(ElralioMode.Hover);
                                   }
                                break;
                        }

                    } else {
                        if(!AvatarThread.isUrgentLoiter&&!LY_UnPaused)
                            elralioShowMode(ElralioMode.Avatar);
                        else
                        {
                            elralioShowMode(ElralioMode.Hover);
                        }
                    }
                    break;
                case CIRCLE:
                    elralioShowMode(ElralioMode.Surround);
                    break;
                case GUIDED:
                    // GUIDED updates the display only while follow-me is active.
                    if(bFollowMe)
                        elralioShowMode(ElralioMode.Follow);
                    break;
            }
        }
    }
    @Override
    protected void onPause() {
        // Leaving the screen mid-orbit posts the quit message, shows the orbit picker and clears
        // the aerial mode before the parent pauses.
        if(currentAerialMode==SmartAerialMode.set_Yaw)
        {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("elralioQuitOrbiting","",true)));
            showOrbitDiv();
            currentAerialMode=null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void setCurrentVersion(){
        // The only shown assignment of CURRENT_VERSION; this screen always reports 5.
        CURRENT_VERSION = 5;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }
    @Override
    protected boolean HandleCommand(Command command) {
        boolean flag=super.HandleCommand(command);
        // Commands the parent handles are not handled again here, and the method returns true even
        // when no case matches.
        if(!flag && command!=null)
                switch (command){
                    case backToMain:
                        isSay=true;
                        if(currentAerialMode!=null)
                        {
                            // An orbit in progress is only quit through the UI, while any other
                            // smart shot is stopped and the chooser is then shown with false.
                            if(currentAerialMode==SmartAerialMode.set_Yaw)
                            {
                                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("elralioQuitOrbiting","",true)));
                                currentAerialMode=null;
                            }
                            else
                            {
                                smartStop(true,"backToMain");
                                isSay=false;
                            }
                        }
                        // Waits 200 ms off the UI thread before showing the chooser; isSay is read
                        // only after the sleep, and an interrupt is printed and the chooser is
                        // still shown.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    Thread.sleep(200);
                                }catch (InterruptedException e){
                                    e.printStackTrace();
                                }
                                showEshootChoose(isSay);
                            }
                        }).start();

                        break;
                    case clickehangCz:
                        showActionDiv(ElralioMode.VerticalPull,true);
                        break;
                    case clickehangXz:
                        showActionDiv(ElralioMode.RotatePull1,true);
                        break;
                    case clickehangSp:
                        showActionDiv(ElralioMode.HorizontalPull,true);
                        break;
                    case clickehangGs:
                        showActionDiv(ElralioMode.Follow,true);
                        break;
                    case clickehangHr:
                        // Orbit needs an internet connection and a phone that is not on the
                        // camera's Wi-Fi; otherwise only a message is shown.
                        if(NetUtils.isConnectNet()&&!CameraUtil.isCameraWifi().isCameraWifi)
                        {
                            logger.writeLog("showOrbitDiv AVATAR_LOITER");
                            // AVATAR_LOITER with true goes out when the picker opens, and with
                            // false once a centre is chosen in the orbitCenter case.
                            EventBus.getDefault().post(new MessageEvent(EventType.AVATAR_LOITER,true));
                            isShowOrbitDiv=true;
                             showOrbitDiv();
                        }
                        else
                            showCopterMessage(ResourceManager.getString(R.string.internet_connectionisrequired_fly_page_text));
                        break;
                    case clickehangLy:
                        // Pull-away starts with the front camera setting "2" and clears any urgent
                        // loiter; nothing happens while the copter is disconnected.
                        if(copterClient.isCopterConnected()){
                            showActionDiv(ElralioMode.PullFat,true);
                            isFrontFly=true;
                            setLyCamera("2");
                            LY_UnPaused=true;
                            elralioShowMode(ElralioMode.Hover);
                            AvatarThread.isUrgentLoiter=false;
                        }
                        break;
                    case startOrbitCenter:
                        setOrbitCenter(command.getPoint());
                        break;
                    case stopOrbit:
                        logger.writeLog("stopOrbit====");
                        smartStop(true,"stopOrbit");
                        break;
                    case orbitCenter:
                        setHrYaw(command.getPoint());
                        logger.writeLog("orbitCenter AVATAR_LOITER");
                        EventBus.getDefault().post(new MessageEvent(EventType.AVATAR_LOITER,false));
                        break;
                    case startGs:
                        follow();
                        break;
                    case startLy:
                        elralioLYStart();
                        break;
                    case startCz:
                        elralioCzStart();
                        break;
                    case startXz:
                        elralioXzStart();
                        break;
                    case startHr:
                        setOrbitCenter(command.getPoint());
                        break;
                    case startTrackLeft:
                        elralioSpLStart();
                        break;
                    case startTrackRight:
                        elralioSpRStart();
                        break;
                    case stopAction:
                        smartStop(true,"stopAction");
                        break;
                    case frontLy:
                        // Switching the pull-away direction is ignored when no display mode is set
                        // or the mode is already PullFat; frontLy sends "2" and selfLy sends "1".
                        if(currentElralioMode!=null&&currentElralioMode!=ElralioMode.PullFat)
                        {
                            logger.writeLog("frontLy");
                            isFrontFly=true;
                            LY_UnPaused=true;
                            AvatarThread.isUrgentLoiter=false;
                            setLyCamera("2");
                        }
                        break;
                    case selfLy:
                        if(currentElralioMode!=null&&currentElralioMode!=ElralioMode.PullFat)
                        {
                            logger.writeLog("selfLy");
                            isFrontFly=false;
                            LY_UnPaused=true;
                            AvatarThread.isUrgentLoiter=false;
                            setLyCamera("1");
                        }
                        break;
                    case cancelHoverToAdjust:
                        // Sends "0" here, where takeoffFinish sends "1".
                        showCancelHover("0");
                        break;
                    case tfExit:
                        hideNoTfCard();
                        break;
                }
        return true;
    }

    @Override
    protected void  takeoffFinish(){
        // Passes false to the chooser before the parent finishes take-off, then shows Hover and
        // sends "1" to showCancelHover.
        showEshootChoose(false);
        super.takeoffFinish();
        elralioShowMode(ElralioMode.Hover);
        showCancelHover("1");
    }
    @Override
    protected void startFollow(){
        super.startFollow();
        // The Follow display is shown only if the parent actually entered GS_mode; otherwise the
        // screen returns to Hover and the chooser is shown with true.
        if(currentAerialMode==SmartAerialMode.GS_mode){
            AvatarThread.isUrgentLoiter=false;
            elralioShowMode(ElralioMode.Follow);
        }else{
            elralioShowMode(ElralioMode.Hover);
            showEshootChoose(true);
        }
    }
    @Override
    public void setChannel(Command.Channel channel){
        // Channel input is dropped while isCountingdown is set.
        if(!isCountingdown)
            super.setChannel(channel);
    }
    @Override
    protected void elralioLYStart(){
        super.elralioLYStart();
    }
    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    public void follow(){
        if(copterClient.isCopterConnected()){
            super.follow();
            // Recording starts only if follow-me became active and the camera reports standby, so
            // it is not restarted while already recording.
            if(bFollowMe && copterClient.getCameraStatus() == CopterClient.CameraStatus.standby){
                startVideo();
            }
        }
    }
    @Override
    protected void setGimbalheading(){
        super.setGimbalheading();
        // The chooser gets false only while armed, but the map is hidden in every case.
        if(CopterClient.isArmed())
            showEshootChoose(false);
        hideMap();
    }
    @Override
    public void Land(){
        // When Land is called during take-off, the page is told to show the chooser before the
        // parent handles the landing.
        if(copterClient.isTakingOff)
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showEshootChoose","",true)));
        super.Land();
        // Marks the easy-shoot sequence as interrupted; RTL and setPaused set the same flag.
        isInterruptEasyShoot =true;
    }
    @Override
    public void RTL(){
        super.RTL();
        isInterruptEasyShoot=true;
    }

    @Override
    protected void setPaused(boolean isPaused,boolean isSay){
        // Pausing is refused while isTakingOffAndAltLimit is true, but resuming always passes this
        // check.
        if(!isPaused||!isTakingOffAndAltLimit()){
            // Pausing while already hovering in LOITER passes isSay as false.
            if(CopterClient.mode==FlightMode.LOITER&&currentElralioMode==ElralioMode.Hover&&isPaused)
                isSay=false;
            // Outside LOITER the parent is always asked to pause, even when isPaused is false; for
            // example, a resume request in GUIDED still calls super.setPaused(true, isSay).
            if(CopterClient.mode!=FlightMode.LOITER){
                logger.writeLog("紧急悬停2=true");
                super.setPaused(true,isSay);
            }else{
                logger.writeLog("紧急悬停1="+isPaused);
                super.setPaused(isPaused,isSay);
            }
            isInterruptEasyShoot=true;
        }
    }

    @Override
    protected boolean setPausedStatus(boolean status){
        // Always reports true without reading status.
        return true;
    }
    @Override
    public void setLoiter(){
        super.setLoiter();
        elralioShowMode(ElralioMode.Hover);
    }
    @Override
    protected void elralioSpLStart(){
        if(copterClient.isCopterConnected()){
            super.elralioSpLStart();
            // The display switches to HorizontalPull only if the parent accepted the left track
            // and set SPL_mode; the right-hand version checks SPR_mode the same way.
            if(currentAerialMode==SmartAerialMode.SPL_mode){
                AvatarThread.isUrgentLoiter=false;
                elralioShowMode(ElralioMode.HorizontalPull);
            }
        }
    }

    @Override
    protected void elralioSpRStart(){
        if(copterClient.isCopterConnected()){
            super.elralioSpRStart();
            if(currentAerialMode==SmartAerialMode.SPR_mode){
                AvatarThread.isUrgentLoiter=false;
                elralioShowMode(ElralioMode.HorizontalPull);
            }
        }
    }

    @Override
    protected void elralioCancelAvatar(String str){
        super.elralioCancelAvatar(str);
    }

    @Override
    protected void takeoffSuccess(){
        // The TakingOff display is shown before the parent's take-off handling runs.
        elralioShowMode(ElralioMode.TakingOff);
        super.takeoffSuccess();
    }
}
