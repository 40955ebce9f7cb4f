/*
 * Runs a queue of AutoEvent tasks one after another on a single new background thread. For each
 * task the worker calls goingTodo and sleeps for that task's interval until its endCondition
 * holds, then reports the task through processing; after the last task it clears the queue and
 * calls success. stop sets a volatile flag that the worker checks before every step, ending the
 * run with failed and an emptied queue.
 */
package com.app.ehang.copter.event;

import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 便捷实现一些自动事件<br/>
 */
public class Robot {
    private List<AutoEvent> events = new ArrayList<>();
    /**
     * Starts true, so isALive reports false until start has launched a run.
     */
    volatile boolean isStop = true;
    public enum EventType{
        photo,
        angle_30,
        angle_60,
        set_the_yaw,
        set_loiter,
        angle
    }

    public interface AutoEvent {
        EventType taskName();
        //执行内容
        void goingTodo();
        //事件开始条件
        boolean startCondition();
        //事件结束条件
        boolean endCondition();
        //线程休息时间
        long getSleepTime();
    }

    public interface Callback {
        void success();
        void failed();
        void processing(EventType name);
    }

    public Robot addAutoEvent(AutoEvent AutoEvent) {
        this.events.add(AutoEvent);
        return this;
    }

    public Robot cleanAutoEvent() {
        this.events.clear();
        return this;
    }

    public void start(final Callback callback) {
        // An empty queue starts no thread and calls no callback.
        if (events != null&&events.size()>0) {
            isStop = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int num = 0;
                    for (AutoEvent event : events) {
                        if (!isStop) {
                            num++;
                            LogUtils.d(num+" "+event.taskName().name()+"---开始");
                            GhostBaseActivity.logger.writeLog(num+" "+event.taskName().name()+"---开始");
                            // The end condition is tested before the first action, so a task
                            // already satisfied does nothing and is only reported through
                            // processing.
                            while (!event.endCondition()) {
                                try {
                                    if (!isStop) {
                                        LogUtils.d("处理---" + event.taskName().name());
                                        GhostBaseActivity.logger.writeLog("处理---" + event.taskName().name());
                                        event.goingTodo();
                                        Thread.sleep(event.getSleepTime());
                                    } else {
                                        // Stop seen during a task: reports failed on the worker
                                        // thread and drops the remaining tasks.
                                        callback.failed();
                                        events.clear();
                                        return;
                                    }
                                } catch (InterruptedException e) {
                                    // An interrupted sleep is only logged; the loop goes on
                                    // checking the end condition and the stop flag.
                                    e.printStackTrace();
                                }
                            }
                            callback.processing(event.taskName());
                            LogUtils.d(num+" "+event.taskName().name()+"---完成");
                            GhostBaseActivity.logger.writeLog(num+" "+event.taskName().name()+"---完成");
                        } else {
                            callback.failed();
                            events.clear();
                            return;
                        }
                    }
                    events.clear();
                    callback.success();
                    LogUtils.d(num+"---完成任务");
                    GhostBaseActivity.logger.writeLog(num+"---完成任务");

                }
            }).start();
        }
    }
    public void stop() {
        isStop = true;
    }

    public boolean isALive() {
        return !isStop;
    }
}
