/*
 * Holds the type and rank the page returns when sharing starts.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions.ranking;

/**
 * 飞行排名分享时返回的信息
 */
public class RankingReturnBean {
    public String type;
    public String rank;

}
