/*
 * A Robot task that sends SetMobileOutHead with its target yaw every 500 ms until the static
 * CopterClient.yaw reads within five degrees of that target.
 */
package com.app.ehang.copter.event;

import com.app.ehang.copter.activitys.base.BaseActivity;
import com.elralio.gcs_amap.comms.CopterClient;

/**
 * 设置飞机朝向<br/>
 */
public class setYawEvent implements Robot.AutoEvent {

    private int yaw;

    public setYawEvent(int yaw) {
        this.yaw = yaw;
    }

    //事件名称
    @Override
    public Robot.EventType taskName() {
        return Robot.EventType.set_the_yaw;
    }

    //要做的事
    @Override
    public void goingTodo() {
        BaseActivity.copterClient.SetMobileOutHead(yaw);
    }

    //开始条件
    @Override
    public boolean startCondition() {
        return false;
    }

    //结束条件：当前朝向在目标值±5度内
    @Override
    public boolean endCondition() {
        BaseActivity.logger.writeLog("当前yaw="+CopterClient.yaw);
        // A target of 0 wraps, so it is accepted above 355 or below 5; a target of 90 is accepted
        // strictly between 85 and 95.
        if(yaw==0){
            return CopterClient.yaw>355||CopterClient.yaw<5;
        }
        return CopterClient.yaw>yaw-5&&CopterClient.yaw<yaw+5;
    }

    //时间间隔
    @Override
    public long getSleepTime() {
        return 500;
    }

}
