// Stand-in for ShareSDK's PlatformDb (share / third-party sign-in SDK): the signed-in account's fields of one platform, kept in memory.
package cn.sharesdk.framework;

import java.util.HashMap;

public class PlatformDb {
    final HashMap<String, Object> fields = new HashMap<>();

    public String get(String key) {
        Object v = fields.get(key);
        return v == null ? null : String.valueOf(v);
    }

    public String getUserId() {
        return get("userID");
    }

    public String getUserName() {
        return get("nickname");
    }

    public String getUserIcon() {
        return get("icon");
    }

    /** "m" or "f". */
    public String getUserGender() {
        return get("gender");
    }
}
