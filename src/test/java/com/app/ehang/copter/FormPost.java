package com.app.ehang.copter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.utils.PreferenceUtil;

import standin.WebServer;

/** What the job tests ask the web server stand-in for themselves (a user registered beforehand, what it keeps). */
public final class FormPost {
    private FormPost() {
    }

    /** Posts the form to the path and returns the answer. */
    public static String post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(WebServer.BASE + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) b.write(buf, 0, n);
            return b.toString("UTF-8");
        }
    }

    /** Registers the phone's user (password "secret") and stores its login as the app does, guide seen; returns its id. */
    public static String storedLogin(String phone) throws Exception {
        post("/user/validate", "param1=" + phone + "&param2=1&param3=1");
        String answer = post("/user_register", "param1=" + phone + "&param2=secret&param3=" + WebServer.smsCode(phone));
        String id = answer.replaceAll(".*\"id\":\"(\\d+)\".*", "$1");
        UserBean user = new UserBean();
        user.setId(id + " " + phone);
        user.setPassword("secret");
        UserBean.save(user);
        PreferenceUtil.putBoolean(UserBean.AUTO_LOGIN_KEY, true);
        PreferenceUtil.putInt("prefrenceGuideStep", 1);
        return id;
    }
}
