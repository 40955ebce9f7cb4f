/*
 * Declares a BaseThread subclass that adds no fields, methods or overrides.
 */
package com.app.ehang.copter.thread;

import com.app.ehang.copter.thread.base.BaseThread;

public class ChannelThread extends BaseThread {
}
