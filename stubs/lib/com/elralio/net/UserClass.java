// Stand-in for the maker's IM / sign-in client (com.elralio.net.UserClass): keeps the login state, the friend list, the
// sent and received file lists and the sent messages in memory, as well as the IM service's friend lists (addFriend),
// and reports through the ElralioListener callbacks. It sends nothing anywhere.
package com.elralio.net;

import android.util.Log;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserClass {
    private static final String TAG = "UserClass";

    public enum LoginState {LoginSuccess, LoginNoUser, LoginPwdError, LoginDropped, LoginOtherError}

    public enum FileType {Picture}

    public static class UserProperty {
        private final String userID, userNick;
        private final boolean userOnline;

        public UserProperty(String userID, String userNick, boolean userOnline) {
            this.userID = userID;
            this.userNick = userNick;
            this.userOnline = userOnline;
        }

        public String getUserID() {
            return userID;
        }

        public String getUserNick() {
            return userNick;
        }

        public boolean isUserOnline() {
            return userOnline;
        }
    }

    public static class FileOBJ {
        public String SendUserID, RevUserID, Filename, FilePath;
    }

    /** One flight sample of the drone: position, attitude, mode and the totals of the flight. */
    public static class TUDPDataEh implements Serializable {
        private static final long serialVersionUID = 1L;
        public float Latitude, Longitude, Roll, Pitch, Yaw;
        public int Altitude, Distance, FlySecond;
        public byte Mode, Speed, Satellite, Battery;
    }

    public List<UserProperty> FriendList = new CopyOnWriteArrayList<>();
    public List<FileOBJ> SendFileList = new CopyOnWriteArrayList<>();
    public List<FileOBJ> RevFileList = new CopyOnWriteArrayList<>();
    /** Texts sent since login, each "receiver id, time, content". */
    final List<String[]> sentMessages = new ArrayList<>();

    /** The IM service's friend lists, by user id; a user's list reaches the client at login. */
    private static final Map<String, Map<String, UserProperty>> friendsOf = new HashMap<>();

    /** On the IM service, puts friend on userID's friend list (the service's side of an accepted friend request). */
    public static synchronized void addFriend(String userID, UserProperty friend) {
        if (!friendsOf.containsKey(userID)) friendsOf.put(userID, new LinkedHashMap<String, UserProperty>());
        friendsOf.get(userID).put(friend.getUserID(), friend);
    }

    private volatile boolean login;
    private volatile String myID;

    private ElralioListener.LoginListener loginListener;
    private ElralioListener.UserStateListener userStateListener;
    private ElralioListener.MessageListener messageListener;
    private ElralioListener.FileTranslateListener fileTranslateListener;
    private ElralioListener.FriendsListener friendsListener;
    private ElralioListener.LocationListener locationListener;

    /** Logs in as id on the given server; the result and then the (in-memory) friend list are reported. */
    public void start(String serverIp, String id, String s, String password) {
        Log.i(TAG, "start " + id + " (server " + serverIp + " is not contacted)");
        if (id == null || id.trim().length() == 0) {
            login = false;
            if (loginListener != null) loginListener.UserLogin(LoginState.LoginNoUser, id);
            return;
        }
        myID = id;
        login = true;
        FriendList.clear();
        synchronized (UserClass.class) {
            if (friendsOf.containsKey(id)) FriendList.addAll(friendsOf.get(id).values());
        }
        if (loginListener != null) loginListener.UserLogin(LoginState.LoginSuccess, id);
        if (userStateListener != null) userStateListener.RefreshFriendListCompleted();
    }

    public void logout() {
        login = false;
        myID = null;
        FriendList.clear();
        SendFileList.clear();
        RevFileList.clear();
        synchronized (sentMessages) {
            sentMessages.clear();
        }
    }

    public boolean isLogin() {
        return login;
    }

    public String getMyID() {
        return myID;
    }

    /** Records the text as sent to userID. */
    public void SendTextMsg(String userID, String content) {
        String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date());
        synchronized (sentMessages) {
            sentMessages.add(new String[]{userID, time, content});
        }
        Log.i(TAG, "text to " + userID + " at " + time + ": " + content);
    }

    /** Records the picture in SendFileList and reports its sending through the file listener. */
    public void SendPicture(String userID, String path) {
        FileOBJ f = new FileOBJ();
        f.SendUserID = myID;
        f.RevUserID = userID;
        f.FilePath = path;
        f.Filename = new File(path).getName();
        SendFileList.add(f);
        int index = SendFileList.indexOf(f);
        Log.i(TAG, "picture to " + userID + ": " + path);
        if (fileTranslateListener != null) {
            fileTranslateListener.StartSendFile(index, FileType.Picture);
            fileTranslateListener.FileSendProgress(index, 100, 0);
            fileTranslateListener.FileSendFinish(index, userID, f.Filename);
        }
    }

    public void sendGhostNewPos(TUDPDataEh data) {
        Log.d(TAG, "position " + data.Latitude + "," + data.Longitude + " alt " + data.Altitude);
    }

    public void SetLoginListener(ElralioListener.LoginListener l) {
        loginListener = l;
    }

    public void SetUserStateListener(ElralioListener.UserStateListener l) {
        userStateListener = l;
    }

    public void SetMessageListener(ElralioListener.MessageListener l) {
        messageListener = l;
    }

    public void SetFileTranslateListener(ElralioListener.FileTranslateListener l) {
        fileTranslateListener = l;
    }

    public void SetFriendsListener(ElralioListener.FriendsListener l) {
        friendsListener = l;
    }

    public void SetLocationListener(ElralioListener.LocationListener l) {
        locationListener = l;
    }
}
