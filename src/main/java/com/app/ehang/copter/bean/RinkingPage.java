/*
 * Groups three ranking lists, for the day, the week and all time, together with the current user's
 * own entry in myCount. Its setters return this, so a page can be built in one chained expression,
 * and any of these fields stays null until it is set.
 */
package com.app.ehang.copter.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 排名 page bean
 */
public class RinkingPage implements Serializable{
    private List<RinkingBean> dayList;
    private List<RinkingBean> weekList;
    private List<RinkingBean> totalList;
    private MyRinkingBean myCount;

    public List<RinkingBean> getDayList() {
        return dayList;
    }

    public RinkingPage setDayList(List<RinkingBean> dayList) {
        this.dayList = dayList;
        return this;
    }

    public List<RinkingBean> getWeekList() {
        return weekList;
    }

    public RinkingPage setWeekList(List<RinkingBean> weekList) {
        this.weekList = weekList;
        return this;
    }

    public List<RinkingBean> getTotalList() {
        return totalList;
    }

    public RinkingPage setTotalList(List<RinkingBean> totalList) {
        this.totalList = totalList;
        return this;
    }

    public MyRinkingBean getMyCount() {
        return myCount;
    }

    public RinkingPage setMyCount(MyRinkingBean myCount) {
        this.myCount = myCount;
        return this;
    }
}
