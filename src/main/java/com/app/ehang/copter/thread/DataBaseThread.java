/*
 * Handles database and settings requests one at a time, in queue order, on this thread. While flag
 * is set, the loop takes a Type from DB_queue and dispatches on its index: 1000 saves a
 * ChatDetailBean, 1001 reads one page of a conversation, 1002 stores copter settings, 1003 reads
 * them and 1004 calls getFriendsIcon; other indices are ignored. Results and completions go out as
 * EventBus MessageEvents. The arg of each request must have the type its index expects, and any
 * exception in a request is printed before the next one is taken.
 */
package com.app.ehang.copter.thread;

import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.bean.ChatDetailBean;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.PageBean;
import com.app.ehang.copter.bean.thread.Type;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.base.BaseThread;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.List;

/**
 * <br>@Description: 数据库操作
 */
public class DataBaseThread extends BaseThread {

    private int pageSize = 100;//默认每页大小为100
    private int pageNum = 1;//默认查第一页
    private int offset = 0;//默认偏移量
    /**
     * Shared page state, built only while null from the row count of the conversation being read;
     * each later read uses whatever start row and page size it then holds.
     */
    public static PageBean page = null;

    @Override
    public void run() {
        while (flag) {
            try {
                // take blocks until a request arrives, so clearing flag ends the loop only after
                // the next request has been handled.
                Type type = DB_queue.take();
                CopterUtil cu = CopterUtil.newInstance();
                switch (type.index) {
                    case 1000://存储聊天记录
                        ChatDetailBean chatDetailBean = (ChatDetailBean) type.arg;
                        LogUtils.d(chatDetailBean.getUserId() + " 聊天记录存入数据库..");
                        LogUtils.d(chatDetailBean.toString());
                        CopterUtil.newInstance().getDbUtils().save(chatDetailBean);
                        LogUtils.d(chatDetailBean.getUserId() + " 聊天记录存入数据库,done");
                        break;
                    case 1001://读取用户聊天记录
                        ChatDetailBean chatDetailBean2 = (ChatDetailBean) type.arg;
                        LogUtils.d(chatDetailBean2.getUserId() + "获取聊天记录列表");
                        // The request bean's myId and userId together select a single
                        // conversation.
                        Selector selector = Selector.from(ChatDetailBean.class).where("myId", "=", chatDetailBean2.getMyId()).and("userId", "=", chatDetailBean2.getUserId());
                        long count = CopterUtil.newInstance().getDbUtils().count(selector);
                        if (page == null)
                            page = new PageBean(pageSize, pageNum, (int) count);
                        LogUtils.d("总页数=" + page.getTotalPages());
                        LogUtils.d("当前页=" + page.getCurrentPage());
                        LogUtils.d("getPageSize=" + page.getPageSize());
                        LogUtils.d("getTotalRows=" + page.getTotalRows());
                        // orderBy with true sorts by id descending, so the page holds the newest
                        // rows after skipping getStartNum(); the reverse below puts that page back
                        // in oldest-first order before it is posted.
                        List<ChatDetailBean> chatRecords = CopterUtil.newInstance().getDbUtils().findAll(selector.orderBy("id", true).offset(page.getStartNum()).limit(page.getPageSize()));
                        if (chatRecords == null || chatRecords.size() == 0) {
                            // An empty page posts no event at all, so listeners get nothing rather
                            // than an empty list.
                            continue;
                        }
                        Collections.reverse(chatRecords);
                        EventBus.getDefault().post(new MessageEvent(EventType.GET_USER_CHAT_RECORD, chatRecords));
                        break;
                    case 1002://保存设置参数
                        CopterSetting cs = (CopterSetting) type.arg;
                        //更新数据库中的CopterSetting使之同最新收到的CopterSetting一致
                        CopterSetting dbCopterSetting = cu.getCopterSetting();
                        // A null setting stores nothing, yet SAVE_COPTER_SETTING_SUCCESS is still
                        // posted below.
                        if (cs != null) {
                            if (dbCopterSetting == null) {
                                //存储收到的设置参数
                                PreferenceUtil.putString("CopterSetting", GsonUtil.getGson().toJson(cs));
                                GhostBaseActivity.copterSetting = cs;
                                LogUtils.d("插入 CopterSetting");
                            } else {//当数据库有设置参数的数据，则更新现在的参数
                                LogUtils.d("更新 CopterSetting");
                                // The stored object is updated in place, then becomes the shared
                                // setting and is written back, so its fields not listed in
                                // copyCopterSetting keep their stored values.
                                copyCopterSetting(cs, dbCopterSetting);
                                GhostBaseActivity.copterSetting = dbCopterSetting;
                                PreferenceUtil.putString("CopterSetting", GsonUtil.getGson().toJson(dbCopterSetting));
                            }
                        }
                        EventBus.getDefault().post(new MessageEvent(EventType.SAVE_COPTER_SETTING_SUCCESS));
                        break;
                    case 1003://读取设置参数
                        LogUtils.d("---READ_COPTER_SETTING");
                        CopterSetting copterSetting = cu.getCopterSetting();
                        // The event carries whatever getCopterSetting returned, null included.
                        EventBus.getDefault().post(new MessageEvent(EventType.READ_COPTER_SETTING_SUCCESS, copterSetting));
                        break;
                    case 1004://更新好友头像
                        LogUtils.d("---READ_COPTER_SETTING");
                        CopterUtil.newInstance().getFriendsIcon();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies exactly the ten listed fields from cs onto dbCopterSetting; it does nothing if either
     * is null.
     */
    private void copyCopterSetting(CopterSetting cs, CopterSetting dbCopterSetting) {
        if (cs != null && dbCopterSetting != null) {
            dbCopterSetting.setGimbalPitch(cs.getGimbalPitch());
            dbCopterSetting.setGimbalType(cs.getGimbalType());
            dbCopterSetting.setHorizonType(cs.getHorizonType());
            dbCopterSetting.setManualMode(cs.getManualMode());
            dbCopterSetting.setMapType(cs.getMapType());
            dbCopterSetting.setPointingMode(cs.getPointingMode());
            dbCopterSetting.setUnit(cs.getUnit());
            dbCopterSetting.setPilotLampType(cs.getPilotLampType());
            dbCopterSetting.setTouchToGoModeSettings(cs.getTouchToGoModeSettings());
            dbCopterSetting.setAltHoldSpeedLevel(cs.getAltHoldSpeedLevel());
        }
    }
}
