package com.app.ehang.copter.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The signed field that requests carry under the params_keys name. authCode(a, b, c) is
 * Base64 (URL-safe, no padding, no wrap) of the UTF-8 text a + "\n" + b + "\n" + c, then "." and
 * the MD5 (lower-case hex) of that Base64 text: the server splits at the dot, checks the MD5 and
 * decodes the three fields.
 */
public class AuthCodeUtil {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String authCode(String a, String b, String c) {
        String data = a + "\n" + b + "\n" + c;
        String encoded = Base64.encodeToString(data.getBytes(UTF8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return encoded + "." + getMD5Str(encoded);
    }

    /** MD5 of the UTF-8 bytes of str, 32 lower-case hex digits */
    public static String getMD5Str(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(UTF8));
            StringBuilder sb = new StringBuilder();
            for (byte d : digest) {
                sb.append(String.format("%02x", d & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
