/*
 * Receives callbacks from the ElralioListener network interfaces (login, user state, messages,
 * file transfer, friends, location) and turns them into EventBus MessageEvents, entries on
 * BaseThread.DB_queue, preference flags and direct updates to chat views held in CopterUtil's
 * cache. File-transfer callbacks find those views with keys built from the receiving user id, the
 * local id from getMyID() and the file name, in that order. UserOffline, FileSendProgress and
 * FileSendFinish must therefore build their keys the same way to reach the same entries.
 * Friend-list changes funnel through refreshFriend, which posts the current FriendList and then
 * queues a database task. Received text and files become ChatDetailBean records that are queued
 * for storage and also posted for the UI.
 */
package com.app.ehang.copter.listener;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.ehang.copter.activitys.NewHome.home.functions.record.FlightRecordBean;
import com.app.ehang.copter.adapter.ChatAdapter;
import com.app.ehang.copter.bean.ChatDetailBean;
import com.app.ehang.copter.bean.thread.Type;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.base.BaseThread;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.DateUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.elralio.net.ElralioListener;
import com.elralio.net.UserClass;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class UserListenerImpl implements ElralioListener.LoginListener, ElralioListener.UserStateListener, ElralioListener.MessageListener, ElralioListener.FileTranslateListener, ElralioListener.FriendsListener, ElralioListener.LocationListener {
    private String TAG = "UserListenerImpl";

    @Override
    public void UserLogin(UserClass.LoginState state, String s) {
        MessageEvent messageEvent = new MessageEvent(s);
        // Each event carries the library's message string s; states other than the four cases
        // below post nothing.
        switch (state) {
            case LoginNoUser://无用户
                messageEvent.setEventType(EventType.USER_LOGIN_ERROR_NOUSER);
                EventBus.getDefault().post(messageEvent);
                break;
            case LoginDropped:
                messageEvent.setEventType(EventType.USER_DROPPED);
                EventBus.getDefault().post(messageEvent);
                break;
            case LoginPwdError:
                messageEvent.setEventType(EventType.USER_LOGIN_ERROR_PW);
                EventBus.getDefault().post(messageEvent);
                break;
            case LoginOtherError: // 其他错误
                messageEvent.setEventType(EventType.USER_LOGIN_ERROR_OTHER);
                EventBus.getDefault().post(messageEvent);
                break;

        }
    }

    @Override
    public void RefreshFriendListCompleted() {
        refreshFriend();
        LogUtils.d("获取朋友列表");
    }

    @Override
    public void NetError() {
        LogUtils.d("NetError");
    }

    @Override
    public void UserOnline(int i, String s, String s1) {
        LogUtils.d("UserOnline i=" + i + "s=" + s + "s1=" + s1);
        // The online user's details are only logged; the posted list comes from FriendList itself.
        refreshFriend();
    }

    @Override
    public void UserOffline(int i, String s) {
        LogUtils.d("UserOffline i=" + i + "s=" + s);
        if (CopterUtil.newInstance().getElralioNet().SendFileList != null) {
            Iterator iterator = CopterUtil.newInstance().getElralioNet().SendFileList.iterator();
            UserClass.FileOBJ fileobj;
            while (iterator.hasNext()) {
                fileobj = (UserClass.FileOBJ) iterator.next();
                // The key order is receiver id + own id + file name, the same order
                // FileSendProgress and FileSendFinish use, so all three read and write the same
                // cache and preference entries.
                String cacheKey = CopterUtil.newInstance().getSendImageChatKey(fileobj.RevUserID + CopterUtil.newInstance().getElralioNet().getMyID() + fileobj.Filename);
                Object object = CopterUtil.newInstance().getCache().get(cacheKey);
                String filePath = fileobj.FilePath;
                String s1 = fileobj.RevUserID;
                // Only entries sent to the user who went offline and whose cached object is a View get
                // the preference flag, the errorMap removal and a chat refresh; a null SendFileList
                // skips the scan.
                if (TextUtils.equals(s, s1) && object != null && (object instanceof View)) {
                    EventBus.getDefault().post(new MessageEvent(EventType.NOTIFY_CHAT_DETAIL));
                    // FileSendFinish stores false under this same key and nulls its cache entry.
                    PreferenceUtil.putBoolean(cacheKey, true);
                    ChatAdapter.errorMap.remove(cacheKey);
                }
            }
        }
        refreshFriend();
    }

    /**
     * Posts whatever FriendList holds at that moment, null included, then queues a Type with code
     * 1004 and no payload; an interrupt during put is only printed, so the event has already gone
     * out even if queuing fails.
     */
    private void refreshFriend() {
        List<UserClass.UserProperty> userPropertyList = CopterUtil.newInstance().getElralioNet().FriendList;

        EventBus.getDefault().post(new MessageEvent(EventType.GET_USER_FRIEND_LIST, userPropertyList));
        try {
            BaseThread.DB_queue.put(new Type(1004, null));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void TextMessage(String id, String time, String content) {
        Log.d("TextMessage", String.format("id=%s,time=%s,content=%s", id, time, content));
        // Any exception from parsing, getMyID or the queue put is caught and printed; because the
        // post comes after the put, a failed parse or put means no MESSAGE_RECEIVED event.
        try {
            ChatDetailBean chatDetailBean = new ChatDetailBean();
            chatDetailBean.setContent(content);
            // The sender's time string must follow this pattern or the whole message is dropped by
            // the catch below.
            chatDetailBean.setDate(DateUtil.parseDate(time, "yyyy/MM/dd HH:mm:ss"));
            // Text messages are stored with type 1 and detail type 2, unlike received files, which
            // use 2 and 3.
            chatDetailBean.setType(1);
            chatDetailBean.setDetailType(2);
            chatDetailBean.setUserId(id);
            chatDetailBean.setMyId(CopterUtil.newInstance().getElralioNet().getMyID());
            BaseThread.DB_queue.put(new Type(1000, chatDetailBean));
            EventBus.getDefault().post(new MessageEvent(EventType.MESSAGE_RECEIVED, chatDetailBean));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void CommandArrival(String id, String time, String content) {

    }

    @Override
    public void StartSendFile(int i, UserClass.FileType fileType) {
        Log.d("StartSendFile", "i=" + i + " fileType=" + fileType);
    }

    @Override
    public void FileSendRefused(int FileIndex, String RevUserID, String SendFilename) {
        LogUtils.d("FileSendRefused  FileIndex=" + FileIndex + " RevUserID=" + RevUserID + " SendFilename=" + SendFilename);
    }

    @Override
    public void FileSendProgress(int FileIndex, float FileSendProgress, float Speed) {
        CopterUtil cp = CopterUtil.newInstance();
        String userid = cp.getElralioNet().getMyID();
        // Skips indexes past the end: with 3 entries, index 2 passes (3 - 1 >= 2) and index 3 is
        // ignored.
        if (cp.getElralioNet().SendFileList.size() - 1 >= FileIndex) {
            String revUserId = cp.getElralioNet().SendFileList.get(FileIndex).RevUserID;
            String fileKey = cp.getElralioNet().SendFileList.get(FileIndex).Filename;
            String cacheKey = CopterUtil.newInstance().getSendFileChatKey(revUserId + userid + fileKey);
            LogUtils.d("Progress key=" + cacheKey);
            Object obj1 = cp.getCache().get(cacheKey);
            if (null != obj1) {
                // The file-key cache entry is expected to hold the progress TextView for this
                // send.
                TextView image_progress = (TextView) obj1;
                if (image_progress != null) {
                    if (image_progress.getVisibility() != View.VISIBLE)
                        image_progress.setVisibility(View.VISIBLE);
                    // The cast truncates, so a progress of 99.7 shows as 99%.
                    image_progress.setText((int) FileSendProgress + "%");
                    // At 100 or more the entry is nulled and the view hidden, so for later
                    // progress calls on this file the get above returns null and this block is
                    // skipped.
                    if (FileSendProgress >= 100) {
                        cp.getCache().put(cacheKey, null);
                        image_progress.setVisibility(View.GONE);
                    }
                }
            }
            // The image-key entry is a separate view; every in-range progress report hides it, and
            // it is the same entry UserOffline checks when the receiver drops.
            cacheKey = CopterUtil.newInstance().getSendImageChatKey(revUserId + userid + fileKey);
            obj1 = CopterUtil.newInstance().getCache().get(cacheKey);
            if (obj1 != null && obj1 instanceof View) {
                ImageView iv_error = (ImageView) obj1;
                iv_error.setVisibility(View.GONE);
            }


        }

    }

    @Override
    public void FileSendFinish(int i, String RevUserID, String SendFilename) {


        CopterUtil cp = CopterUtil.newInstance();
        String userid = cp.getElralioNet().getMyID();


        // Takes RevUserID and SendFilename from the callback instead of looking up SendFileList by
        // index, but builds the same receiver + own id + file name key as FileSendProgress.
        String cacheKey = cp.getSendFileChatKey(RevUserID + userid + SendFilename);
        LogUtils.d("FileSendFinish key=" + cacheKey);
        Object obj1 = cp.getCache().get(cacheKey);
        if (null != obj1) {
            TextView image_progress = (TextView) obj1;
            if (image_progress != null) {
                image_progress.setText("100%");
                image_progress.setVisibility(View.GONE);
            }
        }

        cacheKey = cp.getSendImageChatKey(RevUserID + userid + SendFilename);
        // Clears the image-key cache entry and stores false under that key, the counterpart of the
        // true UserOffline writes; NOTIFY_CHAT_DETAIL is posted in both places so the chat view
        // refreshes.
        cp.getCache().put(cacheKey, null);
        PreferenceUtil.putBoolean(cacheKey, false);
        EventBus.getDefault().post(new MessageEvent(EventType.NOTIFY_CHAT_DETAIL));
    }

    @Override
    public void ReceiveFileConfim(UserClass.FileOBJ fileOBJ) {
        Log.d("ReceiveFileConfim", " fileOBJ=" + fileOBJ);
    }

    @Override
    public void StartRevFile(int i) {
        Log.d("StartRevFile", "StartRevFile i=" + i);
    }

    @Override
    public void FileRevProgress(int i, float FileSendProgress, float Speed) {
        Log.d("FileRevProgress", " i=" + i + " FileSendProgress=" + FileSendProgress + " Speed=" + Speed);
    }

    @Override
    public void FileRevFinish(int i, String SendUserID, String RevFilename) {
        CopterUtil cu = CopterUtil.newInstance();
        String myID = cu.getElralioNet().getMyID();

        ChatDetailBean chatDetailBean = new ChatDetailBean();
        chatDetailBean.setMyId(myID);
        // The record takes the local receive time, not a sender timestamp as text messages do.
        chatDetailBean.setDate(new Date());
        chatDetailBean.setUserId(SendUserID);
        chatDetailBean.setType(2);
        chatDetailBean.setDetailType(3);
        chatDetailBean.setContent(RevFilename);

        LogUtils.d("fileName=" + RevFilename);
        // Unlike TextMessage, a failed queue put is only printed and IMAGE_REV is still posted.
        try {
            BaseThread.DB_queue.put(new Type(1000, chatDetailBean));
        } catch (Exception e) {
            e.printStackTrace();
        }

        EventBus.getDefault().post(new MessageEvent(EventType.IMAGE_REV, chatDetailBean));
    }

    @Override
    public void RequestAddFriend(String s, String s1) {
        // Neither argument is passed on; the event has no payload.
        EventBus.getDefault().post(new MessageEvent(EventType.REQUEST_ADD_FRIEND));
        LogUtils.d("请求添加好友");
    }

    @Override
    public void FriendDel(String s) {
        LogUtils.d("删除 " + s);
    }

    @Override
    public void RefuseAddFriend(String s, String s1) {
        // Only the second argument s1 travels with the event; s is dropped.
        EventBus.getDefault().post(new MessageEvent(EventType.REFUSE_ADD_FRIEND, s1));
        LogUtils.d("对方拒绝添加好友");
    }

    @Override
    public void DelFriendStatus(String s, boolean b) {
        LogUtils.d("删除好友是否成功=" + b);
        HashMap map = new HashMap();
        // The raw map carries the friend id under "id" and the success flag under "status".
        map.put("id", s);
        map.put("status", b);
        EventBus.getDefault().post(new MessageEvent(EventType.DELETE_USER_STATUE, map));
    }

    @Override
    public void UserNotExist(String s) {
        LogUtils.d("用户不存在");
    }

    @Override
    public void AddedFriend(String s) {
        LogUtils.d("已经是好友");
        // The friend id s is the event payload.
        EventBus.getDefault().post(new MessageEvent(EventType.ADDED_FRIEND_SUCCESS,s));
    }

    @Override
    public void GetUserLocation(String s, UserClass.TUDPDataEh tudpDataEh) {

    }

    @Override
    public void RequestUserLoction() {

    }

    @Override
    public void RemoveUserLocation() {

    }

    @Override
    public void GetUserTrack(String s) {

    }

    @Override
    public void GetUserNewTrack(String s, UserClass.TUDPDataEh tudpDataEh) {
        Log.d(TAG, "GetUserNewTrack: s = " + s + " tudpDataEh.Latitude = " +tudpDataEh.Latitude + " tudpDataEh.Longitude = " + tudpDataEh.Longitude);

        // Only latitude and longitude are copied; altitude is fixed at 0 and the user id s is not
        // carried in the bean.
        FlightRecordBean flightRecordBean = new FlightRecordBean();
        flightRecordBean.lat = tudpDataEh.Latitude;
        flightRecordBean.lng = tudpDataEh.Longitude;
        flightRecordBean.alt = 0;

        EventBus.getDefault().post(new MessageEvent(EventType.GET_NEW_TRACK, flightRecordBean));
    }

    @Override
    public void GetUserNewTrackEnd(String s) {
        // A payload-free event marks the end of the track for GET_NEW_TRACK listeners; the user id
        // s is not forwarded.
        EventBus.getDefault().post(new MessageEvent(EventType.GET_NEW_TRACK_END));

    }
}
