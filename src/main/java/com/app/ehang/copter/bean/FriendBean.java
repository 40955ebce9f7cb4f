package com.app.ehang.copter.bean;

/**
 * A user found by the friend search ({"id", "nick", "ico"}); the list shows two a row, so each
 * row's first user carries the second.
 */
public class FriendBean {
    public String id;
    public String nick;
    public String ico;
    private transient FriendBean friendBean;

    public FriendBean getFriendBean() {
        return friendBean;
    }

    public void setFriendBean(FriendBean friendBean) {
        this.friendBean = friendBean;
    }
}
