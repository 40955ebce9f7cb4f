package com.app.ehang.copter.activitys.ghost.base;

import android.hardware.SensorEventListener;
import android.location.GpsStatus;
import android.location.LocationListener;
import com.app.ehang.copter.action.BluetoothAction;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.bean.LatLng;
import com.app.ehang.copter.event.Command;
import com.app.ehang.copter.thread.UploadUserActionThread;
import com.app.ehang.copter.utils.UserActionUtil;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.DataReceiveEvent;
import com.elralio.gcs_amap.comms.ballcam.PhotoQuality;
import com.elralio.gcs_amap.comms.ballcam.PhotoResolution;
import com.elralio.gcs_amap.comms.ballcam.SetISO;
import com.elralio.gcs_amap.comms.ballcam.VideoQuality;
import com.elralio.gcs_amap.comms.ballcam.VideoResolution;

/**
 * Base screen for the ghost activities. It turns copter commands into user-action records, and it
 * holds the shared version code and the shared processing loop.
 */
public class GhostBaseActivity extends BaseActivity implements BluetoothAction, DataReceiveEvent, SensorEventListener, GpsStatus.Listener, LocationListener, CopterClient.OnRequestErrorListener {
    /**
     * This is static, so every instance shares it. A setchannel command only sets this flag and
     * never records a user action.
     */
    private static boolean isSetChannel = false;
    /**
     * -1 matches none of the version checks below. With it, only the commands mapped without a
     * version check produce a record.
     */
    public static int CURRENT_VERSION = -1;
    /**
     * This is static, so all instances and their ProcessingThreads share one flag. Clearing it
     * stops every running loop after its current pass.
     */
    protected static boolean processingFlag = false;

