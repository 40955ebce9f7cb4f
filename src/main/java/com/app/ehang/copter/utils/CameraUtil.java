/*
 * Queries a camera over HTTP for its firmware version and media listing, and provides string
 * helpers for camera media names, URLs, dates and durations, plus Wi-Fi and thumbnail-download
 * helpers. getResource first fetches the version info and maps the firmware number to an
 * AnalysRoad value in the static field currentAnalysRoad. It then sends a second request whose
 * response goes to a CameraResultCallBack. That callback reads the same static field to choose the
 * JSON shape and which abstract success method to call, so the version request must complete
 * before the listing is parsed. Media lists become full resource URLs, ordered newest first by
 * date or by reversed listing position. getThm downloads a thumbnail in two ranged requests on its
 * own thread.
 */
package com.app.ehang.copter.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.app.ehang.copter.activitys.camera.value.StaticValues;
import com.app.ehang.copter.bean.CameraNewResult;
import com.app.ehang.copter.bean.CameraResult;
import com.app.ehang.copter.bean.CameraVersionInfo;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import static com.app.ehang.copter.activitys.camera.value.StaticValues.sBallCameraWifiSSID1;
import static com.app.ehang.copter.activitys.camera.value.StaticValues.sBallCameraWifiSSID2;
import static com.app.ehang.copter.activitys.camera.value.StaticValues.sBallCameraWifiSSID3;
import static com.app.ehang.copter.utils.CameraUtil.AnalysRoad.reserve;
import static com.app.ehang.copter.utils.CameraUtil.AnalysRoad.v043AndBetweenV156andV187;
import static com.app.ehang.copter.utils.CameraUtil.AnalysRoad.v187;
import static com.app.ehang.copter.utils.CameraUtil.AnalysRoad.v190;
import static com.app.ehang.copter.utils.CameraUtil.AnalysRoad.v196;
import static com.app.ehang.copter.utils.CameraUtil.AnalysRoad.v198;
import static com.app.ehang.copter.utils.CameraUtil.AnalysRoad.v215AndFuther;
import static com.app.ehang.copter.utils.PropertiesUtils.CAMERA_BASE_URL;
import static com.app.ehang.copter.utils.PropertiesUtils.CAMERA_GET_RESOURCE_ROOT_URL;
import static com.app.ehang.copter.utils.PropertiesUtils.CAMERA_GET_RESOURCE_URL;
import static com.app.ehang.copter.utils.PropertiesUtils.CAMERA_GET_RESOURCE_URL_BY_LISTALLFILE_INTERFACE;
import static com.app.ehang.copter.utils.PropertiesUtils.CAMERA_GET_THM_URL;

/**
 * The class holds no instance state. The instance from newInstance() is what callers need to
 * create the inner CameraResultCallBack, as in newInstance().new CameraResultCallBack(Type.all) {
 * ... }.
 */
public class CameraUtil {
    private static String TAG = CameraUtil.class.getSimpleName();
    /**
     * Shared parse mode, written by the version callback in getResult and read by
     * CameraResultCallBack.onSuccess. It stays reserve until a version response arrives, and
     * reserve is parsed the same way as the oldest firmware.
     */
    public static AnalysRoad currentAnalysRoad = reserve;
    /**
     * Last firmware number parsed from the camera, e.g. 1.96 for "V1.96". It keeps its previous
     * value when the version text is missing or the JSON does not parse.
     */
    public static float cameraVersion = 0;
    /**
     * Created eagerly at class load, so newInstance() returns this same object on every call.
     */
    private static CameraUtil cameraUtil = new CameraUtil();

    private CameraUtil() {
    }

    public static CameraUtil newInstance() {
        return cameraUtil;
    }

    /**
     * Starts the two-step request chain; the listing reaches the caller only through callBack,
     * never as a return value.
     */
    public void getResource(CameraResultCallBack callBack) {
        getResult(callBack);
    }

