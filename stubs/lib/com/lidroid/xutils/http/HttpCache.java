// Stands in for xUtils 2 (com.lidroid.xutils): the cache of GET reply texts (HttpUtils.sHttpCache). A GET answered
// within the last minute is answered again from here until clear() is called.
package com.lidroid.xutils.http;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpCache {
    private static final long EXPIRY_MS = 60 * 1000;
    private final Map<String, String> texts = new ConcurrentHashMap<>();
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    String get(String url) {
        Long expiry = expiries.get(url);
        return expiry != null && expiry > System.currentTimeMillis() ? texts.get(url) : null;
    }

    void put(String url, String text) {
        texts.put(url, text);
        expiries.put(url, System.currentTimeMillis() + EXPIRY_MS);
    }

    public void clear() {
        texts.clear();
        expiries.clear();
    }
}
