package com.app.ehang.copter.thread;

import com.app.ehang.copter.bean.UserActionDB;
import com.app.ehang.copter.thread.base.BaseThread;
import com.app.ehang.copter.utils.UserActionUtil;
import com.lidroid.xutils.util.LogUtils;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stores each queued user action in the database (tb_user_action) with its time; App uploads
 * the stored actions later (UserActionUtil.commitUserAction).
 */
public class UploadUserActionThread extends BaseThread {

    public static LinkedBlockingQueue<UserAction> actions = new LinkedBlockingQueue<>();

    /** an action of the user; getName() is the code stored and uploaded */
    public interface UserAction {
        String getName();
    }

    @Override
    public void run() {
        while (flag) {
            try {
                UserAction action = actions.take();
                UserActionUtil.getInstance().saveUserAction(new UserActionDB(action));
            } catch (Exception e) {
                LogUtils.e(e.getMessage());
            }
        }
    }

    /** actions on the home, pairing and connection screens */
    public enum UIUserAction implements UserAction {
        ACB1, ACB3, ACBP1, ACBP2, ACBP3, ACBP4, ACC1, ACC2, ACC3, ACCM1, ACCM2, ACCM3, ACCM4, ACCM5, ACSB, ACUC1;

        @Override
        public String getName() {
            return name();
        }
    }

    /** commands given in the avatar (phone-tilt) flight screen */
    public enum AvatarUserAction implements UserAction {
        AAB2, AAF, AAGPS, AAH, AAHDC, AAL, AAM, AAP, AAS, AAS10,
        AAS1_3, AAS1_4, AAS2_3, AAS2_4, AAS2_5, AAS3_3, AAS3_4, AAS3_5, AAS3_6, AAS3_7,
        AAS4_3, AAS4_4, AAS4_5, AAS4_6, AAS4_7, AAS4_8, AAS4_9, AAS4_10, AAS5_3, AAS5_4, AAS5_5,
        AAS6_3, AAS6_4, AAS7_3, AAS7_4, AAS7_5, AAS8_3, AAS8_4, AAS9_3, AAS9_4,
        AASTC, AAVE, AAVR2, AAVR3, AAVR5, AAVS, ATGO;

        @Override
        public String getName() {
            return name();
        }
    }

    /** commands given in the touch-to-go flight screen */
    public enum TouchToGoUserAction implements UserAction {
        ATB2, ATF, ATGO, ATH, ATL, ATP, ATS, ATS10,
        ATS1_3, ATS1_4, ATS2_3, ATS2_4, ATS2_5, ATS3_3, ATS3_4, ATS3_5, ATS3_6, ATS3_7,
        ATS4_3, ATS4_4, ATS4_5, ATS4_6, ATS4_7, ATS4_8, ATS4_9, ATS4_10, ATS5_3, ATS5_4, ATS5_5,
        ATS6_3, ATS6_4, ATS7_3, ATS7_4, ATS7_5, ATS8_3, ATS8_4, ATS9_3, ATS9_4,
        ATSTC, ATVE, ATVS;

        @Override
        public String getName() {
            return name();
        }
    }
}
