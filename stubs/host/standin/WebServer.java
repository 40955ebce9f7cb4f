// Stands in for the maker's web server (account, profile, flight records, rankings, versions, help content, uploads)
// and for the two outside hosts the code names (the IP area lookup, the help-video list): an HTTP server on
// 127.0.0.1:18080 keeping its state in memory. The app's values come as POST fields param1..paramN (in the order the
// caller gives them) plus named fields; files come as multipart/form-data. The SMS code it "sends" goes to its log.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebServer {
    public static final int PORT = 18080;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    /** How long an SMS code stays good. */
    static final long CODE_LIFE_MS = 10 * 60 * 1000;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    private static final Pattern MOBILE = Pattern.compile("^\\+?\\d{6,15}$");
    private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAIAAAD8GO2jAAAAKklEQVR42u"
            + "3NQQkAAAgEsOtkWjsZyhQ+hMH+S/WcikAgEAgEAoFAIPgSLOvLYFv/EpedAAAAAElFTkSuQmCC");

    /** Where the running server is kept for the whole JVM: each Robolectric sandbox loads its own copy of this class. */
    private static final String RUNNING = "standin.WebServer.running";
    private static HttpServer server;

    static final class User {
        String id, account, password = "", nick = "", sign = "", location = "", birthday = "", ico = "";
        String lastLocation = "", lastTime = "";
        int sex = 1;
    }

    static final class Flight {
        int n, distance, seconds, height;
        String userId, lng, lat, category, record, time, timezone;
    }

    /** A newer version the server offers: app (code = versionCode), drone firmware (code) or ball camera (version). */
    static final class Release {
        int code;
        String version, file, content = "";
        byte[] data;
    }

    private static final Map<String, User> users = new LinkedHashMap<>();     // by id
    private static final Map<String, String> accounts = new HashMap<>();      // phone/email -> id
    private static final Map<String, String> thirdParty = new HashMap<>();    // platform code + ":" + open id -> id
    private static final Map<String, String[]> codes = new HashMap<>();       // phone/email -> {code, sent millis}
    private static final List<Flight> flights = new ArrayList<>();
    private static final Map<String, byte[]> files = new HashMap<>();         // served path (no leading '/') -> bytes
    private static final Map<String, String> shares = new HashMap<>();        // user id + "/" + video name -> share n
    private static final Map<String, List<Map<String, String>>> records = new HashMap<>(); // kind -> stored uploads
    private static final List<String> exempt = new ArrayList<>();             // ids that need no no-fly judgement
    private static final Random random = new Random();
    private static int nextId, nextN;
    private static Release appRelease, firmwareRelease, cameraRelease;
    private static String airports, country, configFile;

    static {
        reset();
    }

    private WebServer() {
    }

    /**
     * Starts the server once (again if another sandbox's copy of this class took its port); later calls do nothing.
     * State is kept until reset().
     */
    public static synchronized void start() throws IOException {
        Object other = System.getProperties().get(RUNNING); // started by this class's copy in another sandbox
        // Another sandbox's copy of this class holds its own null or older server field. So only
        // the copy that started the running server returns here. Any other copy stops that server
        // and binds the port afresh, so requests reach this copy's static state.
        if (server != null && server == other) return;
        if (other instanceof HttpServer) ((HttpServer) other).stop(0);
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        s.createContext("/", WebServer::exchange);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "web-server-standin");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        server = s;
        System.getProperties().put(RUNNING, s);
    }

    /** Stops the running server, whichever sandbox's copy of this class started it. */
    public static synchronized void stop() {
        Object running = System.getProperties().remove(RUNNING);
        if (running instanceof HttpServer) ((HttpServer) running).stop(0);
        server = null;
    }

    /** Forgets every user, code, record and upload, and the settings below go back to their defaults. */
    public static synchronized void reset() {
        users.clear();
        accounts.clear();
        thirdParty.clear();
        codes.clear();
        flights.clear();
        files.clear();
        shares.clear();
        records.clear();
        exempt.clear();
        nextId = 10001;
        nextN = 1;
        appRelease = firmwareRelease = cameraRelease = null;
        airports = null;
        country = "中国";
        configFile = "{}";
        files.put("files/picture.png", PNG);
        files.put("files/manual_quick_start.pdf", pdf("Quick start"));
        files.put("files/manual_user_guide.pdf", pdf("User guide"));
        File video = new File("src/main/res/raw/turnon_your_drone.mp4");
        try {
            if (video.isFile()) files.put("files/help_video.mp4", Files.readAllBytes(video.toPath()));
        } catch (IOException ignored) {
        }
    }

    // ---- what tests read and set ----

    /** The last SMS code sent to that phone number or email, or null. */
    public static synchronized String smsCode(String account) {
        String[] c = codes.get(account);
        return c == null ? null : c[0];
    }

    /** What the app uploaded under kind: feedback, client_info, unlock_status, hdop, no_fly, user_action. */
    public static synchronized List<Map<String, String>> records(String kind) {
        return new ArrayList<>(list(kind));
    }

    /** A newer app (versionCode code) with its APK; null = no newer version. */
    public static synchronized void setAppRelease(int code, String versionName, byte[] apk) {
        appRelease = release(code, versionName, "ELRALIOPlay_" + versionName + ".apk", apk);
    }

    /** A newer drone firmware (version value code, e.g. 12560) with its image; null = no newer firmware. */
    public static synchronized void setFirmwareRelease(int code, String versionName, byte[] image) {
        firmwareRelease = release(code, versionName, "elralio_copter_firmware_" + code + ".bin", image);
    }

    /** A newer ball-camera firmware (version like "2.24") with its zip, served under apk/temp/; null = no newer version. */
    public static synchronized void setCameraRelease(String version, byte[] zip) {
        cameraRelease = release(0, version, "AmbaSysFW_" + version + ".zip", zip);
        if (zip != null) files.put("apk/temp/" + cameraRelease.file, files.remove("apk/" + cameraRelease.file));
    }

    /** A no-fly zone set (the app's airports JSON with its "version"); offered to apps holding an older version. */
    public static synchronized void setAirports(String json) {
        airports = json;
    }

    /** The country the IP area lookup reports ("中国" makes the app pick its Chinese servers). */
    public static synchronized void setCountry(String name) {
        country = name;
    }

    /** Whether the user may fly without the no-fly zone judgement (FORBIDEN_AREA_JUDGE answers "1"). */
    public static synchronized void setNoFlyExempt(String userId, boolean yes) {
        exempt.remove(userId);
        if (yes) exempt.add(userId);
    }

    private static Release release(int code, String version, String file, byte[] data) {
        if (data == null) return null;
        Release r = new Release();
        r.code = code;
        r.version = version;
        r.file = file;
        r.data = data;
        r.content = "Version " + version;
        files.put("apk/" + file, data);
        return r;
    }

    // ---- HTTP ----

    static final class Req {
        final String path;
        final Map<String, String> f = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> names = new HashMap<>();
        String range;

        Req(String path) {
            this.path = path;
        }

        String p(int i) {
            return f.get("param" + i);
        }
    }

    /** A file answer: bytes and their type. */
    static final class Body {
        final byte[] data;
        final String type;

        Body(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }
    }

    private static void exchange(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex.getRequestURI().getPath());
            r.range = ex.getRequestHeaders().getFirst("Range");
            form(r, ex.getRequestURI().getRawQuery());
            byte[] in = read(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                // The boundary is everything after boundary=, so, unlike parsers that strip
                // quotes, a quoted boundary or a following parameter stays in the mark and no part
                // is found.
                multipart(r, in, type.substring(type.indexOf("boundary=") + 9));
            } else {
                // Any other body is read as URL-encoded fields whatever its type. Because the
                // query was read first, a body field replaces a query field of the same name.
                form(r, new String(in, StandardCharsets.UTF_8));
            }
            Object answer;
            synchronized (WebServer.class) {
                // Handlers run one at a time under the class lock, the same lock the public
                // setters take, although the executor may run exchanges on many threads.
                answer = dispatch(r);
            }
            if (answer == null) {
                send(ex, 404, "text/plain; charset=UTF-8", "Not found".getBytes(StandardCharsets.UTF_8), null);
            } else if (answer instanceof Body) {
                Body b = (Body) answer;
                send(ex, 200, b.type, b.data, r.range);
            } else {
                String text = answer instanceof String ? (String) answer : GSON.toJson(answer);
                boolean html = text.startsWith("<!DOCTYPE html>");
                send(ex, 200, (html ? "text/html" : "text/plain") + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8), null);
            }
        } catch (RuntimeException e) {
            // A parse or handler failure gives status 500 with an empty body. Examples are a part
            // with no blank line after its headers or a bad percent escape.
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0], null);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data, String range) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        int from = 0, to = data.length - 1;
        // Only one range that starts with a number is honoured. On 100 bytes, bytes=10- gives 206
        // with bytes 10-99/100, and bytes=200- gives 416. A suffix range such as bytes=-20 is not
        // matched, so the whole file goes with 200. Of a list of ranges only the first is sent,
        // unlike servers that answer with several parts.
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (m != null && m.find()) {
            from = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            status = 206;
        }
        int length = to - from + 1;
        // HttpServer takes -1 as no body, whereas 0 would start a chunked body, so an empty file
        // is sent as a bare 200.
        ex.sendResponseHeaders(status, length == 0 ? -1 : length);
        if (length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data, from, length);
            }
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void form(Req r, String text) throws UnsupportedEncodingException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            // A pair without '=' or with an empty name is dropped; URLDecoder also turns '+' into
            // a space.
            if (eq > 0) r.f.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void multipart(Req r, byte[] body, String boundary) {
        byte[] mark = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, mark, 0);
        while (at >= 0) {
            // Lines are assumed to end in CRLF. The closing --boundary-- mark has no later mark,
            // so the loop stops there.
            int start = at + mark.length + 2; // past the boundary and its CRLF
            int next = indexOf(body, mark, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            // The part's bytes run to two before the next mark, leaving out the CRLF that belongs
            // to the delimiter.
            byte[] value = new byte[next - 2 - (headEnd + 4)];
            System.arraycopy(body, headEnd + 4, value, 0, value.length);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                if (file.find()) {
                    r.files.put(name.group(1), value);
                    r.names.put(name.group(1), file.group(1));
                } else {
                    r.f.put(name.group(1), new String(value, StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- endpoints ----

    private static Object dispatch(Req r) {
        // An /en/ prefix is cut so English requests reach the same handlers; for example,
        // /en/get_faq is answered as /get_faq.
        String path = r.path.startsWith("/en/") ? r.path.substring(3) : r.path;
        if (path.startsWith("/apk/") || path.startsWith("/files/")) return file(path.substring(1));
        if (path.startsWith("/portrait/")) return file("portrait/" + path.substring(10));
        if (path.startsWith("/user_ico/")) return file("portrait/" + path.substring(10));
        if (path.startsWith("/track/")) return track(path.substring(7));
        if (path.startsWith("/share/video/")) return shareVideoPage(path.substring(13));
        if (path.startsWith("/share/ranking/")) return rankingPage(path.substring(15));
        switch (path) {
            case "/user/validate": return validate(r);
            case "/user/smslogin": return smsLogin(r);
            case "/user_register": return register(r);
            case "/user_forget_pw":
            case "/user/find_pw": return forgetPassword(r);
            case "/get_user_pw": return passwordLogin(r);
            case "/third_login": return thirdLogin(r);
            case "/get_profile": return getProfile(r);
            case "/update_profile": return updateProfile(r);
            case "/sign": return updateSign(r);
            case "/get_user_ico": return userIcons(r);
            case "/search_user": return searchUser(r);
            case "/set_flight_total": return setFlight(r);
            case "/get_flight_total": return flightTotal(r);
            case "/get_flight_times": return flightTimes(r);
            case "/get_flight_list":
            case "/new_get_flight_list": return flightList(r);
            case "/flight_ranking": return users.containsKey(r.p(1)) ? ranking(r.p(1)) : "-2";
            case "/get_ranking_share_link": return rankingShareLink(r);
            case "/forbiden_area_judge": return exempt.contains(r.p(1)) ? "1" : "0";
            case "/no_fly_zone_record": return store("no_fly", r, "id", "latlng", "time");
            case "/airports_version": return airportsVersion(r);
            case "/get_need_write_to_ghost_param": return ghostParam(r);
            case "/collect_drone_unlock_status": return store("unlock_status", r, "type");
            case "/client_info_collect": return store("client_info", r, "", "os", "type");
            case "/hdop_data_upload": return hdop(r);
            case "/upload_user_action": return userActions(r);
            case "/feedback": return feedback(r);
            case "/pre_upload": return preUpload(r);
            case "/file/upload2":
            case "/file/upload_internal2": return uploadVideo(r);
            case "/version_update": return versionUpdate(r);
            case "/get_ballcamera_version": return cameraVersion(r);
            case "/official_function": return officialFunction(r);
            case "/get_faq": return faq(r);
            case "/manual": return manuals(r);
            case "/userinfo/get_app_video.php": return helpVideos(r);
            case "/iplookup/iplookup.php": return map("ret", 1, "country", country, "province", "", "city", "");
            case "/config_file": return configFile;
            case "/agreement/ch": return page("用户协议", "使用本应用即表示您同意本协议。");
            case "/agreement/en": return page("Terms of service", "By using this app you agree to these terms.");
            case "/official": return page("Official functions", "What the drone can do.");
            case "/download/ghost1": return page("Downloads", "The app for the first drone generation.");
            case "/download/firmware": return page("Downloads", "The firmware upgrade tool for computers.");
            case "/": return page("Welcome", "The maker's web site.");
            default: return null;
        }
    }

    private static Body file(String key) {
        byte[] data = files.get(key);
        if (data == null) return null;
        String type = key.endsWith(".png") ? "image/png" : key.endsWith(".jpg") || key.endsWith(".jpeg") || key.endsWith(".JPEG")
                ? "image/jpeg" : key.endsWith(".pdf") ? "application/pdf" : key.endsWith(".mp4") ? "video/mp4"
                : key.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        return new Body(data, type);
    }

    // account

    private static boolean wellFormed(String account) {
        return account != null && (MOBILE.matcher(account).matches() || EMAIL.matcher(account).matches());
    }

    /** param1 account, param2 "1" register / "2" password / "3" login, param3 language. */
    private static String validate(Req r) {
        String account = r.p(1), label = r.p(2);
        if (!wellFormed(account)) return "-1";
        if ("1".equals(label) && accounts.containsKey(account)) return "-3";
        if ("2".equals(label) && !accounts.containsKey(account)) return "-2";
        if (!"1".equals(label) && !"2".equals(label) && !"3".equals(label)) return "0";
        // The code is always six digits: a draw of 4821 is sent as 004821.
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(account, new String[]{code, String.valueOf(System.currentTimeMillis())});
        System.out.println("SMS code for " + account + ": " + code);
        return "1";
    }

    /** 1 = right, 0 = none sent or wrong, -1 = expired. A right code is used up. */
    private static int checkCode(String account, String code) {
        String[] c = codes.get(account);
        if (c == null || code == null || !c[0].equals(code.trim())) return 0;
        codes.remove(account);
        // A matching code is removed even when it is too old, so after -1 the app must ask for a
        // new one. A code checked eleven minutes after sending is 660000 ms old, over the 600000
        // ms limit.
        return System.currentTimeMillis() - Long.parseLong(c[1]) > CODE_LIFE_MS ? -1 : 1;
    }

    private static User newUser(String account, String password) {
        User u = new User();
        u.id = String.valueOf(nextId++);
        u.account = account == null ? "" : account;
        u.password = password == null ? "" : password;
        u.nick = account == null ? "" : account;
        users.put(u.id, u);
        if (account != null) accounts.put(account, u.id);
        return u;
    }

    private static Object loggedIn(User u) {
        u.lastTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        return map("id", u.id, "password", u.password);
    }

    /** param1 phone, param2 code: the user (made on first login) as {id, password}; -1 format, -2 wrong code. */
    private static Object smsLogin(Req r) {
        String account = r.p(1);
        if (!wellFormed(account)) return "-1";
        if (checkCode(account, r.p(2)) != 1) return "-2";
        String id = accounts.get(account);
        return loggedIn(id == null ? newUser(account, "") : users.get(id));
    }

    /** param1 account, param2 password, param3 code. */
    private static Object register(Req r) {
        String account = r.p(1), password = r.p(2);
        if (!wellFormed(account)) return "-1";
        if (password == null || password.isEmpty()) return "0";
        if (accounts.containsKey(account)) return "-4";
        if (!codes.containsKey(account)) return "-2";
        if (checkCode(account, r.p(3)) != 1) return "-5";
        return loggedIn(newUser(account, password));
    }

    /** param1 account, param2 new password, param3 code: "1" when changed. */
    private static String forgetPassword(Req r) {
        String account = r.p(1), password = r.p(2), code = r.p(3);
        if (isBlank(account) || isBlank(password) || isBlank(code)) return "-1";
        String id = accounts.get(account);
        if (id == null) return "-2";
        int c = checkCode(account, code);
        if (c == 0) return "-3";
        if (c < 0) return "-4";
        users.get(id).password = password;
        return "1";
    }

    /** param1 account, param2 password. */
    private static Object passwordLogin(Req r) {
        if (!wellFormed(r.p(1))) return "-1";
        String id = accounts.get(r.p(1));
        if (id == null) return "-2";
        User u = users.get(id);
        // Users made by SMS or third-party login have an empty password, so password login never
        // succeeds for them.
        return u.password.isEmpty() || !u.password.equals(r.p(2)) ? "-3" : loggedIn(u);
    }

    /** nick, ico, gender; param1 open id (WeChat: union id), param2 platform code (201/203/301), param3 WeChat open id. */
    private static Object thirdLogin(Req r) {
        if (isBlank(r.p(1)) || isBlank(r.p(2))) return "-6";
        String key = r.p(2) + ":" + r.p(1);
        String id = thirdParty.get(key);
        User u;
        if (id == null) {
            u = newUser(null, "");
            u.nick = r.f.containsKey("nick") ? r.f.get("nick") : "";
            u.ico = r.f.containsKey("ico") ? r.f.get("ico") : "";
            u.sex = parseInt(r.f.get("gender"), 1);
            thirdParty.put(key, u.id);
        } else {
            u = users.get(id);
        }
        return loggedIn(u);
    }

    // profile

    /** param1 id: the ProfileBean fields, or -2. */
    private static Object getProfile(Req r) {
        User u = users.get(r.p(1));
        if (u == null) return "-2";
        return map("id", u.id, "nick", u.nick, "sex", u.sex, "location", u.location, "last_location", u.lastLocation,
                "last_time", u.lastTime, "ico", u.ico, "account", u.account, "birthday", u.birthday, "sign", u.sign);
    }

    /** code = authCode(id, sex, birthday), nick, loc, ico (a file). */
    private static String updateProfile(Req r) {
        String[] a = authCode(r.f.get("code"));
        if (a == null || a.length != 3) return "-6";
        User u = users.get(a[0]);
        if (u == null) return "-2";
        u.sex = parseInt(a[1], u.sex);
        u.birthday = a[2];
        if (r.f.containsKey("nick")) u.nick = r.f.get("nick");
        if (r.f.containsKey("loc")) u.location = r.f.get("loc");
        byte[] ico = r.files.get("ico");
        if (ico != null) {
            u.ico = u.id + "_" + (nextN++) + ".jpg";
            files.put("portrait/" + u.ico, ico);
        }
        return "1";
    }

    /** code = authCode(id, "", ""), sign. */
    private static String updateSign(Req r) {
        String[] a = authCode(r.f.get("code"));
        if (a == null) return "-6";
        User u = users.get(a[0]);
        if (u == null) return "-2";
        u.sign = r.f.containsKey("sign") ? r.f.get("sign") : "";
        return "1";
    }

    /** param1 id: [{id, ico}] of the other users that have a portrait. */
    private static Object userIcons(Req r) {
        List<Object> list = new ArrayList<>();
        for (User u : users.values()) if (!u.id.equals(r.p(1)) && !u.ico.isEmpty()) list.add(map("id", u.id, "ico", u.ico));
        return list;
    }

    /** param1 name, param2 own id: [{id, nick, ico}] whose nick or account holds the name. */
    private static Object searchUser(Req r) {
        List<Object> list = new ArrayList<>();
        String name = r.p(1) == null ? "" : r.p(1).trim();
        if (name.isEmpty()) return list;
        for (User u : users.values()) {
            if (!u.id.equals(r.p(2)) && (u.nick.contains(name) || u.account.contains(name))) list.add(map("id", u.id, "nick", u.nick, "ico", u.ico));
        }
        return list;
    }

    // flights

    /** code = authCode(distance, seconds, height), id, lng, lat, category, record, time, timezone. */
    private static String setFlight(Req r) {
        String[] a = authCode(r.f.get("code"));
        if (a == null || a.length != 3 || !users.containsKey(r.f.get("id")) || isBlank(r.f.get("time"))) return "-6";
        Flight f = new Flight();
        f.n = nextN++;
        f.distance = (int) parseDouble(a[0]);
        f.seconds = (int) parseDouble(a[1]);
        f.height = (int) parseDouble(a[2]);
        f.userId = r.f.get("id");
        f.lng = r.f.get("lng");
        f.lat = r.f.get("lat");
        f.category = r.f.get("category");
        f.record = r.f.containsKey("record") ? r.f.get("record") : "";
        f.time = r.f.get("time");
        f.timezone = r.f.get("timezone");
        flights.add(f);
        users.get(f.userId).lastLocation = f.lat + "," + f.lng;
        return "1";
    }

    private static List<Flight> flightsOf(String id) {
        List<Flight> list = new ArrayList<>();
        for (Flight f : flights) if (f.userId.equals(id)) list.add(f);
        // Times are compared as text, so newest-first order holds for zero-padded, year-first
        // times. Other handlers cut the first 7 or 10 characters of the time, so a shorter time
        // fails those requests with 500.
        Collections.sort(list, (x, y) -> y.time.compareTo(x.time));
        return list;
    }

    /** param1 id: totals {distance, seconds, height, times, record[]}. */
    private static Object flightTotal(Req r) {
        if (!users.containsKey(r.p(1))) return "-2";
        int distance = 0, seconds = 0, height = 0;
        List<Object> record = new ArrayList<>();
        for (Flight f : flightsOf(r.p(1))) {
            distance += f.distance;
            seconds += f.seconds;
            height += f.height;
            record.add(map("date", f.time, "distance", f.distance, "height", f.height, "seconds", f.seconds));
        }
        return map("distance", String.valueOf(distance), "seconds", String.valueOf(seconds), "height", String.valueOf(height),
                "times", String.valueOf(record.size()), "record", record);
    }

    /** param1 id: flights in the touch-to-go/waypoint modes (categories 0, 4) and the avatar modes (1, 5, 6). */
    private static Object flightTimes(Req r) {
        if (!users.containsKey(r.p(1))) return "-2";
        int waypoint = 0, avatar = 0;
        for (Flight f : flightsOf(r.p(1))) {
            if ("0".equals(f.category) || "4".equals(f.category)) waypoint++;
            if ("1".equals(f.category) || "5".equals(f.category) || "6".equals(f.category)) avatar++;
        }
        return map("waypoint", waypoint, "avatar", avatar);
    }

    /** param1 id: {"yyyy-MM": [{date, distance, height, seconds, details (track URL), city}]}, newest first. */
    private static Object flightList(Req r) {
        if (!users.containsKey(r.p(1))) return "-2";
        Map<String, List<Object>> months = new LinkedHashMap<>();
        for (Flight f : flightsOf(r.p(1))) {
            String month = f.time.substring(0, 7);
            if (!months.containsKey(month)) months.put(month, new ArrayList<>());
            months.get(month).add(map("date", f.time, "distance", String.valueOf(f.distance), "height", String.valueOf(f.height),
                    "seconds", String.valueOf(f.seconds), "details", BASE + "/track/" + f.n, "city", f.lat + "," + f.lng));
        }
        return months;
    }

    /** The flight's track file: a header record (its fields 6 and 7 the locked latitude and longitude), then the app's records. */
    private static Body track(String n) {
        for (Flight f : flights) {
            if (!String.valueOf(f.n).equals(n)) continue;
            String header = String.join("~", String.valueOf(f.n), f.userId, f.time, String.valueOf(f.distance),
                    String.valueOf(f.seconds), String.valueOf(f.height), f.lat, f.lng);
            return new Body((header + "|" + f.record).getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
        }
        return null;
    }

    /** Distance flown per user today, in the last 7 days and in all: ranked lists and the asker's own standing. */
    private static Map<String, Object> ranking(String me) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String today = day.format(new Date());
        // If today is the 10th of a month, the week window runs from the 4th through the 10th,
        // seven days counting both ends.
        String weekStart = day.format(new Date(System.currentTimeMillis() - 6L * 24 * 3600 * 1000));
        Map<String, Object> answer = new LinkedHashMap<>();
        Map<String, Object> mine = new LinkedHashMap<>();
        String[] names = {"day", "week", "total"};
        String[] mineNames = {"Day", "Week", "Total"};
        int dayMax = 0;
        for (int p = 0; p < 3; p++) {
            final Map<String, Integer> sums = new HashMap<>();
            for (Flight f : flights) {
                String date = f.time.substring(0, 10);
                boolean in = p == 2 || (p == 0 ? date.equals(today) : date.compareTo(weekStart) >= 0 && date.compareTo(today) <= 0);
                if (!in) continue;
                sums.put(f.userId, (sums.containsKey(f.userId) ? sums.get(f.userId) : 0) + f.distance);
                if (p == 0 && f.userId.equals(me)) dayMax = Math.max(dayMax, f.distance);
            }
            List<String> ids = new ArrayList<>(sums.keySet());
            Collections.sort(ids, (x, y) -> sums.get(y) - sums.get(x));
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ids.size() && i < 50; i++) {
                User u = users.get(ids.get(i));
                list.add(map("rank", i + 1, "nick", u.nick, "ico", icoUrl(u), "count", sums.get(ids.get(i))));
            }
            answer.put(names[p] + "List", list);
            // A user with no flight in the period has indexOf -1, so rank 0. Ranks count every
            // user with a sum, even though each list stops at 50.
            mine.put("my" + mineNames[p] + "Rank", ids.indexOf(me) + 1);
            mine.put("my" + mineNames[p] + "Distance", sums.containsKey(me) ? sums.get(me) : 0);
        }
        User u = users.get(me);
        mine.put("myDayMaxDistance", dayMax);
        mine.put("myIco", icoUrl(u));
        mine.put("myNick", u.nick);
        answer.put("myCount", mine);
        return answer;
    }

    private static String icoUrl(User u) {
        return u.ico.isEmpty() || u.ico.startsWith("http://") || u.ico.startsWith("https://") ? u.ico : BASE + "/portrait/" + u.ico;
    }

    /** data (the ranking answer), param1 id, param2 share type, param3 language: a link to a page, or -1. */
    private static String rankingShareLink(Req r) {
        if (isBlank(r.f.get("data")) || !users.containsKey(r.p(1))) return "-1";
        Map<String, String> share = map("id", r.p(1), "type", r.p(2) == null ? "" : r.p(2), "data", r.f.get("data"));
        list("ranking_share").add(share);
        return BASE + "/share/ranking/" + list("ranking_share").size();
    }

    @SuppressWarnings("unchecked")
    private static String rankingPage(String n) {
        int i = parseInt(n, 0);
        if (i < 1 || i > list("ranking_share").size()) return null;
        Map<String, String> share = list("ranking_share").get(i - 1);
        Map<String, Object> data = GSON.fromJson(share.get("data"), Map.class);
        Object rows = data.get(share.get("type") + "List");
        if (rows == null) rows = data.get("totalList");
        StringBuilder html = new StringBuilder();
        if (rows instanceof List) {
            for (Object row : (List<Object>) rows) {
                Map<String, Object> m = (Map<String, Object>) row;
                html.append("<p>").append(((Number) m.get("rank")).intValue()).append(". ").append(m.get("nick")).append(" ")
                        .append(((Number) m.get("count")).intValue()).append(" m</p>");
            }
        }
        return page("Flight ranking", html.toString());
    }

    // no-fly zones, drone parameters, uploads

    /** param1 the app's no-fly set version: "1" when nothing newer, else the newer set. */
    @SuppressWarnings("unchecked")
    private static String airportsVersion(Req r) {
        int have = (int) parseDouble(r.p(1));
        if (have < 0) return "-6";
        if (airports == null) return "1";
        Object version = GSON.fromJson(airports, Map.class).get("version");
        return version instanceof Number && ((Number) version).intValue() > have ? airports : "1";
    }

    /** param1 "param", param2 firmware version value: the GPS parameters the drone gets written at unlock. */
    private static Object ghostParam(Req r) {
        if (!"param".equals(r.p(1)) || parseDouble(r.p(2)) < 0) return "-6";
        return map("GPS_DETE_TIME", 10, "GPS_DRNG", 5, "GPS_USE_APP", 1, "GPS_URNG", 3);
    }

    /** Keeps the named fields and the positional values (under the given names) of one upload. */
    private static String store(String kind, Req r, String... positional) {
        Map<String, String> m = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : r.f.entrySet()) if (!e.getKey().matches("param\\d+")) m.put(e.getKey(), e.getValue());
        for (int i = 0; i < positional.length; i++) if (!positional[i].isEmpty()) m.put(positional[i], r.p(i + 1));
        list(kind).add(m);
        return "1";
    }

    /** record (a file), param1 id. */
    private static String hdop(Req r) {
        byte[] record = r.files.get("record");
        if (record == null) return "-6";
        list("hdop").add(map("id", r.p(1), "record", new String(record, StandardCharsets.UTF_8)));
        return "1";
    }

    /** data "ms,command|…", param1 id, param2 time, param3 "0". */
    private static String userActions(Req r) {
        String data = r.f.get("data");
        if (isBlank(data) || !users.containsKey(r.p(1))) return "-1";
        for (String action : data.split("\\|")) {
            int comma = action.indexOf(',');
            if (comma > 0) list("user_action").add(map("id", r.p(1), "time", action.substring(0, comma), "command", action.substring(comma + 1)));
        }
        return "1";
    }

    /** code = authCode(id, "", email), content. */
    private static String feedback(Req r) {
        String[] a = authCode(r.f.get("code"));
        if (a == null || a.length != 3 || isBlank(r.f.get("content"))) return "-6";
        list("feedback").add(map("id", a[0], "email", a[2], "content", r.f.get("content")));
        return "1";
    }

    /** param1 id, param2 video file name: {image, url} if that video is already up, else -1. */
    private static Object preUpload(Req r) {
        String n = shares.get(r.p(1) + "/" + r.p(2));
        return n == null ? "-1" : map("image", BASE + "/files/share_" + n + ".jpg", "url", BASE + "/share/video/" + n);
    }

    /** video and image (files), param1 id: {url, image}, or -2 when the video is over 100 MB. */
    private static Object uploadVideo(Req r) {
        byte[] video = r.files.get("video"), image = r.files.get("image");
        if (video == null || image == null) return "-6";
        // The limit is 100000000 bytes, so a video of exactly that size is still accepted.
        if (video.length > 100000000) return "-2";
        String n = String.valueOf(nextN++);
        files.put("files/share_" + n + ".mp4", video);
        files.put("files/share_" + n + ".jpg", image);
        shares.put(r.p(1) + "/" + r.names.get("video"), n);
        return map("url", BASE + "/share/video/" + n, "image", BASE + "/files/share_" + n + ".jpg");
    }

    private static String shareVideoPage(String n) {
        if (!files.containsKey("files/share_" + n + ".mp4")) return null;
        return page("Shared video", "<video controls poster=\"/files/share_" + n + ".jpg\" src=\"/files/share_" + n + ".mp4\"></video>");
    }

    // versions and help content

    /**
     * param1 "android", param2 versionCode, param3 language (or code = authCode(type, version, language) and bt for the
     * drone firmware): "1" when nothing is newer, else the VersionInfo.
     */
    private static Object versionUpdate(Req r) {
        String type = r.p(1), current = r.p(2);
        if (r.f.containsKey("code")) {
            String[] a = authCode(r.f.get("code"));
            if (a == null || a.length != 3) return "-6";
            type = a[0];
            current = a[1];
        }
        double have = parseDouble(current);
        if (type == null || have < 0) return "-6";
        Release rel = "android".equals(type) ? appRelease : firmwareRelease;
        if (rel == null || rel.code <= have) return "1";
        Map<String, Object> info = map("code", rel.code, "version", rel.version, "content", rel.content, "url", rel.file,
                "forced", 0, "size", rel.data.length, "fwmd5", md5(rel.data), "btmd5", "", "bootload", "", "update", "");
        return info;
    }

    /** param1 "camera", param2 version × 100 ("223.0"), param3 language: "1", or {version, size, content, url, md5}. */
    private static Object cameraVersion(Req r) {
        double have = parseDouble(r.p(2));
        if (!"camera".equals(r.p(1)) || have < 0) return "-6";
        // Both sides are compared in hundredths: release 2.24 becomes 224 and an app holding 223.0
        // rounds to 223, so that app is offered the release.
        if (cameraRelease == null || Math.round(parseDouble(cameraRelease.version) * 100) <= Math.round(have)) return "1";
        return map("version", cameraRelease.version, "size", String.valueOf(cameraRelease.data.length),
                "content", cameraRelease.content, "url", cameraRelease.file, "md5", md5(cameraRelease.data));
    }

    /** param1 language ("0" Chinese). */
    private static Object officialFunction(Req r) {
        boolean zh = "0".equals(r.p(1));
        return map("title", zh ? "官方功能" : "Official functions", "content", zh ? "了解无人机的全部功能。" : "Everything the drone can do.",
                "picture", BASE + "/files/picture.png", "link", BASE + "/official");
    }

    /** param1 "question", param2 language ("0" Chinese): [{title, content}]. */
    private static Object faq(Req r) {
        if (!"question".equals(r.p(1))) return "-6";
        List<Object> list = new ArrayList<>();
        if ("0".equals(r.p(2))) {
            list.add(map("title", "如何连接无人机？", "content", "打开无人机和遥控盒，在飞行页面点击连接并选择设备。"));
            list.add(map("title", "如何升级固件？", "content", "连接无人机后，在侧边栏的升级项中按提示操作。"));
        } else {
            list.add(map("title", "How do I connect the drone?", "content", "Turn on the drone and its box, tap connect on the fly tab and pick it."));
            list.add(map("title", "How do I upgrade the firmware?", "content", "With the drone connected, open the upgrade row in the side menu."));
        }
        return list;
    }

    /** code = authCode("manual", language, ""): [{title, picture, url}]. */
    private static Object manuals(Req r) {
        String[] a = authCode(r.f.get("code"));
        if (a == null || !"manual".equals(a[0])) return "-6";
        List<Object> list = new ArrayList<>();
        list.add(map("title", "Quick start", "picture", BASE + "/files/picture.png", "url", BASE + "/files/manual_quick_start.pdf"));
        list.add(map("title", "User guide", "picture", BASE + "/files/picture.png", "url", BASE + "/files/manual_user_guide.pdf"));
        return list;
    }

    /** param1 "video" or "advanced", param2 language: [{title, picture, url}]. */
    private static Object helpVideos(Req r) {
        List<Object> list = new ArrayList<>();
        if ("video".equals(r.p(1))) {
            list.add(map("title", "Turn on your drone", "picture", BASE + "/files/picture.png", "url", BASE + "/files/help_video.mp4"));
        } else if ("advanced".equals(r.p(1))) {
            list.add(map("title", "Smart shots", "picture", BASE + "/files/picture.png", "url", BASE + "/files/help_video.mp4"));
        } else {
            return "-6";
        }
        return list;
    }

    // helpers

    private static List<Map<String, String>> list(String kind) {
        if (!records.containsKey(kind)) records.put(kind, new ArrayList<>());
        return records.get(kind);
    }

    @SuppressWarnings("unchecked")
    private static <V> Map<String, V> map(Object... kv) {
        Map<String, V> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], (V) kv[i + 1]);
        return m;
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                + "</h1>" + body + "</body></html>";
    }

    /** The three fields of an AuthCodeUtil code (Base64url text "a\nb\nc", ".", its MD5), or null if it does not check. */
    private static String[] authCode(String code) {
        if (code == null || code.indexOf('.') < 0) return null;
        String encoded = code.substring(0, code.lastIndexOf('.'));
        if (!md5(encoded.getBytes(StandardCharsets.UTF_8)).equals(code.substring(code.lastIndexOf('.') + 1))) return null;
        try {
            // The limit -1 keeps trailing empty fields, so a code for an id followed by two empty
            // fields still gives three fields.
            return new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8).split("\n", -1);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A one-page PDF showing title. */
    private static byte[] pdf(String title) {
        String stream = "BT /F1 24 Tf 72 720 Td (" + title + ") Tj ET";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            // The offsets are character counts, which equal byte offsets only because all the text
            // is sent as ISO-8859-1, one byte per character.
            xref.append(String.format("%010d 00000 n \n", out.length()));
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = out.length();
        out.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static int parseInt(String s, int otherwise) {
        try {
            // A null s throws on trim and is caught too, so a missing field gives the default.
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    /** The number in s, or -1 if there is none. */
    private static double parseDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
