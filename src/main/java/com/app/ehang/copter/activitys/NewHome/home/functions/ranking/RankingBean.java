/*
 * Gson target for the ranking reply: a dayList array of ico, nick, rank and count strings.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions.ranking;

import java.util.List;

/**
 * 飞行排名的所有信息
 */
public class RankingBean {

    public class rank{
        public String ico;
        public String nick;
        public String rank;
        public String count;
    }

    public List<rank> dayList;

}
