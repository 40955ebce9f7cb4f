package com.app.ehang.copter.utils.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/** Server calls: the values go out as the fields param1, param2 … next to named fields; replies and failures come back on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class EhHttpUtilsTest {
    private HttpServer server;
    private String base;
    private final AtomicReference<String> received = new AtomicReference<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/userinfo/upload_action.php", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
            received.set(exchange.getRequestMethod() + " " + URLDecoder.decode(body.toString("UTF-8"), "UTF-8"));
            byte[] reply = EhHttpUtils.PARAMS_1.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void postSendsFieldsAndReportsReplyOrReasonPhrase() {
        final AtomicReference<String> result = new AtomicReference<>();
        RequestParams params = new RequestParams();
        params.addBodyParameter("data", "1000,ACB1|");
        EhHttpUtils.post(base + "/userinfo/upload_action.php", params, new HttpCallback() {
            @Override
            public void onSuccess(String reply) {
                assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
                result.set(reply);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                result.set("failed: " + msg);
            }
        }, "7", "", "2017-01-02 03:04:05");
        await(result);
        assertEquals(EhHttpUtils.PARAMS_1, result.get());
        assertEquals("POST data=1000,ACB1|&param1=7&param2=&param3=2017-01-02 03:04:05", received.get());

        final AtomicReference<String> failure = new AtomicReference<>();
        EhHttpUtils.post(base + "/userinfo/no_such.php", new HttpCallback() {
            @Override
            public void onSuccess(String reply) {
                failure.set("succeeded: " + reply);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                failure.set(msg);
            }
        }, "7");
        await(failure);
        assertEquals("Not Found", failure.get());
    }

    /** Lets the main looper run the callbacks until one has set ref. */
    private static void await(AtomicReference<String> ref) {
        long end = System.currentTimeMillis() + 20000;
        while (ref.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