    /**
     * Sends the version request. Its success handler sets currentAnalysRoad and cameraVersion and
     * only then sends the listing request to callBack, so the callback sees the mode for this
     * camera. If the version request fails, the listing request is not sent and callBack is not
     * invoked.
     */
    private CameraResult getResult(CameraResultCallBack callBack) {
        HttpUtils httpUtils1 = new HttpUtils();
        httpUtils1.send(HttpRequest.HttpMethod.GET, PropertiesUtils.CAMERA_INFO_URL.value(),
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        Gson gson = new Gson();

                        CameraVersionInfo result = null;
                        try {
                            // A malformed body leaves result null, which falls through to the
                            // oldest parse mode below.
                            result = gson.fromJson(responseInfo.result, CameraVersionInfo.class);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                        // A fw_ver string is required; without it the oldest parse mode is chosen
                        // and cameraVersion is not touched.
                        if (result != null && result.getFw_ver() != null && result.getFw_ver().toLowerCase
                                (Locale.ENGLISH) != null) {
                            String fw_ver = result.getFw_ver().toLowerCase(Locale.ENGLISH);
                            // Parses the text after the first 'v', e.g. "v1.96" gives 1.96f. With
                            // no 'v', indexOf returns -1, so the whole string is parsed.
                            float fwVersion = Float.valueOf(fw_ver.substring(fw_ver.indexOf("v") + 1));
                            // Checks run in order: below 1.87, exactly 1.9, exactly 1.96, from
                            // 1.98 up to but not including 2.15, then 2.15 and above. The exact
                            // matches compare floats, so "v1.90" parses to the same float as 1.9f
                            // and matches.
                            if (fwVersion < 1.87f) {
                                currentAnalysRoad = v043AndBetweenV156andV187;
                            } else if (fwVersion == 1.9f) {
                                currentAnalysRoad = v190;
                            } else if (fwVersion == 1.96f) {
                                currentAnalysRoad = v196;
                            } else if (fwVersion >= 1.98f && fwVersion <
                                    2.15f) {
                                currentAnalysRoad = v198;
                            } else if (fwVersion >= 2.15f) {
                                currentAnalysRoad = v215AndFuther;
                            } else {
                                // Reached for the gaps between 1.87 and 1.98 not matched above,
                                // e.g. 1.87, 1.92 or 1.97.
                                currentAnalysRoad = v187;
                            }
                            cameraVersion = fwVersion;
                        } else {
                            // Missing or unparsable version info falls back to the oldest parse
                            // mode.
                            currentAnalysRoad = v043AndBetweenV156andV187;
                        }
                        Log.d(TAG, "onSuccess: GetCameraVersion() = " + currentAnalysRoad.name());
                        Log.d(TAG, "onSuccess: cameraVersion = " + cameraVersion);

                        HttpUtils httpUtils2 = new HttpUtils();

                        // Only firmware 2.15 and later use the list-all-files endpoint; every
                        // other mode reads the same resource URL.
                        if (currentAnalysRoad != v215AndFuther) {
                            httpUtils2.send(HttpRequest.HttpMethod.GET,
                                    CAMERA_GET_RESOURCE_URL.value(), callBack);
                        } else {
                            httpUtils2.send(HttpRequest.HttpMethod.GET,
                                    CAMERA_GET_RESOURCE_URL_BY_LISTALLFILE_INTERFACE.value(),
                                    callBack);
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        Log.d(TAG, "onFailure: msg = " + msg);
                    }
                });
        // The listing is delivered asynchronously to callBack, so nothing useful is returned here.
        return null;
    }

    /**
     * Classifies by extension only. Anything whose extension does not contain "jpg" counts as
     * video, so both "a.png" and "a.MOV" return true. With no dot, the whole lower-cased string is
     * treated as the extension.
     */
    public static boolean isVideoFile(String originalURL) {
        String fileType = originalURL.substring(originalURL.lastIndexOf(".") + 1).toLowerCase
                (Locale.ENGLISH);
        return !fileType.contains("jpg");
    }

    /**
     * Builds the camera's delete request for a file in folder 100MEDIA.
     */
    public static String getDeleteURL(String originalURL) {
        // Thumbnail URLs carry a query after the name, so the name is cut between the last '/' and
        // the last '?', e.g. ".../VID0001.MOV?x" gives VID0001.MOV. Other URLs keep everything
        // after the last '/'.
        if (originalURL.indexOf(CAMERA_GET_THM_URL.value()) != -1) {
            return CAMERA_BASE_URL.value() + "/deletemediafile?name=" + originalURL.substring
                    (originalURL.lastIndexOf("/") + 1, originalURL.lastIndexOf("?")) +
                    "&folder=100MEDIA";
        }
        return CAMERA_BASE_URL.value() + "/deletemediafile?name=" + originalURL.substring
                (originalURL.lastIndexOf("/") + 1) +
                "&folder=100MEDIA";
    }

    /**
     * 根据高清路径转换成低清的路径。
     *
     * @param highDefinitionVersionPath eg: VID-20160115-200322AA.MP4
     * @return eg: VID-20160115-200322AB.MP4
     */
    public static String convertPath(String highDefinitionVersionPath) {
        // Names containing AA.MP4 map to AB.MP4. Any other name gets 'T' before its extension,
        // e.g. IMG0001.MOV becomes IMG0001T.MOV. A name without a dot throws
        // StringIndexOutOfBoundsException in substring.
        String result = null;
        if (highDefinitionVersionPath.contains("AA.MP4")) {
            result = highDefinitionVersionPath.replace("AA.MP4", "AB.MP4");
        } else {
            String prefix = highDefinitionVersionPath.substring(highDefinitionVersionPath
                    .lastIndexOf("."));
            result = highDefinitionVersionPath.replace(prefix, "") + "T" +
                    prefix;
        }
        return result;
    }

    /**
     * Reads the current connection's SSID and reports whether it contains any of the three camera
     * SSID markers. Matching is by substring, so quotes around the SSID do not affect it. It needs
     * ResourceManager to hold a context.
     */
    public static CameraWifiInfo isCameraWifi() {
        WifiManager wifiMgr = (WifiManager) ResourceManager.getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiMgr.getConnectionInfo();
        String wifiId = null;
        if (info != null) {
            wifiId = info.getSSID();
        }
        CameraWifiInfo cameraWifiInfo = new CameraWifiInfo(
                wifiId.contains(sBallCameraWifiSSID1) ||
                        wifiId.contains(sBallCameraWifiSSID2) || wifiId.contains
                        (sBallCameraWifiSSID3), wifiId
        );
        return cameraWifiInfo;
    }

