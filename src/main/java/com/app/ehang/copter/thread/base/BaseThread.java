package com.app.ehang.copter.thread.base;

import com.app.ehang.copter.bean.thread.Type;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A worker thread that starts itself when it is constructed (CopterUtil.initThread only
 * constructs the workers) and loops while flag is set. Subclasses' own field initialisers run
 * after this constructor, so a run() must not read them before its first queue take().
 */
public class BaseThread extends Thread {

    /** requests for DataBaseThread */
    public static LinkedBlockingQueue<Type> DB_queue = new LinkedBlockingQueue<>();

    protected volatile boolean flag = true;

    public BaseThread() {
        setName(getClass().getSimpleName());
        start();
    }
}
