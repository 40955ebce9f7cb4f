/*
 * One ranking row: a nickname, an icon string, a count and a rank position. Its setters return
 * this, so all fields can be set in one chained expression.
 */
package com.app.ehang.copter.bean;

import java.io.Serializable;

/**
 * 排名bean
 */
public class RinkingBean implements Serializable{
    private String nick;
    private String ico;
    private int count;
    private int rank;

    public int getRank() {
        return rank;
    }

    public RinkingBean setRank(int rank) {
        this.rank = rank;
        return this;
    }

    public String getNick() {
        return nick;
    }

    public RinkingBean setNick(String nick) {
        this.nick = nick;
        return this;
    }

    public String getIco() {
        return ico;
    }

    public RinkingBean setIco(String ico) {
        this.ico = ico;
        return this;
    }

    public int getCount() {
        return count;
    }

    public RinkingBean setCount(int count) {
        this.count = count;
        return this;
    }
}