    /**
     * Turns the Wi-Fi radio off only when the phone is on a camera network. The returned info
     * describes the connection as it was before switching off.
     */
    public static CameraWifiInfo closeCameraWifi() {
        CameraWifiInfo cameraWifiInfo = isCameraWifi();
        if (cameraWifiInfo.isCameraWifi == true) {
            WifiManager wifiMgr = (WifiManager) ResourceManager.getContext()
                    .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiMgr.isWifiEnabled() == true) {
                wifiMgr.setWifiEnabled(false);
            }
        }
        return cameraWifiInfo;
    }

    /**
     * Enables Wi-Fi only if it is off; it does not choose or join a network.
     */
    public static void openWifi() {
        WifiManager wifiMgr = (WifiManager) ResourceManager.getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr.isWifiEnabled() == false) {
            wifiMgr.setWifiEnabled(true);
        }
    }

    /**
     * Appends a timpStamp query parameter made from the text with '-', ' ', ':' and '+' removed,
     * e.g. "2017-08-08 14:07:31+00:00" gives timpStamp=201708081407310000. '&' is used when the
     * URL already has a query, '?' otherwise. A null timeStamp returns the URL unchanged.
     */
    public static String getUrlWithTimeStamp(String originalUrl, String timeStamp) {
        String resultUrl = originalUrl;
        if (timeStamp != null) {
            timeStamp = "timpStamp=" + timeStamp.replace("-", "").replace(" ", "").replace(":",
                    "").replace("+", "");
            if (originalUrl.contains("?")) {
                resultUrl = originalUrl + "&" + timeStamp;
            } else {
                resultUrl = originalUrl + "?" + timeStamp;
            }
            Log.d(TAG, "getFilePathWithTimeStamp: resultUrl = " + resultUrl);
        }
        return resultUrl;
    }

    /**
     * 在文件名后加上时间戳。
     *
     * @param originalPath eg:/storage/sdcard0/1.47/aaaa/3335395.png
     * @return eg:/storage/sdcard0/1.47/aaaa/3335395_20170514102015.png
     */
    public static String getFilePathWithTimeStamp(String originalPath, String timeStamp) {
        // Inserts '_' plus the timestamp, with '-', ' ' and ':' removed, before the extension,
        // e.g. ("/a/3335395.png", "2017-05-14 10:20:15") gives /a/3335395_20170514102015.png. A
        // null timestamp returns the path unchanged, and a path without a dot throws
        // StringIndexOutOfBoundsException.
        String resultPath = originalPath;
        if (timeStamp != null) {
            String prefix = originalPath.substring(originalPath.lastIndexOf("."));
            resultPath = resultPath.replace(prefix, "");
            resultPath = resultPath + ("_" + timeStamp).replace("-", "").replace(" ", "")
                    .replace(":", "") +
                    prefix;
            Log.d(TAG, "getFilePathWithTimeStamp: resultPath = " + resultPath);
        }
        return resultPath;
    }

    /**
     * 在url后加上由日期生成的时间戳参数。
     */
    public static String getUrlWithTimeStamp(String originalUrl, Date date) {
        // Unlike the String overload, a null date yields an empty string rather than the original
        // URL.
        String resultUrl = "";
        if (date == null) {
            resultUrl = "";
        } else if (date == getEailerDate()) {
            resultUrl = "";
        } else {
            Calendar c1 = Calendar.getInstance();
            c1.setTime(date);
            // Fields are concatenated without zero padding. Calendar.MONTH is zero-based and HOUR
            // is the 12-hour field, so 2017-05-04 09:03:07 gives 2017, 4, 4, 9, 3, 7, which joins
            // to 201744937.
            String timeStamp = c1.get(Calendar.YEAR) + "" + c1.get(Calendar.MONTH) + c1.get
                    (Calendar
                            .DAY_OF_MONTH) + c1.get(Calendar.HOUR) + c1.get(Calendar.MINUTE) + c1
                    .get(Calendar.SECOND);
            if (timeStamp != null) {
                timeStamp = timeStamp.replace("-", "").replace(" ", "")
                        .replace(":", "").replace("+", "");
                // The key here is timeStamp, while the String overload writes timpStamp, so the
                // two overloads produce different parameter names.
                timeStamp = "timeStamp=" + timeStamp;
                if (originalUrl.contains("?")) {
                    resultUrl = originalUrl + "&" + timeStamp;
                } else {
                    resultUrl = originalUrl + "?" + timeStamp;
                }
                Log.d(TAG, "getFilePathWithTimeStamp: resultUrl = " + resultUrl);
            }
        }
        return resultUrl;
    }

    /**
     * Mutable holder for a parsed capture date, a file name, a duration string and a camera
     * generation tag. Fields start as "", "" and reserve, with no date.
     */
    public static class FileInfo {
        public Date date;
        private String fileName = "";
        public String dur = "";
        public CameraVersion cameraVersion = CameraVersion.reserve;

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public String getDur() {
            return dur;
        }

        public void setDur(String dur) {
            this.dur = dur;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public CameraVersion getCameraVersion() {
            return cameraVersion;
        }

        public void setCameraVersion(CameraVersion cameraVersion) {
            this.cameraVersion = cameraVersion;
        }

        /**
         * Tags which camera generation a file came from; reserve is the unset value and is the
         * default in FileInfo.
         */
        public enum CameraVersion {
            reserve,
            v043,
            v1xx
        }
    }

    /**
     * Parses a capture time from a name like IMG_20170514102015.JPG, taking the characters between
     * the first '_' and the last '.'. Every branch that cannot yield a date from August 2016 to
     * the year 3000 stores getEailerDate() instead. Non-digit characters in the parsed fields
     * still throw NumberFormatException to the caller.
     */
    public static FileInfo getFileInfo(String originalFileName)
            throws Throwable {
        FileInfo fileInfo = new FileInfo();
        // Only the part after the last '/' is examined, so full URLs and local paths both work.
        String name = originalFileName.substring(originalFileName.lastIndexOf("/") + 1);
        // Requires the first '_' before the last '.', more than 18 characters, and no '-'. A name
        // with no '_' gives indexOf -1, which still passes the first test, so its timestamp then
        // starts at the first character.
        if (name.indexOf("_") < name.lastIndexOf(".") && name.length() > 18 && name.indexOf("-")
                == -1) { //VID-20161101-190605.MP4
            //截取
            //时间：
            String timeStamp = name.substring(name.indexOf("_") + 1, name.lastIndexOf("."));
            Date date = new Date();
            // Only 14-digit (yyyyMMddHHmmss) or 16-digit timestamps are split. The last two digits
            // of a 16-digit one are kept as dur. E.g. IMG_20170514102015.JPG gives year 2017,
            // month 05, day 14 and time 10:20:15.
            if (timeStamp.length() == 14 || timeStamp.length() == 16) {
                String year = timeStamp.substring(0, 4);
                String month = timeStamp.substring(4, 6);
                String day = timeStamp.substring(6, 8);
                String hour = timeStamp.substring(8, 10);
                String minute = timeStamp.substring(10, 12);
                String second = timeStamp.substring(12, 14);
                String dur = "null";
                if (timeStamp.length() == 16) {
                    dur = timeStamp.substring(14, 16);
                }
                // 年份早于2016年8月或晚于3000年时使用极早的日期
                if (year.length() <= 5 && Integer.valueOf(year) >= 2016
                        && Integer.valueOf(year) <= 3000
                        && (Integer.valueOf(year) > 2016 || Integer.valueOf(month) > 7)) {
                    // Reached for years 2017 to 3000, or 2016 with a month above 07. The date is
                    // parsed and dur is set to the string "null". E.g. 2016 with month 07 goes to
                    // the else branch instead.
                    fileInfo.setDate(DateUtil.parseDate(year + "/" + month + "/" + day + " " +
                            hour + ":" + minute + ":" + second, "yyyy/MM/dd HH:mm:ss"));
                    fileInfo.setDur("null");
                    return fileInfo;
                } else {
                    // For an out-of-range year, the sentinel date is used and dur keeps the two
                    // extra digits if there were any, otherwise "null".
                    date = getEailerDate();
                    fileInfo.setDate(date);
                    fileInfo.setDur(dur);
                    return fileInfo;
                }
            } else {
                date = getEailerDate();
                fileInfo.setDate(date);
                fileInfo.setDur("null");
                return fileInfo;
            }
        } else {
            Date date = getEailerDate();
            fileInfo.setDate(date);
            fileInfo.setDur("null");
            return fileInfo;
        }
    }

    /**
     * Formats a numeric duration string as m:ss. The 043 camera's value is divided by 90000 and
     * other values by 1000: ("125000", false) is 125 s, giving 2:05, and ("900000", true) gives
     * 0:10. A result of 0:00 becomes 0:01. Non-numeric input is caught and returns an empty
     * string.
     */
    public static String getDur(String durOriginal, boolean
            is043Camera) {
        String autoGen = "";
        try {
            int durInt = Integer.valueOf(durOriginal);
            if (is043Camera == true) {
                durInt = durInt / 90000;
            } else {
                durInt = durInt / 1000;
            }
            int minute = durInt / 60;
            int seconds = durInt % 60;
            if (seconds < 10) {
                autoGen = minute + ":0" + seconds;
            } else {
                autoGen = minute + ":" + seconds;
            }
            if (autoGen.equals("0:00")) {
                autoGen = "0:01";
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return autoGen;
    }

    /**
     * Accepts either a bare date of 13 characters or fewer, or a date-time like 2017-08-08
     * 14:07:31+00:00. It reads fixed character positions, so any separator works and the offset
     * after the seconds is ignored. Null returns the getEailerDate() sentinel. On a ParseException
     * the current time from new Date() is returned.
     */
    public static Date getDate(String originalString) {
        Date date = new Date();
        if (originalString == null || originalString.length() <= 13) {
            if (originalString != null) {
                try {
                    // Characters 4 and 7 are skipped as separators, so 2017-08-08 and 2017/08/08
                    // both parse. Fewer than 10 characters throws StringIndexOutOfBoundsException,
                    // which this catch does not handle.
                    date = DateUtil.parseDate(originalString.substring(0, 4) + "-" +
                            originalString
                                    .substring(5, 7) + "-" + originalString.substring(8, 10),
                            "yyyy-MM-dd");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else { //如果日期获取不到，返回极早的日期。
                date = getEailerDate();
            }
        } else {
            //从，如：2017-08-08 14:07:31+00:00中获取
            try {
                // Reads year from 0-3, month 5-6, day 8-9, hour 11-12, minute 14-15 and second
                // 17-18. A string of 14 to 18 characters throws StringIndexOutOfBoundsException
                // here.
                date = DateUtil.parseDate(originalString.substring(0, 4) + "/" + originalString
                                .substring(5, 7) + "/" + originalString.substring(8, 10) + " " +
                                originalString.substring(11, 13) + ":" + originalString.substring
                                (14, 16) +
                                ":" +
                                originalString.substring(17, 19)
                        , "yyyy/MM/dd HH:mm:ss");
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return date;
    }

    /**
     * Sentinel for an unknown date, far in the past, so such items sort after dated ones in the
     * newest-first lists. A new Date object is built on every call, and null is returned if
     * parsing fails.
     */
    public static Date getEailerDate() {
        Date dateEmpty = null;
        try {
            dateEmpty = DateUtil.parseDate("1221/1/2 3:4:5",
                    "yyyy/MM/dd HH:mm:ss");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateEmpty;
    }

    /**
     * Strips everything from the first '_' up to the extension, e.g. IMG0001_20170514102015.JPG
     * becomes IMG0001.JPG. Names with no '_' before the last '.' come back unchanged.
     */
    public static String getFileNameWithNoTimeStamp(String originalFileName) {
        if (originalFileName.indexOf("_") != -1 && originalFileName.indexOf("_") <
                originalFileName.lastIndexOf(".")) {
            String fileNamePre = originalFileName.substring(0, originalFileName.indexOf("_"));
            String prefix = originalFileName.substring(originalFileName.lastIndexOf("."));
            originalFileName = fileNamePre + prefix;
        }
        return originalFileName;
    }

    /**
     * Reduces a media name to its number by removing the prefixes and extensions, then cutting at
     * the first 't' and at the last '_'. E.g. VID0012T.MOV lower-cases to vid0012t.mov and loses
     * vid and t.mov, leaving 0012. IMG0005_2017.jpg gives 0005_2017, then 0005.
     */
    public static String getOnlyNumber(String fileName) {
        // imgp must be removed before img, otherwise imgp0001 would leave p0001.
        String number = fileName.toLowerCase(Locale.ENGLISH).replace("vid", "").replace("imgp"
                , "").replace
                ("img", "")
                .replace(".jpg", "").replace("t.mov", "").replace(".mov", "").replace("t.mp4",
                        "").replace(".mp4",
                        "");
        if (number.indexOf("t") != -1) {
            number = number.substring(0, number.indexOf("t"));
        }
        if (number.lastIndexOf("_") != -1) {
            number = number.substring(0, number.lastIndexOf("_"));
        }
        return number;
    }

    /**
     * 判断是否是同年同月同日
     */
    public static boolean isSameDate(Date date1, Date date2) {
        // Compares year, month and day of month in the default time zone and ignores the time of
        // day; a null date throws from setTime.
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(date2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1
                .get(Calendar.MONTH) == c2.get(Calendar.MONTH)
                && c1.get(Calendar.DAY_OF_MONTH) == c2
                .get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Returns false for any arguments.
     */
    public static boolean isLegalFile(int year, int month, int day) {
        return false;
    }

    /**
     * Parses the camera listing according to the static currentAnalysRoad and hands the result to
     * one of three abstract success methods. As a non-static inner class, it needs an enclosing
     * CameraUtil instance. The Type given at construction filters results only in the oldest
     * firmware mode; newer modes always deliver the full list.
     */
    public abstract class CameraResultCallBack extends RequestCallBack<String> {

        private Type type;

        public CameraResultCallBack(Type type) {
            this.type = type;
        }

        /**
         * Forwards only the message text to the abstract onFailure(String).
         */
        @Override
        public void onFailure(HttpException e, String msg) {
            onFailure(msg);
        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            CameraResult result;
            Gson gson = new Gson();

            // 2.15 and later: items carry a folder, so paths include it and
            // onSuccessWithDateAndFolder receives them newest first.
            if (currentAnalysRoad == AnalysRoad.v215AndFuther) { // 2.15
                CameraNewResult camera2dot15 = null;
                try {
                    camera2dot15 = gson.fromJson(responseInfo.result, CameraNewResult.class);
                } catch (JsonSyntaxException e) {
                    // Gson parse errors are reported through onFailure(String) with the exception
                    // message.
                    onFailure(e.getMessage());
                }

                try {
                    onSuccessWithDateAndFolder(getAllWithDateAndFolder(camera2dot15),
                            currentAnalysRoad);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (currentAnalysRoad == AnalysRoad.v187 || currentAnalysRoad == AnalysRoad.v190
                    || currentAnalysRoad == AnalysRoad.v196 || currentAnalysRoad == AnalysRoad
                    .v198) {
                // The 1.87 to below 2.15 modes share one JSON shape with a date per item,
                // delivered newest first through onSuccessWithDate.
                CameraNewResult camera1dot9or1dot97 = null;
                try {
                    camera1dot9or1dot97 = gson.fromJson(responseInfo.result, CameraNewResult.class);
                } catch (JsonSyntaxException e) {
                    onFailure(e.getMessage());
                }

                try {
                    onSuccessWithDate(getAllWithDate(camera1dot9or1dot97), currentAnalysRoad);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (currentAnalysRoad == AnalysRoad.reserve || currentAnalysRoad == AnalysRoad
                    .v043AndBetweenV156andV187) {
                // Oldest and unknown firmware: a plain list of names with no dates.
                result = null;
                try {
                    result = gson.fromJson(responseInfo.result, CameraResult.class);
                } catch (JsonSyntaxException e) {
                    onFailure(e.getMessage());
                }

                // Every old-firmware branch reports AnalysRoad.v043AndBetweenV156andV187, even
                // when the current mode is reserve.
                switch (type) {
                    case all:
                        try {
                            // all keeps names containing .mp4, .mov, .jpg, .png or .jpeg, with the
                            // last listed first.
                            onSuccessWithoutDate(getAllWithoutDate(result),
                                    AnalysRoad.v043AndBetweenV156andV187);
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case image:
                        try {
                            onSuccessWithoutDate(getImages(result), AnalysRoad
                                    .v043AndBetweenV156andV187);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case video:
                        try {
                            onSuccessWithoutDate(getVideos(result), AnalysRoad
                                    .v043AndBetweenV156andV187);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case videoT:
                        try {
                            onSuccessWithoutDate(getVideosT(result), AnalysRoad
                                    .v043AndBetweenV156andV187);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }

        /**
         * Takes the digits after whichever of 'd' or 'p' comes later in the lower-cased name, up
         * to the first '.'. For vid0012.mov, 'd' is at 2 and 'p' is absent, so 0012 gives 12. For
         * imgp0001.jpg, 'p' is at 3, giving 1. Other characters in that span throw
         * NumberFormatException.
         */
        private int getNumFromFileName(String fileName) {
            int beg = -1;
            //如果p在后面说明是图片，比如：IMG201810183041.jpg
            if (fileName.toLowerCase(Locale.ENGLISH).indexOf("d") > fileName.toLowerCase(Locale
                    .ENGLISH)
                    .indexOf("p")) {
                beg = fileName.toLowerCase(Locale.ENGLISH).indexOf("d");
            } else {
                beg = fileName.toLowerCase(Locale.ENGLISH).indexOf("p");
            }
            String numStr = fileName.substring(beg + 1, fileName.indexOf("."));
            return Integer.valueOf(numStr);
        }

        /**
         * 降序 (时间最近的在前)
         */
        private List<CameraNewResult.ItemMsg> listSortByDate(CameraNewResult.ItemMsg[] resultList) {
            // Prefixes each item's file with the resource URL, changing the items in place, then
            // sorts by the parsed ct date, newest first. Items whose ct is null get the sentinel
            // date and end up last.
            List<CameraNewResult.ItemMsg> list = new ArrayList<CameraNewResult.ItemMsg>();

            for (int count = 0; count != resultList.length; count++) {
                CameraNewResult.ItemMsg itemMsg = resultList[count];
                // The objects themselves are modified, so each call on the same items adds the
                // prefix again.
                itemMsg.file = CAMERA_GET_RESOURCE_URL.value() + itemMsg.file;
                list.add(itemMsg);
            }

            Collections.sort(list, new Comparator<CameraNewResult.ItemMsg>() {
                @Override
                public int compare(CameraNewResult.ItemMsg o1, CameraNewResult.ItemMsg o2) {
                    // Returns -1 when o1 is later, so later dates come first: ct 2017-08-09 sorts
                    // before 2017-08-08. Each comparison parses both dates twice through getDate.
                    return getDate(o1.ct).getTime() - getDate(o2.ct).getTime() >
                            0L ? -1 :
                            getDate(o1.ct).getTime() - getDate(o2.ct).getTime() == 0L ?
                            0 : 1;
                }
            });

            Log.d(TAG, "listSortByDate: list = " + list.size());

            return list;
        }

        /**
         * 取出相应的url，并降序。
         */
        private List<CameraNewResult.ItemMsg> listSortByDateWhichHaveDifferentFolder
        (CameraNewResult.ItemMsg[] resultList) {
            // Same ordering as listSortByDate, but each file becomes root URL + folder + '/' +
            // file, e.g. folder 100MEDIA and file VID0001.MP4 give the root URL followed by
            // 100MEDIA/VID0001.MP4.
            List<CameraNewResult.ItemMsg> list = new ArrayList<CameraNewResult.ItemMsg>();

            for (int count = 0; count != resultList.length; count++) {
                CameraNewResult.ItemMsg itemMsg = resultList[count];
                itemMsg.file = CAMERA_GET_RESOURCE_ROOT_URL.value() + itemMsg.folder + "/" +
                        itemMsg.file;
                list.add(itemMsg);
            }

            Collections.sort(list, new Comparator<CameraNewResult.ItemMsg>() {
                @Override
                public int compare(CameraNewResult.ItemMsg o1, CameraNewResult.ItemMsg o2) {
                    return getDate(o1.ct).getTime() - getDate(o2.ct).getTime() >
                            0L ? -1 :
                            getDate(o1.ct).getTime() - getDate(o2.ct).getTime() == 0L ?
                            0 : 1;
                }
            });

            Log.d(TAG, "listSortByDate: list = " + list.size());

            return list;
        }

        /**
         * Order comes from position in the listing, reversed, not from comparing names.
         */
        private List<String> listSortByName(String[] resultList) {
            List<String> list = new ArrayList<String>();
            // Incremented only for accepted files, so the keys are consecutive from 0.
            int tempSign = 0;

            // 按加入顺序倒序排列
            Map<Integer, String> map = new TreeMap<Integer, String>(
                    new Comparator<Integer>() {

                        @Override
                        public int compare(Integer obj1, Integer obj2) {
                            // " 降序排序 ";
                            return obj2.compareTo(obj1);
                        }
                    });

            // E.g. [a.jpg, b.txt, c.mp4] stores 0 to a.jpg and 1 to c.mp4. The descending map then
            // yields c.mp4 then a.jpg, each prefixed with the resource URL.
            for (String file : resultList) {

                // The check is a case-insensitive substring anywhere in the name, not only at its
                // end.
                if (file.toLowerCase(Locale.ENGLISH).contains(".mp4")
                        || file.toLowerCase(Locale.ENGLISH).contains(".mov")
                        || file.toLowerCase(Locale.ENGLISH).contains(".jpg")
                        || file.toLowerCase(Locale.ENGLISH).contains(".png")
                        || file.toLowerCase(Locale.ENGLISH).contains(".jpeg")) {
                    map.put(tempSign, file);
                    tempSign++;
                }
            }

            Set<Integer> keySet = map.keySet();
            Iterator<Integer> iter = keySet.iterator();
            while (iter.hasNext()) {
                Integer key = (Integer) iter.next();
                list.add(CAMERA_GET_RESOURCE_URL.value() + map.get(key));
            }

            return list;
        }

        /**
         * A null result gives an empty list instead of throwing; the other getters below follow
         * the same rule.
         */
        private List<String> getAll(CameraNewResult result) {
            List<String> list = new ArrayList<String>();
            if (result != null) {
                list = listSortByName(result.getFiles());
            }
            return list;
        }

        /**
         * Used for the 1.87 to below 2.15 modes; the items come back newest first with the
         * resource URL already applied.
         */
        private List<CameraNewResult.ItemMsg> getAllWithDate(CameraNewResult result) {
            List<CameraNewResult.ItemMsg> list = new ArrayList<CameraNewResult.ItemMsg>();
            if (result != null) {
                list = listSortByDate(result.getFilesWithDetails());
            }
            return list;
        }

        /**
         * Used for 2.15 and later; each item's folder becomes part of its URL.
         */
        private List<CameraNewResult.ItemMsg> getAllWithDateAndFolder(CameraNewResult result) {
            List<CameraNewResult.ItemMsg> list = new ArrayList<CameraNewResult.ItemMsg>();
            if (result != null) {
                list = listSortByDateWhichHaveDifferentFolder(result.getFilesWithDetails());
            }
            return list;
        }

        private List<String> getAllWithoutDate(CameraResult result) {
            List<String> list = new ArrayList<String>();
            if (result != null) {
                list = listSortByName(result.getFiles());
            }
            return list;
        }

        /**
         * Keeps only names ending in .jpg, in listing order with no sorting.
         */
        private List<String> getImages(CameraResult result) {
            List<String> list = new ArrayList<String>();
            if (result != null) {
                for (String fileName : result.getFiles()) {
                    if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".jpg")) {
                        String url = CAMERA_GET_RESOURCE_URL.value() + fileName;
                        list.add(url);
                    }
                }
            }
            return list;
        }

        /**
         * Keeps full-size .mov files in listing order. Names ending in t.mov, the form
         * convertToSmallVideo produces, are excluded.
         */
        private List<String> getVideos(CameraResult result) {
            List<String> list = new ArrayList<>();
            if (result != null) {
                for (String fileName : result.getFiles()) {
                    if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".mov")
                            && !fileName.toLowerCase(Locale.ENGLISH).endsWith("t.mov")) {
                        String url = CAMERA_GET_RESOURCE_URL.value() + fileName;
                        list.add(url);
                    }
                }
            }
            return list;
        }

        /**
         * Keeps everything not ending in jpg, so both full and T versions of videos and any other
         * non-jpg entry.
         */
        private List<String> getVideosT(CameraResult result) {
            List<String> list = new ArrayList<String>();
            if (result != null) {
                for (String fileName : result.getFiles()) {
                    if (!fileName.toLowerCase(Locale.ENGLISH).endsWith("jpg")) {
                        String url = CAMERA_GET_RESOURCE_URL.value() + fileName;
                        list.add(url);
                    }
                }
            }
            return list;
        }

        /**
         * Receives full URLs in the oldest firmware mode. Exceptions thrown here are caught and
         * printed by onSuccess.
         */
        public abstract void onSuccessWithoutDate(List<String> files, AnalysRoad camera)
                throws Exception;

        /**
         * Receives items sorted newest first, with file already turned into a full resource URL.
         */
        public abstract void onSuccessWithDate(List<CameraNewResult.ItemMsg> itemMsgs, AnalysRoad
                camera) throws Exception;

        /**
         * Receives items whose file includes the folder path, sorted newest first.
         */
        public abstract void onSuccessWithDateAndFolder(List<CameraNewResult.ItemMsg> itemMsgs,
                                                        AnalysRoad camera) throws Exception;

        /**
         * Called for HTTP failures and for JSON parse errors in onSuccess.
         */
        public abstract void onFailure(String msg);
    }

    /**
     * 相机固件版本对应的解析方式。
     */
    public enum AnalysRoad {
        /**
         * Initial value before any version response; parsed the same way as the oldest mode.
         */
        reserve,
        /**
         * Firmware below 1.87, or version info that is missing or unparsable.
         */
        v043AndBetweenV156andV187,
        /**
         * Versions from 1.87 up to 1.98, except exactly 1.9 and 1.96.
         */
        v187,
        v190, // 1.90
        v196, // 1.96
        /**
         * From 1.98 up to but not including 2.15.
         */
        v198,
        /**
         * 2.15 and later: the listing comes from the list-all-files URL and paths include each
         * item's folder.
         */
        v215AndFuther
    }

    /**
     * Result of isCameraWifi: the match flag plus the SSID it was computed from, which may be
     * null.
     */
    public static class CameraWifiInfo {
        public boolean isCameraWifi;
        public String wifiId;

        public CameraWifiInfo(boolean isCameraWifi, String wifiId) {
            this.isCameraWifi = isCameraWifi;
            this.wifiId = wifiId;
        }
    }

    /**
     * Names containing '_' are treated as camera files. The part from '_' to the extension is
     * removed, e.g. VID0001_20170514.MOV becomes VID0001.MOV, and videos get the thumbnail suffix
     * appended. Names without '_' are shown from the local photo directory.
     */
    public static String createOnlineShowPath(String fileName) {
        String showPath = null;
        if (fileName.indexOf("_") != -1) {
            String originalName = fileName.substring(0, fileName.indexOf("_")) + fileName
                    .substring(fileName.lastIndexOf("."));
            if (isVideoFile(fileName) == true) {
                showPath = CAMERA_GET_RESOURCE_URL.value() + originalName +
                        CAMERA_GET_THM_URL.value();
            } else {
                showPath = CAMERA_GET_RESOURCE_URL.value() + originalName;
            }
        } else {
            showPath = createLocalShowPath(fileName);
        }
        return showPath;
    }

    /**
     * The name is appended directly with no separator, so the directory value must end with '/'.
     */
    public static String createLocalShowPath(String fileName) { // 拼接显示的路径
        String showPath = "file://" + StaticValues.sElralioRealPhotoDirPath + fileName;
        return showPath;
    }

    /**
     * AA.MP4 becomes AB.MP4. Otherwise .MOV and .MP4 gain a T, e.g. IMG0001.MOV becomes
     * IMG0001T.MOV. Matching is case-sensitive, so a lower-case .mov is left unchanged.
     */
    public static String convertToSmallVideo(String highDefinition) {
        String result = "";
        if (highDefinition.contains("AA.MP4")) {
            result = highDefinition.replace("AA.MP4", "AB.MP4");
        } else {
            result = highDefinition.replace(".MOV", "T.MOV").replace(".MP4", "T.MP4");
        }
        return result;
    }

    /**
     * Reverses convertToSmallVideo: AB.MP4 becomes AA.MP4, T.MOV becomes .MOV and T.MP4 becomes
     * .MP4, e.g. IMG0001T.MOV becomes IMG0001.MOV.
     */
    public static String convertToBigVideo(String lowDefinition) {
        String result = "";
        if (lowDefinition.contains("AB.MP4")) {
            result = lowDefinition.replace("AB.MP4", "AA.MP4");
        } else {
            result = lowDefinition.replace("T.MOV", ".MOV").replace("T.MP4", ".MP4");
        }
        return result;
    }

    /**
     * Filter chosen at callback construction and used only for old-firmware listings: all, .jpg
     * images, .mov videos without the T suffix, or all non-jpg files.
     */
    public enum Type {all, image, video, videoT}

    /**
     * True when "file:" appears anywhere in the string, as in the paths from createLocalShowPath.
     */
    public static boolean isLocalFile(String uri) {
        if (uri.contains("file:")) {
            return true;
        }
        return false;
    }

    /**
     * Downloads a thumbnail in two ranged HTTP requests on a new thread. ehCallback is invoked
     * from that worker thread, not the caller's.
     */
    public static void getThm(final String url, final EhCallback ehCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL downloadUrl = new URL(url);
                    URLConnection conn = downloadUrl.openConnection();
                    conn.setAllowUserInteraction(true);
                    // Asks only for bytes 798 and 799, which hold the thumbnail length.
                    conn.setRequestProperty("Range", "bytes=798-799");
                    BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
                    int low = bis.read() & 0xff;
                    int hight = bis.read() & 0xff;

                    // The two bytes form a little-endian 16-bit length, e.g. 0x34 then 0x12 give
                    // 52 + 18 * 256 = 4660, so the length ranges from 0 to 65535.
                    int thuLength = low + hight * 256 ;
                    bis.close();
                    //上面请求的是缩略图的大小
                    //下面请求具体的数据，直接从返回的流中读取并写入文件。
                    FileOutputStream fos = null;
                    // A zero length skips the second request, and the callback then receives a
                    // null stream.
                    if (thuLength > 0) {
                        conn = downloadUrl.openConnection();
                        conn.setAllowUserInteraction(true);
                        // The range end is inclusive, so 1536 to thuLength + 1535 is exactly
                        // thuLength bytes; a length of 4660 gives bytes=1536-6195.
                        conn.setRequestProperty("Range", "bytes=1536-" + (thuLength + 1535));
                        BufferedInputStream partStream = new BufferedInputStream(conn
                                .getInputStream());
                        byte[] buffer = new byte[4096];

                        // The data goes to abc.JPG in the first app-specific external files
                        // directory.
                        File dirPath = ActivityCompat.getExternalFilesDirs(ResourceManager
                                .getContext(), null)[0];
                        File writeFile = new File(dirPath,
                                "abc.JPG");
                        if (!writeFile.exists()) {
                            writeFile.createNewFile();
                        }

                        int count = 0;
                        // Opened in append mode, so the bytes are added after whatever the file
                        // already holds.
                        fos = new FileOutputStream(writeFile, true);
                        while ((count = partStream.read(buffer)) > 0) {
                            fos.write(buffer, 0, count);
                        }
                        fos.close();
                        partStream.close();
                    }
                    // fos is closed by this point, or null when thuLength is 0, so receivers
                    // should read the written file rather than the stream.
                    ehCallback.onSuccess(fos);
                } catch (IOException e) {
                    // Any IOException from either request or from the file write ends here in
                    // onFailure().
                    ehCallback.onFailure();
                    e.printStackTrace();
                }
            }
        }).start();

    }
}
