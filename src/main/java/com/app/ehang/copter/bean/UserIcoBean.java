package com.app.ehang.copter.bean;

/**
 * A friend's portrait file name ({"id", "ico"}); looked up in the friends' list by id.
 */
public class UserIcoBean {
    private String id;
    private String ico;

    public UserIcoBean(String id) {
        this.id = id;
    }

    public String getIco() {
        return ico;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserIcoBean && id != null && id.equals(((UserIcoBean) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
