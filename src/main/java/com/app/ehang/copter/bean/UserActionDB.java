/*
 * Row type mapped to the tb_user_action table through an xUtils annotation. It records one user
 * action as a command name and a time in milliseconds, plus an upload flag.
 */
package com.app.ehang.copter.bean;

import com.app.ehang.copter.thread.UploadUserActionThread;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

@Table(name = "tb_user_action")
public class UserActionDB implements Serializable {
    private int id;
    private String command;
    private long time;

    /**是否上传*/
    private int isUpload;
    /**
     * isUpload starts at 0, which equals NO_UPLOAD, so a new row counts as not uploaded until
     * setIsUpload(ALREADY_UPLOAD) is called.
     */
    public final static int NO_UPLOAD = 0;
    public final static int ALREADY_UPLOAD = 1;

    public UserActionDB() {}

    /**
     * A null action leaves command null and time at 0.
     */
    public UserActionDB(UploadUserActionThread.UserAction userAction) {
        if (userAction != null){
            this.command = userAction.getName();
            this.time = System.currentTimeMillis();
        }
    }

    public int getId() {
        return id;
    }

    public UserActionDB setId(int id) {
        this.id = id;
        return this;
    }

    public String getCommand() {
        return command;
    }

    public UserActionDB setCommand(String command) {
        this.command = command;
        return this;
    }

    public long getTime() {
        return time;
    }

    public UserActionDB setTime(long time) {
        this.time = time;
        return this;
    }

    public int getIsUpload() {
        return isUpload;
    }

    public UserActionDB setIsUpload(int isUpload) {
        this.isUpload = isUpload;
        return this;
    }

    /**
     * Joins time and command with a comma; for example, time 5000 and command x give "5000,x".
     */
    public String getFormatString() {
        return time +","+command;
    }

    @Override
    public String toString() {
        return "UserActionDB{" +
                "id=" + id +
                ", command='" + command + '\'' +
                ", time=" + time +
                ", isUpload=" + isUpload +
                '}';
    }
}
