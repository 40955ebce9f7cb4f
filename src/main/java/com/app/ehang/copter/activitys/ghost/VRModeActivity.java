/*
 * Shows the VR-mode web page for a copter on top of the avatar screen, choosing which status view
 * to display from the flight mode in each heartbeat. While the copter is armed, LOITER, RTL and
 * LAND map to hover, return or landing views. Low-battery and BMS-error checks pick special
 * variants of those views. Two one-shot flags limit the return-finished announcement and the
 * landing shake to once per RTL or LAND period; each flag is reset when the mode leaves that
 * state. Commands the superclass does not handle fall back to a local tfExit case.
 */
package com.app.ehang.copter.activitys.ghost;

import android.os.Bundle;

import com.app.ehang.copter.R;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.event.Command;
import com.app.ehang.copter.thread.AvatarThread;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.VoiceUtil;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.FlightMode;
import com.lidroid.xutils.ViewUtils;

public class VRModeActivity extends AvatarActivity {
    private boolean isShakeLand = false;
    private boolean isSayRtlFinish = false;
    boolean isSay = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sStartUrl = "file:///android_asset/html/html/eshoot/vrmode.html";
        ViewUtils.inject(this);
        initWebView();
        copterSetting = copterUtil.getCopterSetting();
        if (copterSetting == null) copterSetting = CopterSetting.getDefault();

        isShakeLand = false;
        cleanMode();
        initAerialMode();

    }

    @Override
    public void heartbeat(FlightMode newMode, boolean isCopterArmed) {
        super.heartbeat(newMode, isCopterArmed);
        // Resetting here lets the shake fire again the next time the copter enters LAND.
        if (newMode != FlightMode.LAND)
            isShakeLand = false;
        if(newMode != FlightMode.RTL)
            isSayRtlFinish = false;
        if (CopterClient.isArmed()) {
            switch (newMode) {
                case LOITER:
                    if(AvatarThread.isUrgentLoiter){
                        elralioShowMode(ElralioMode.Hover);
                    } else {
                        elralioShowMode(ElralioMode.Avatar);
                    }
                    break;
                case RTL:
                    // The view starts as plain RTL and is replaced by a low-battery, forced or
                    // vertical-landing variant. A BMS error gives RTL_LowBattery if the BMS
                    // battery is low, otherwise RTL_Force; any other low-battery signal gives
                    // RTL_LowBattery.
                    ElralioMode currentMode = ElralioMode.RTL;
                    if(isLowBattery() || copterClient.isLowBatteryRTL() || isLowBattery || hasBmsError()){
                        if(hasBmsError()) {
                            if (isBMSLowBattery()) {
                                currentMode = ElralioMode.RTL_LowBattery;
                            } else {
                                currentMode = ElralioMode.RTL_Force;
                            }
                        }else{
                            currentMode = ElralioMode.RTL_LowBattery;
                        }
                    }else {
                        if (copterClient.isLandingOnRtlMode()) {
                            currentMode = ElralioMode.RTL_NormalVertical;
                        }
                    }
                    // Once the return is finished, the end view overrides the choice above, with
                    // the same battery checks picking its variant.
                    if (copterClient.isRtlFinish()) {
                        currentMode = ElralioMode.RTL_END;
                        if (isLowBattery() || copterClient.isLowBatteryRTL() || isLowBattery || hasBmsError()) {
                            if (hasBmsError()) {
                                if (isBMSLowBattery()) {
                                    currentMode = ElralioMode.RTL_EndLowBattery;
                                } else {
                                    currentMode = ElralioMode.RTL_ForceEnd;
                                }
                            } else {
                                currentMode = ElralioMode.RTL_EndLowBattery;
                            }
                        }

                        // Speaks the return-finished message only once per RTL period, since
                        // heartbeat keeps arriving while the mode stays RTL.
                        if (!isSayRtlFinish) {
                            isSayRtlFinish = true;
                            VoiceUtil.getInstance().speak(ResourceManager.getString(R.string.returned_text));
                        }
                    }
                    elralioShowMode(currentMode);
                    break;
                case LAND:
                    if (isLowBattery() || copterClient.isLowBatteryRTL() || isLowBattery || hasBmsError()) {
                        elralioShowMode(ElralioMode.Land_LowBattery);
                        // The shake runs once per landing, not on every heartbeat.
                        if (!isShakeLand) {
                            isShakeLand = true;
                            VRmodeShake();
                        }
                    } else {
                        elralioShowMode(ElralioMode.Land);
                    }
                    break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void setCurrentVersion() {
        // Sets the version directly instead of calling the superclass implementation.
        CURRENT_VERSION = 6;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected boolean HandleCommand(Command command) {
        boolean canHandle = super.HandleCommand(command);
        // tfExit is checked only when the superclass reports it did not handle the command. The
        // method reports true whatever happened.
        if(!canHandle) {
            if (command != null) {
                switch (command) {
                    case tfExit:
                        hideNoTfCard();
                        break;
                }
            }
        }
        return true;
    }

    @Override
    protected boolean setPausedStatus(boolean value){
        return true;
    }

    @Override
    public void setLoiter(){
        super.setLoiter();
        // The hover view is shown after the superclass has switched the copter to loiter.
        elralioShowMode(ElralioMode.Hover);
    }

    @Override
    protected void takeoffSuccess(){
        // The take-off view is shown before the superclass handles the successful take-off.
        elralioShowMode(ElralioMode.TakingOff);
        super.takeoffSuccess();
    }

}
