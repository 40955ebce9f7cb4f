package com.app.ehang.copter.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.app.ehang.copter.bean.ChatDetailBean;
import com.app.ehang.copter.bean.thread.Type;
import com.app.ehang.copter.thread.base.BaseThread;
import com.app.ehang.copter.utils.CopterUtil;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** App starts the worker threads; a chat line queued on BaseThread's queue is stored by DataBaseThread. */
@RunWith(RobolectricTestRunner.class)
public class DataBaseThreadTest {

    @Test
    public void queuedChatLineIsSavedByTheDatabaseThread() throws Exception {
        ChatDetailBean line = new ChatDetailBean("me", "friend", "hello", new Date(), 4, 2);
        BaseThread.DB_queue.put(new Type(1000, line));
        Selector chat = Selector.from(ChatDetailBean.class).where("userId", "=", "friend");
        long count = 0;
        for (int i = 0; i < 1000 && (count = countOf(chat)) == 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(1, count);
        assertTrue(BaseThread.DB_queue.isEmpty());
    }

    private static long countOf(Selector s) {
        try {
            return CopterUtil.newInstance().getDbUtils().count(s);
        } catch (Exception e) {
            return 0;
        }
    }
}
