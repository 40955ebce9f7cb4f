/*
 * Holds seven int rank and distance values and two strings, written through setters that return
 * the same instance and read through plain getters.
 */
package com.app.ehang.copter.bean;

import java.io.Serializable;

/**
 * Ranks and distances are plain ints, zero until set, so 0 cannot be told apart from unset.
 * Setters return this for chaining.
 */
public class MyRinkingBean implements Serializable {
    
    private int myDayRank;
    private int myWeekRank;
    private int myTotalRank;
    private int myDayDistance;
    private int myWeekDistance;
    private int myTotalDistance;
    /**
     * Stored separately from myDayDistance; nothing in this class derives one from the other or
     * keeps them consistent.
     */
    private int myDayMaxDistance;
    /**
     * Both stay null until set.
     */
    private String myIco , myNick;

    public String getMyIco() {
        return myIco;
    }

    /**
     * Stores the reference as given, so null or an empty string is kept without any check.
     */
    public MyRinkingBean setMyIco(String myIco) {
        this.myIco = myIco;
        return this;
    }

    public int getMyDayRank() {
        return myDayRank;
    }

    /**
     * Any int is accepted, negative values included, since no setter here checks a range.
     */
    public MyRinkingBean setMyDayRank(int myDayRank) {
        this.myDayRank = myDayRank;
        return this;
    }

    public int getMyWeekRank() {
        return myWeekRank;
    }

    public MyRinkingBean setMyWeekRank(int myWeekRank) {
        this.myWeekRank = myWeekRank;
        return this;
    }

    public int getMyTotalRank() {
        return myTotalRank;
    }

    public MyRinkingBean setMyTotalRank(int myTotalRank) {
        this.myTotalRank = myTotalRank;
        return this;
    }

    public int getMyDayDistance() {
        return myDayDistance;
    }

    public MyRinkingBean setMyDayDistance(int myDayDistance) {
        this.myDayDistance = myDayDistance;
        return this;
    }

    public int getMyWeekDistance() {
        return myWeekDistance;
    }

    /**
     * Each distance setter writes only its own field, so setting a week value does not touch the
     * day or total ones.
     */
    public MyRinkingBean setMyWeekDistance(int myWeekDistance) {
        this.myWeekDistance = myWeekDistance;
        return this;
    }

    public int getMyTotalDistance() {
        return myTotalDistance;
    }

    public MyRinkingBean setMyTotalDistance(int myTotalDistance) {
        this.myTotalDistance = myTotalDistance;
        return this;
    }

    public int getMyDayMaxDistance() {
        return myDayMaxDistance;
    }

    public MyRinkingBean setMyDayMaxDistance(int myDayMaxDistance) {
        this.myDayMaxDistance = myDayMaxDistance;
        return this;
    }

    public String getMyNick() {
        return myNick;
    }

    /**
     * Because each setter returns this, new MyRinkingBean().setMyNick(n).setMyTotalRank(3) fills
     * two fields on one object and leaves the rest at 0 or null.
     */
    public MyRinkingBean setMyNick(String myNick) {
        this.myNick = myNick;
        return this;
    }
}
