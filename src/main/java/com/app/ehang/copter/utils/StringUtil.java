package com.app.ehang.copter.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * String helpers: comparisons, input checks, unit formatting and URL query parsing.
 */
public class StringUtil {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    private static final Pattern MOBILE = Pattern.compile("^\\+?\\d{6,15}$");

    public static boolean equals(CharSequence a, CharSequence b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.toString().equals(b.toString());
    }

    public static boolean equalsAnyOne(String s, Collection<String> list) {
        return list != null && list.contains(s);
    }

    /** true for null, "" or only whitespace */
    public static boolean isBlank(CharSequence s) {
        if (s == null) return true;
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) return false;
        }
        return true;
    }

    public static boolean isTrimEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isEmail(String s) {
        return s != null && EMAIL.matcher(s).matches();
    }

    public static boolean isMobileNO(String s) {
        return s != null && MOBILE.matcher(s).matches();
    }

    public static boolean isChinese() {
        return Locale.CHINESE.getLanguage().equals(Locale.getDefault().getLanguage());
    }

    /** "12.7" -> "12" (truncated) */
    public static String floatToInt(String s) {
        return String.valueOf((int) Float.parseFloat(s));
    }

    /** metres -> whole feet */
    public static String meterToFt(String meter) {
        return String.valueOf(Math.round(Double.parseDouble(meter) * 3.2808399));
    }

    /** metres -> miles, two decimals */
    public static String meterToMiles(String meter) {
        return String.format(Locale.US, "%.2f", Double.parseDouble(meter) / 1609.344);
    }

    /** metres -> kilometres: two decimals below 1 km, whole kilometres from 1 km on */
    public static String meterToKMinFloatIfSmallerThan1(String meter) {
        double km = Double.parseDouble(meter) / 1000;
        return km < 1 ? String.format(Locale.US, "%.2f", km) : String.valueOf((int) km);
    }

    /** "a=1&b=2" (or a URL with "?a=1&b=2") -> {a:1, b:2} */
    public static Map<String, String> URLRequest(String url) {
        Map<String, String> map = new HashMap<>();
        if (url == null) return map;
        int q = url.indexOf('?');
        String query = q >= 0 ? url.substring(q + 1) : url;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }

    /** "http://host/path/name.pdf?x" -> "name.pdf" */
    public static String getFileNameFromLink(String url) {
        if (url == null) return null;
        int q = url.indexOf('?');
        if (q >= 0) url = url.substring(0, q);
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