    // Maps a command to the user action of the current version and saves it.
    protected void recordUserAction(Command commandWord) {
        // Stays null for any command or value that has no mapping, and then nothing is saved.
        UploadUserActionThread.UserAction action = null;
        // A null command records nothing and leaves isSetChannel unchanged.
        if (commandWord != null) {
            switch (commandWord) {
                case setchannel:
                    isSetChannel = true;
                    break;
                // land and rtl both map to ATL or AAL, so the two commands cannot be told apart in
                // the record.
                case land:
                    if (isTouchToGoVersion()) {
                        action = UploadUserActionThread.TouchToGoUserAction.ATL;
                    } else if (isAvatarVersion()) {
                        action = UploadUserActionThread.AvatarUserAction.AAL;

                    }
                    break;
                case takeoff:
                    if (isTouchToGoVersion()) {
                        action = UploadUserActionThread.TouchToGoUserAction.ATSTC;
                    } else if (isAvatarVersion()) {
                        action = UploadUserActionThread.AvatarUserAction.AASTC;
                    }
                    break;
                // newTakeoff records the same action as takeoff.
                case newTakeoff:
                    if (isTouchToGoVersion()) {
                        action = UploadUserActionThread.TouchToGoUserAction.ATSTC;
                    } else if (isAvatarVersion()) {
                        action = UploadUserActionThread.AvatarUserAction.AASTC;
                    }
                    break;
                case xj2:
                    // Only values 1 to 3 are mapped here. Any other value records nothing.
                    switch (commandWord.getValue()) {
                        case 1:
                            if (isTouchToGoVersion()) {
                                action = UploadUserActionThread.TouchToGoUserAction.ATS7_3;
                            } else if (isAvatarVersion()) {
                                action = UploadUserActionThread.AvatarUserAction.AAS7_3;
                            }
                            break;
                        case 2:
                            if (isTouchToGoVersion()) {
                                action = UploadUserActionThread.TouchToGoUserAction.ATS7_4;
                            } else if (isAvatarVersion()) {
                                action = UploadUserActionThread.AvatarUserAction.AAS7_4;
                            }
                            break;
                        case 3:
                            if (isTouchToGoVersion()) {
                                action = UploadUserActionThread.TouchToGoUserAction.ATS7_5;
                            } else if (isAvatarVersion()) {
                                action = UploadUserActionThread.AvatarUserAction.AAS7_5;
                            }
                            break;
                    }
                    break;
                case xj1:
                    // Only values 1 and 2 are mapped. Any other value records nothing.
                    switch (commandWord.getValue()) {
                        case 1:
                            if (isTouchToGoVersion()) {
                                action = UploadUserActionThread.TouchToGoUserAction.ATS8_3;
                            } else if (isAvatarVersion()) {
                                action = UploadUserActionThread.AvatarUserAction.AAS8_3;
                            }
                            break;
                        case 2:
                            if (isTouchToGoVersion()) {
                                action = UploadUserActionThread.TouchToGoUserAction.ATS8_4;
                            } else if (isAvatarVersion()) {
                                action = UploadUserActionThread.AvatarUserAction.AAS8_4;
                            }
                            break;
                    }
                    break;
                case sp4:
                    // Only values 1 and 2 are mapped. Any other value records nothing.
                    switch (commandWord.getValue()) {
                        case 1:
                            if (isTouchToGoVersion()) {
                                action = UploadUserActionThread.TouchToGoUserAction.ATS6_3;
                            } else if (isAvatarVersion()) {
                                action = UploadUserActionThread.AvatarUserAction.AAS6_3;
                            }
                            break;
                        case 2:
                            if (isTouchToGoVersion()) {
                                action = UploadUserActionThread.TouchToGoUserAction.ATS6_4;
                            } else if (isAvatarVersion()) {
                                action = UploadUserActionThread.AvatarUserAction.AAS6_4;
                            }
                            break;
                    }
                    break;
                case zp1:
                    // The value must be 1 or more, because the check only bounds it from above.
                    // values()[value - 1] turns 1 into the first constant, so a value of 0 gives
                    // index -1 and an uncaught ArrayIndexOutOfBoundsException.
                    if (commandWord.getValue() <= 3) {
                        PhotoResolution photoResolution = new PhotoResolution(PhotoResolution.Value.values()[commandWord.getValue() - 1]);
                        // Up to three values pass the check, but only R12M and R8M are mapped. Any
                        // other constant leaves action null.
                        switch (photoResolution.getValue()) {
                            case R12M:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS1_3;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS1_3;
                                }
                                break;
                            case R8M:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS1_4;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS1_4;
                                }
                                break;
                        }
                    }
                    break;
                case zp2:
                    // The value is 1-based, as in zp1, and must be 1 to 4. Constants other than
                    // high, middle and low record nothing.
                    if (commandWord.getValue() <= 4) {
                        PhotoQuality photoQuality = new PhotoQuality(PhotoQuality.Value.values()[commandWord.getValue() - 1]);
                        switch (photoQuality.getValue()) {
                            case high:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS2_3;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS2_3;
                                }
                                break;
                            case middle:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS2_4;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS2_4;
                                }
                                break;
                            case low:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS2_5;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS2_5;
                                }
                                break;
                        }
                    }
                    break;
                case zp3:
                    // The value is 1-based and must be 1 to 6. Only the five ISO constants below
                    // are mapped; any other constant records nothing.
                    if (commandWord.getValue() <= 6) {
                        SetISO setISO = new SetISO(SetISO.Value.values()[commandWord.getValue() - 1]);
                        switch (setISO.getValue()) {
                            case ISO_AUTO:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS3_3;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS3_3;
                                }
                                break;
                            case ISO_100:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS3_4;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS3_4;
                                }
                                break;
                            case ISO_400:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS3_5;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS3_5;
                                }
                                break;
                            case ISO_800:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS3_6;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS3_6;
                                }
                                break;
                            case ISO_1600:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS3_7;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS3_7;
                                }
                                break;
                        }
                    }
                    break;
                case sp1:
                    // The value is 1-based and must be 1 to 8. Each of the eight constants below
                    // has its own action.
                    if (commandWord.getValue() <= 8) {
                        VideoResolution videoResolution = new VideoResolution(VideoResolution.Value.values()[commandWord.getValue() - 1]);
                        switch (videoResolution.getValue()) {
                            case Q4K2KP24:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS4_3;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS4_3;
                                }
                                break;
                            case Q4K2KP30:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS4_4;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS4_4;
                                }
                                break;
                            case Q1520P24:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS4_5;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS4_5;
                                }
                                break;
                            case Q1520P30:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS4_6;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS4_6;
                                }
                                break;
                            case Q1080P25:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS4_7;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS4_7;
                                }
                                break;
                            case Q1080P30:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS4_8;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS4_8;
                                }
                                break;
                            case Q1080P60:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS4_9;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS4_9;
                                }
                                break;
                            case Q1080P120:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS4_10;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS4_10;
                                }
                                break;
                        }
                    }
                    break;
                case sp3:
                    // The value is 1-based and must be 1 to 3.
                    if (commandWord.getValue() <= 3) {
                        VideoQuality videoQuality = new VideoQuality(VideoQuality.Value.values()[commandWord.getValue() - 1]);
                        switch (videoQuality.getValue()) {
                            case high:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS5_3;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS5_3;
                                }
                                break;
                            case middle:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS5_4;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS5_4;
                                }
                                break;
                            case low:
                                if (isTouchToGoVersion()) {
                                    action = UploadUserActionThread.TouchToGoUserAction.ATS5_5;
                                } else if (isAvatarVersion()) {
                                    action = UploadUserActionThread.AvatarUserAction.AAS5_5;
                                }
                                break;
                        }
                    }
                    break;
                case xj3:
                    // Only 2 maps to ATS9_3. Every other value, including 0 or negative ones, maps
                    // to ATS9_4.
                    if (commandWord.getValue() == 2) {
                        if (isTouchToGoVersion()) {
                            action = UploadUserActionThread.TouchToGoUserAction.ATS9_3;
                        } else if (isAvatarVersion()) {
                            action = UploadUserActionThread.AvatarUserAction.AAS9_3;
                        }
                    } else {
                        if (isTouchToGoVersion()) {
                            action = UploadUserActionThread.TouchToGoUserAction.ATS9_4;
                        } else if (isAvatarVersion()) {
                            action = UploadUserActionThread.AvatarUserAction.AAS9_4;
                        }
                    }
                    break;
                case flyto:
                    if (isTouchToGoVersion()) {
                        action = UploadUserActionThread.TouchToGoUserAction.ATGO;
                    } else if (isAvatarVersion()) {
                        // The Avatar branch records AvatarUserAction.ATGO, a constant with the
                        // same name as the TouchToGo one.
                        action = UploadUserActionThread.AvatarUserAction.ATGO;
                    }
                    break;
                case startVideo:
                    if (isTouchToGoVersion()) {
                        action = UploadUserActionThread.TouchToGoUserAction.ATVS;
                    } else if (isAvatarVersion()) {
                        action = UploadUserActionThread.AvatarUserAction.AAVS;
                    }
                    break;
                case stopVideo:
                    if (isTouchToGoVersion()) {
                        action = UploadUserActionThread.TouchToGoUserAction.ATVE;

                    } else if (isAvatarVersion()) {
                        action = UploadUserActionThread.AvatarUserAction.AAVE;
                    }
                    break;
                case takePhoto:
                    if (isTouchToGoVersion()) {
                        action = UploadUserActionThread.TouchToGoUserAction.ATP;
                    } else if (isAvatarVersion()) {
                        action = UploadUserActionThread.AvatarUserAction.AAP;
                    }
                    break;
                // This case and the ones for landPushEnd, exitVrMode and the goggles lock commands
                // record an Avatar action whatever CURRENT_VERSION is, even when it is -1.
                case avatarmodechange5:
                    action = UploadUserActionThread.AvatarUserAction.AAGPS;
                    break;
                case avatarmodechange2:
                    action = UploadUserActionThread.AvatarUserAction.AAM;
                    break;
                case exitCameraSettingDiv:
                    if (isTouchToGoVersion()) {
                        action = UploadUserActionThread.TouchToGoUserAction.ATS10;
                    } else if (isAvatarVersion()) {
                        action = UploadUserActionThread.AvatarUserAction.AAS10;
                    }
                    break;
                case wantInSetting:
                    if (isTouchToGoVersion()) {
                        action = UploadUserActionThread.TouchToGoUserAction.ATS;
                    } else if (isAvatarVersion()) {
                        action = UploadUserActionThread.AvatarUserAction.AAS;
                    }
                    break;
                case rtl:
                    if (isTouchToGoVersion()) {
                        action = UploadUserActionThread.TouchToGoUserAction.ATL;
                    } else if (isAvatarVersion()) {
                        action = UploadUserActionThread.AvatarUserAction.AAL;
                    }
                    break;
                case landPushEnd:
                    action = UploadUserActionThread.AvatarUserAction.AAHDC;
                    break;
                case exitVrMode:
                    action = UploadUserActionThread.AvatarUserAction.AAVR5;
                    break;
                case LockGogglesControl:
                    action = UploadUserActionThread.AvatarUserAction.AAVR3;
                    break;
                case UnlockGogglesControl:
                    action = UploadUserActionThread.AvatarUserAction.AAVR2;
                    break;
                case loiter:
                    if (isTouchToGoVersion()) {
                        action = UploadUserActionThread.TouchToGoUserAction.ATH;
                    } else if (isAvatarVersion()) {
                        action = UploadUserActionThread.AvatarUserAction.AAH;
                    }
                    break;
                case follow:
                    if (isTouchToGoVersion()) {
                        action = UploadUserActionThread.TouchToGoUserAction.ATF;
                    } else if (isAvatarVersion()) {
                        action = UploadUserActionThread.AvatarUserAction.AAF;
                    }
                    break;
                case back:
                    if (isTouchToGoVersion()) {
                        action = UploadUserActionThread.TouchToGoUserAction.ATB2;
                    } else if (isAvatarVersion()) {
                        action = UploadUserActionThread.AvatarUserAction.AAB2;
                    }
                    break;
            }
            // Only a mapped action is saved, and it is saved once per call.
            if (action != null) {
                UserActionUtil.getInstance().saveUserAction(action);

            }
        }
    }

    /**
     * Version codes that are checked: 0 TouchToGo, 1 Avatar, 4 WayPoint, 5 EShoot, 6 VRMode. Any
     * other value matches none of them.
     */
    protected boolean isTouchToGoVersion() {
        return CURRENT_VERSION == 0;
    }

    protected boolean isAvatarVersion() {
        return CURRENT_VERSION == 1;
    }

    protected boolean isVRModeVersion() {
        return CURRENT_VERSION == 6;
    }

    protected boolean isWayPointVersion() {
        return CURRENT_VERSION == 4;
    }

    protected boolean isEShootVersion() {
        return CURRENT_VERSION == 5;
    }


    /**
     * Each constant is a single shared object with mutable fields. A setter changes that constant
     * for every holder, and the value stays until it is set again. The setters return the constant
     * itself, so calls can be chained.
     */
    public static enum SmartAerialMode {
        GS_mode, QJ_mode, CZ_mode, XZ_mode, XZN_mode, SPL_mode, SPR_mode, LY_mode, HR_mode, set_Yaw,counting_down;
        private float value;
        private LatLng latLng;
        private LatLng hrCopterLocation, hrCenterLocation;

        public LatLng getLatLng() {
            return latLng;
        }

        public SmartAerialMode setLatLng(LatLng latLng) {
            this.latLng = latLng;
            return this;
        }

        public float getValue() {
            return value;
        }

        public SmartAerialMode setValue(float value) {
            this.value = value;
            return this;
        }

        public LatLng getHrCopterLocation() {
            return hrCopterLocation;
        }

        public SmartAerialMode setHrCopterLocation(LatLng hrCopterLocation) {
            this.hrCopterLocation = hrCopterLocation;
            return this;
        }

        public LatLng getHrCenterLocation() {
            return hrCenterLocation;
        }

        public SmartAerialMode setHrCenterLocation(LatLng hrCenterLocation) {
            this.hrCenterLocation = hrCenterLocation;
            return this;
        }
    }

    public static enum OperateType {
        unlock, takeoff, newTakeoff, unLockandTakeoff, other
    }


    public static enum PushBtnType {
        /**
         * Values are the strings "0" or "1". Several constants share the same starting value, for
         * example bms_error and battery_low are both "1".
         */
        bms_normal("0"), bms_error("1"), battery_low("1"), battery_normal("0"),rtl_vertical("1"),rtl_vertical_done("0"),set_rtl_pause("1"),set_rtl_pause_done("0");
        private String value;

        PushBtnType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * This changes the shared enum constant, so later getValue() calls anywhere in the process
         * see the new string.
         */
        public PushBtnType setValue(String value) {
            this.value = value;
            return this;
        }
    }

    // Calls processing() every 70 ms while processingFlag is set
    protected class ProcessingThread extends Thread {
        /**
         * The flag is checked only before each pass. A running processing() call always finishes
         * after the flag is cleared.
         */
        @Override
        public void run() {
            while (processingFlag) {
                // Throwable is caught, so any error is logged and the loop keeps going while the
                // flag is set.
                try {
                    processing();
                    // The gap is 70 ms plus the time processing() takes, so there are at most
                    // about 14 calls per second. If processing() throws, this sleep is skipped and
                    // the next call runs at once.
                    Thread.sleep(70);
                } catch (Throwable e) {
                    BaseActivity.logger.writeLog(e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * The index runs from 1 to 22 in declaration order, so it equals ordinal() + 1. Adding or
     * reordering constants requires keeping the indexes in step. desc is the display text.
     */
    public static enum ElralioMode {
        Initial("初始模式", 1), TakingOff("正在起飞", 2), Hover("飞机悬停", 3), Avatar("阿凡达模式", 4), Guide("指点模式", 5), RTL("返航模式", 6), RTL_END("返航结束", 7), Land("正在降落", 8), RTL_LowBattery("低电返航", 9), Land_LowBattery("低电降落", 10), Follow("降落模式", 11), Surround("环绕模式", 12), PullFat("拉远模式", 13), Panorama("全景环拍", 14), RotatePull1("旋转拉升1", 15), RotatePull2("旋转拉升2", 16), VerticalPull("垂直拉升", 17), HorizontalPull("水平侧拉", 18),RTL_Force("强制返航中",19),RTL_ForceEnd("强制返航结束",20),RTL_EndLowBattery("低电量返航结束",21),RTL_NormalVertical("正常垂直返航",22);
        private int index;
        public String desc;

        ElralioMode(String desc, int index) {
            this.desc = desc;
            this.index = index;
        }

        /**
         * Returns the index as a decimal string, for example Hover gives "3" and
         * RTL_NormalVertical gives "22".
         */
        public String getIndex() {
            return index + "";
        }
    }
}
