package com.app.ehang.copter.bean;

import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.StringUtil;
import com.elralio.net.UserClass;
import com.lidroid.xutils.db.annotation.Table;

import java.util.Date;

/**
 * A chat message kept in the database. type: 1 received text, 2 received file, 4 sent text,
 * 5 sent image; detailType: 2 text, 3 image. content is the text or the file's name/path.
 */
@Table(name = "tb_chat_detail")
public class ChatDetailBean {
    private int id;
    private String myId;
    private String userId;
    private String content;
    private Date date;
    private int type;
    private int detailType;

    public ChatDetailBean() {
    }

    public ChatDetailBean(String myId, String userId, String content, Date date, int type, int detailType) {
        this.myId = myId;
        this.userId = userId;
        this.content = content;
        this.date = date;
        this.type = type;
        this.detailType = detailType;
    }

    public String getMyId() {
        return myId;
    }

    public void setMyId(String myId) {
        this.myId = myId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getDetailType() {
        return detailType;
    }

    public void setDetailType(int detailType) {
        this.detailType = detailType;
    }

    /** the friend this message is with, from the signed-in user's friend list (null if not there) */
    public UserClass.UserProperty getUser() {
        for (UserClass.UserProperty user : CopterUtil.newInstance().getElralioNet().FriendList) {
            if (StringUtil.equals(user.getUserID(), userId)) {
                return user;
            }
        }
        return null;
    }
}
