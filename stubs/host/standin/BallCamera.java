/* Stand-in for the ball camera (a device): its HTTP interface as the app uses it, serving the files of a card folder,
   and its firmware channel. */
package standin;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * The camera at 127.0.0.1:{@link #PORT} (the CAMERA_* keys of production.properties). The card folder holds media
 * folders (100MEDIA, ...) served under /DCIM/. Endpoints: /info {"fw_ver"}; /DCIM/&lt;folder&gt;/ the folder's list
 * ({"files":[names]} below firmware 1.87, else {"files":[{file, ct, dur}]}, low-definition copies left out);
 * /listallfile {"files":[{file, folder, ct, dur}]} of every folder; /DCIM/&lt;folder&gt;/&lt;name&gt; the file (Range
 * answered with 206), "?act=thm" its thumbnail (a photo's Exif thumbnail, a video's .THM image), "?act=info"
 * {ct, w, h, size, dur}; /deletemediafile?name=&amp;folder= removes the file with its low-definition copy and .THM.
 * An empty card answers lists with 404 "Not found"; without a card everything but /info answers 503.
 * stallAfter/dropLink break one sending off partway (the link lost); ranges(name) tells which parts were asked for.
 * <p>
 * The firmware channel (RemoteCam) on {@link #CMD_PORT} and {@link #DATA_PORT}: one JSON object a line on the command
 * port. start_session answers a "token"; with it, put_file (param: a path under /tmp/SD0/, the card's root; size; md5)
 * answers the "offset" of bytes already held from an earlier put of the same file, continue_put_file answers, and the
 * file's bytes from there on come over a data-port connection. Once the connection closes the camera reports
 * {"type":"put_file_complete"} and, the zip unpacked, {"type":"unzip_file_complete","fw_size":its size}, or
 * {"type":"put_file_fail"}. burn_fw (param: the zip) burns its .bin, which begins "AMBA &lt;fw_ver&gt;" (see
 * {@link #firmware}), and restarts: /info reports the new fw_ver and the channel closes. Answers carry "rval" 0, or -1.
 */
public class BallCamera {
    public static final int PORT = 18081;
    /** an SSID the app takes for the camera's Wi-Fi (StaticValues.sBallCameraWifiSSID1 contained) */
    public static final String SSID = "ELRALIO-CAM-0001";
    /** the firmware channel's ports (CAMERA_CMD_PORT, CAMERA_DATA_PORT of production.properties) */
    public static final int CMD_PORT = 7878, DATA_PORT = 8787;
    private static final String CARD_ROOT = "/tmp/SD0/";
    private static final String[] MEDIA = {".jpg", ".jpeg", ".png", ".mp4", ".mov"};

    private final File card;
    private volatile String fwVer = "v2.23";
    private volatile boolean sdCard = true;
    private final List<String> ranges = new CopyOnWriteArrayList<String>(); // "name range" of each file sent
    private volatile String stallName;
    private volatile long stallBytes;
    private final CountDownLatch linkDropped = new CountDownLatch(1);
    private HttpServer server;
    private ServerSocket front;
    private ExecutorService pool;
    private ServerSocket cmdServer, dataServer;
    private int token;
    private File putFile; // the file being put, with its announced size and MD5, the bytes held and who asked
    private long putSize, putOffset;
    private String putMd5;
    private Writer putSession;

    public BallCamera(File card) {
        this.card = card;
    }

    public void setFwVer(String fwVer) {
        this.fwVer = fwVer;
    }

    /** false: no SD card in the camera */
    public void setSdCard(boolean inserted) {
        sdCard = inserted;
    }

    /**
     * The next sending of file name stops after that many bytes, as when the Wi-Fi signal fades, and stays so
     * until dropLink().
     */
    public void stallAfter(String name, long bytes) {
        stallBytes = bytes;
        stallName = name;
    }

    /** The stalled sending ends: the connection closes short of the length it announced. */
    public void dropLink() {
        linkDropped.countDown();
    }

    /** The Range header of each request for the file name ("" for the whole file), in order. */
    public List<String> ranges(String name) {
        List<String> asked = new ArrayList<String>();
        for (String r : ranges) {
            if (r.startsWith(name + " ")) {
                asked.add(r.substring(name.length() + 1));
            }
        }
        return asked;
    }

    public BallCamera start() throws IOException {
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ball-camera");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, null);
            } finally {
                ex.close();
            }
        });
        server.setExecutor(pool);
        server.start();
        // com.sun.net.httpserver always says "Not Found"; the camera says "Not found" (the app checks that reason),
        // so the port is a pass-through that lowers that one letter.
        front = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        pool.execute(() -> {
            while (!front.isClosed()) {
                try {
                    Socket c = front.accept();
                    Socket s = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
                    pipe(c, s, false);
                    pipe(s, c, true);
                } catch (IOException e) {
                    // closed
                }
            }
        });
        cmdServer = listen(CMD_PORT, this::command);
        dataServer = listen(DATA_PORT, this::data);
        return this;
    }

    public void stop() throws IOException {
        cmdServer.close();
        dataServer.close();
        front.close();
        server.stop(0);
        pool.shutdownNow();
    }

    private ServerSocket listen(int port, Consumer<Socket> handler) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        pool.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket c = server.accept();
                    pool.execute(() -> handler.accept(c));
                } catch (IOException e) {
                    // closed
                }
            }
        });
        return server;
    }

    /** a command connection of the firmware channel */
    private void command(Socket s) {
        try (Socket c = s; BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
            Writer out = new OutputStreamWriter(c.getOutputStream(), StandardCharsets.UTF_8);
            for (String line; (line = in.readLine()) != null; ) {
                JsonObject cmd = new Gson().fromJson(line, JsonObject.class);
                String name = cmd.get("cmd").getAsString();
                String param = cmd.has("param") ? cmd.get("param").getAsString() : "";
                File file = new File(card, param.startsWith(CARD_ROOT) ? param.substring(CARD_ROOT.length()) : "/");
                Map<String, Object> reply = new LinkedHashMap<String, Object>();
                reply.put("cmd", name);
                int rval = 0;
                if (name.equals("start_session")) {
                    reply.put("token", String.valueOf(++token));
                } else if (!cmd.has("token") || !cmd.get("token").getAsString().equals(String.valueOf(token))) {
                    rval = -1; // no session, or a stale one
                } else if (name.equals("put_file")) {
                    if (!sdCard || !param.startsWith(CARD_ROOT)) {
                        rval = -1;
                    } else synchronized (this) {
                        long size = cmd.get("size").getAsLong();
                        String md5 = cmd.get("md5").getAsString();
                        putOffset = file.equals(putFile) && md5.equals(putMd5) && file.length() < size ? file.length() : 0;
                        putFile = file;
                        putSize = size;
                        putMd5 = md5;
                        putSession = out;
                        reply.put("offset", putOffset);
                    }
                } else if (name.equals("continue_put_file")) {
                    rval = file.equals(putFile) && cmd.get("offset").getAsLong() == putOffset ? 0 : -1;
                } else if (name.equals("burn_fw")) {
                    burn(file);
                    return; // it restarts: the connection closes
                } else {
                    if (name.equals("cancel_put_file")) putFile = null;
                    if (name.equals("stop_session")) token++;
                    continue; // no answer
                }
                reply.put("rval", rval);
                send(out, reply);
            }
        } catch (IOException e) {
            // the app closed the channel
        }
    }

    /** a data connection: the bytes of the file being put, from its offset on */
    private void data(Socket s) {
        File file;
        long got;
        Writer session;
        synchronized (this) {
            file = putFile;
            got = putOffset;
            session = putSession;
        }
        try (Socket c = s; InputStream in = c.getInputStream()) {
            if (file == null) return;
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                out.setLength(got);
                out.seek(got);
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; got += n) out.write(b, 0, n);
            }
            if (got != putSize || !md5(file).equals(putMd5)) {
                send(session, report("put_file_fail"));
                return;
            }
            send(session, report("put_file_complete"));
            try (ZipInputStream zip = new ZipInputStream(new java.io.FileInputStream(file))) {
                int entries = 0;
                for (ZipEntry e; (e = zip.getNextEntry()) != null; entries++) {
                    Files.copy(zip, new File(file.getParentFile(), new File(e.getName()).getName()).toPath(),
                            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
                Map<String, Object> done = report(entries > 0 ? "unzip_file_complete" : "put_file_fail");
                if (entries > 0) done.put("fw_size", String.valueOf(file.length()));
                send(session, done);
            }
        } catch (IOException e) {
            // the link was lost
        }
    }

    private static Map<String, Object> report(String type) {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("type", type);
        return r;
    }

    private static synchronized void send(Writer out, Map<String, Object> message) throws IOException {
        out.write(new Gson().toJson(message) + "\n");
        out.flush();
    }

    /** burns the .bin unpacked from zip: the camera runs the fw_ver its first line names */
    private void burn(File zip) throws IOException {
        String[] bins = zip.getParentFile().list((dir, name) -> name.toLowerCase(Locale.ENGLISH).endsWith(".bin"));
        if (bins == null || bins.length == 0) return;
        String head = new String(Files.readAllBytes(new File(zip.getParentFile(), bins[0]).toPath()), StandardCharsets.ISO_8859_1);
        if (!head.startsWith("AMBA ") || head.indexOf('\n') < 0) return;
        fwVer = head.substring(5, head.indexOf('\n'));
    }

    private static String md5(File f) throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** A firmware zip for the camera: AmbaSysFW.bin, "AMBA &lt;fwVer&gt;" on its first line and then size filler bytes. */
    public static byte[] firmware(String fwVer, int size) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("AmbaSysFW.bin"));
            zip.write(("AMBA " + fwVer + "\n").getBytes(StandardCharsets.ISO_8859_1));
            byte[] filler = new byte[size];
            new java.util.Random(size).nextBytes(filler);
            zip.write(filler);
        }
        return out.toByteArray();
    }

    private void pipe(Socket from, Socket to, boolean fixReason) {
        byte[] pattern = "HTTP/1.1 404 Not F".getBytes();
        pool.execute(() -> {
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                byte[] b = new byte[8192];
                int matched = 0;
                for (int n; (n = in.read(b)) != -1; ) {
                    for (int i = 0; fixReason && i < n; i++) {
                        matched = b[i] == pattern[matched] ? matched + 1 : b[i] == pattern[0] ? 1 : 0;
                        if (matched == pattern.length) {
                            b[i] = 'f';
                            matched = 0;
                        }
                    }
                    out.write(b, 0, n);
                    out.flush();
                }
            } catch (IOException e) {
                // the other side closed
            } finally {
                try {
                    from.close();
                    to.close();
                } catch (IOException ignored) {
                }
            }
        });
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = new HashMap<String, String>();
        String q = ex.getRequestURI().getQuery();
        for (String pair : q == null ? new String[0] : q.split("&")) {
            int eq = pair.indexOf('=');
            query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        if (path.equals("/info")) {
            Map<String, String> info = new HashMap<String, String>();
            info.put("fw_ver", fwVer);
            send(ex, 200, new Gson().toJson(info).getBytes("UTF-8"));
        } else if (!sdCard) {
            send(ex, 503, null);
        } else if (path.equals("/deletemediafile")) {
            File f = new File(new File(card, query.get("folder")), query.get("name"));
            if (!f.isFile()) {
                send(ex, 404, null);
                return;
            }
            f.delete();
            new File(f.getParentFile(), lowDef(f.getName())).delete();
            new File(f.getParentFile(), base(f.getName()) + ".THM").delete();
            send(ex, 200, null);
        } else if (path.equals("/listallfile")) {
            List<Object> items = new ArrayList<Object>();
            File[] folders = card.listFiles(File::isDirectory);
            Arrays.sort(folders == null ? new File[0] : folders);
            for (File folder : folders == null ? new File[0] : folders) {
                items.addAll(list(folder, true, true));
            }
            sendList(ex, items);
        } else if (path.startsWith("/DCIM/")) {
            File f = new File(card, path.substring("/DCIM/".length()));
            if (f.isDirectory()) {
                sendList(ex, list(f, version() >= 1.87f, false));
            } else if (!f.isFile()) {
                send(ex, 404, null);
            } else if ("thm".equals(query.get("act"))) {
                File thm = new File(f.getParentFile(), base(f.getName()) + ".THM");
                byte[] image = isVideo(f.getName()) ? (thm.isFile() ? Files.readAllBytes(thm.toPath()) : null)
                        : exifThumbnail(Files.readAllBytes(f.toPath()));
                send(ex, image == null ? 404 : 200, image);
            } else if ("info".equals(query.get("act"))) {
                send(ex, 200, new Gson().toJson(fileInfo(f, false)).getBytes("UTF-8"));
            } else {
                sendFile(ex, f);
            }
        } else {
            send(ex, 404, null);
        }
    }

    /** its fw_ver as a number ("v2.23" is 2.23) */
    float version() {
        String v = fwVer.toLowerCase(Locale.ENGLISH);
        try {
            return Float.parseFloat(v.substring(v.indexOf('v') + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** the folder's media: bare names (old firmware, low-definition copies included), else detail records */
    private List<Object> list(File folder, boolean detailed, boolean withFolder) {
        List<Object> items = new ArrayList<Object>();
        String[] names = folder.list();
        Arrays.sort(names == null ? new String[0] : names);
        List<String> all = Arrays.asList(names == null ? new String[0] : names);
        for (String name : all) {
            boolean media = false;
            for (String ext : MEDIA) {
                media |= name.toLowerCase(Locale.ENGLISH).endsWith(ext);
            }
            if (!media) {
                continue;
            }
            if (!detailed) {
                items.add(name);
            } else if (!isLowDefCopy(name, all)) {
                Map<String, String> item = fileInfo(new File(folder, name), true);
                item.put("file", name);
                if (withFolder) {
                    item.put("folder", folder.getName());
                }
                items.add(item);
            }
        }
        return items;
    }

    private Map<String, String> fileInfo(File f, boolean brief) {
        Map<String, String> info = new LinkedHashMap<String, String>();
        info.put("ct", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(f.lastModified())));
        long dur = isVideo(f.getName()) ? durationMs(f) : -1;
        if (dur >= 0) {
            info.put("dur", String.valueOf(dur));
        }
        if (!brief) {
            info.put("size", String.valueOf(f.length()));
            try {
                BufferedImage image = isVideo(f.getName()) ? null : ImageIO.read(f);
                if (image != null) {
                    info.put("w", String.valueOf(image.getWidth()));
                    info.put("h", String.valueOf(image.getHeight()));
                }
            } catch (IOException e) {
                // not an image the JDK reads
            }
        }
        return info;
    }

    private void sendList(HttpExchange ex, List<Object> items) throws IOException {
        if (items.isEmpty()) {
            send(ex, 404, null); // reason "Not found": the app's empty-card answer
            return;
        }
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("files", items);
        send(ex, 200, new Gson().toJson(result).getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    /** the file, or exactly the asked "bytes=a-b" / "bytes=a-" / "bytes=-n" slice with 206 */
    private void sendFile(HttpExchange ex, File f) throws IOException {
        long size = f.length(), from = 0, to = size - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        ranges.add(f.getName() + " " + (range == null ? "" : range));
        long stallAt = f.getName().equals(stallName) ? stallBytes : -1;
        if (stallAt >= 0) {
            stallName = null;
        }
        String type = URLConnection.guessContentTypeFromName(f.getName());
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes=")) {
            String[] ends = range.substring(6).split("-", -1);
            if (ends[0].isEmpty()) {
                from = Math.max(0, size - Long.parseLong(ends[1].trim()));
            } else {
                from = Long.parseLong(ends[0].trim());
                to = ends[1].trim().isEmpty() ? size - 1 : Math.min(size - 1, Long.parseLong(ends[1].trim()));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                send(ex, 416, null);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        long length = to - from + 1;
        ex.sendResponseHeaders(range != null ? 206 : 200, length == 0 ? -1 : length);
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            in.seek(from);
            byte[] b = new byte[8192];
            OutputStream out = ex.getResponseBody();
            for (int n; length > 0 && (n = in.read(b, 0, (int) Math.min(b.length,
                    stallAt >= 0 ? Math.min(length, stallAt) : length))) > 0; length -= n) {
                out.write(b, 0, n);
                stallAt -= stallAt >= 0 ? n : 0;
                if (stallAt == 0) {
                    out.flush();
                    linkDropped.await();
                    return; // the exchange closes with fewer bytes than announced
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static boolean isVideo(String name) {
        String n = name.toLowerCase(Locale.ENGLISH);
        return n.endsWith(".mp4") || n.endsWith(".mov");
    }

    private static String base(String name) {
        return name.substring(0, name.lastIndexOf('.'));
    }

    /** the app's name of a video's low-definition copy: "…AA.MP4" -> "…AB.MP4", else "T" before the extension */
    public static String lowDef(String name) {
        return name.endsWith("AA.MP4") ? name.replace("AA.MP4", "AB.MP4") : base(name) + "T" + name.substring(name.lastIndexOf('.'));
    }

    private static boolean isLowDefCopy(String name, List<String> names) {
        for (String other : names) {
            if (!other.equals(name) && isVideo(other) && lowDef(other).equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** the JPEG thumbnail of IFD1 (JPEGInterchangeFormat/-Length) in a JPEG's Exif APP1, or null */
    static byte[] exifThumbnail(byte[] jpeg) {
        for (int p = 2; p + 4 <= jpeg.length && (jpeg[p] & 0xff) == 0xff && (jpeg[p + 1] & 0xff) != 0xda;
             p += 2 + num(jpeg, p + 2, 2, false)) {
            if ((jpeg[p + 1] & 0xff) != 0xe1 || !new String(jpeg, p + 4, 4).equals("Exif")) {
                continue;
            }
            int tiff = p + 10;
            boolean le = jpeg[tiff] == 'I';
            int ifd0 = tiff + num(jpeg, tiff + 4, 4, le);
            int next = num(jpeg, ifd0 + 2 + 12 * num(jpeg, ifd0, 2, le), 4, le);
            if (next == 0) {
                return null;
            }
            int ifd1 = tiff + next, offset = -1, length = -1;
            for (int e = ifd1 + 2; e < ifd1 + 2 + 12 * num(jpeg, ifd1, 2, le); e += 12) {
                int tag = num(jpeg, e, 2, le), value = num(jpeg, e + 8, num(jpeg, e + 2, 2, le) == 3 ? 2 : 4, le);
                offset = tag == 0x201 ? value : offset;
                length = tag == 0x202 ? value : length;
            }
            return offset < 0 || length <= 0 ? null : Arrays.copyOfRange(jpeg, tiff + offset, tiff + offset + length);
        }
        return null;
    }

    private static int num(byte[] b, int off, int n, boolean le) {
        int v = 0;
        for (int i = 0; i < n; i++) {
            v |= (b[off + i] & 0xff) << (8 * (le ? i : n - 1 - i));
        }
        return v;
    }

    /** the duration in ms from the movie header (moov/mvhd) of an MP4/MOV, or -1 */
    static long durationMs(File f) {
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            long p = 0, end = r.length();
            while (p + 8 <= end) {
                r.seek(p);
                long size = r.readInt() & 0xffffffffL;
                String type = new String(new byte[]{r.readByte(), r.readByte(), r.readByte(), r.readByte()}, "ISO-8859-1");
                int header = 8;
                if (size == 1) {
                    size = r.readLong();
                    header = 16;
                } else if (size == 0) {
                    size = end - p;
                }
                if (type.equals("moov")) {
                    end = p + size;
                    p += header;
                } else if (type.equals("mvhd")) {
                    boolean v1 = r.readInt() >>> 24 == 1;
                    r.skipBytes(v1 ? 16 : 8);
                    long timescale = r.readInt() & 0xffffffffL;
                    long duration = v1 ? r.readLong() : r.readInt() & 0xffffffffL;
                    return timescale == 0 ? -1 : duration * 1000 / timescale;
                } else if (size < header) {
                    return -1;
                } else {
                    p += size;
                }
            }
        } catch (IOException e) {
            // not a movie file
        }
        return -1;
    }

    /**
     * Makes the phone join Wi-Fi network ssid (SSID: the camera's), through Robolectric's shadows, and announce it as
     * Android does: the Wi-Fi network becomes the active one and a sticky CONNECTIVITY_ACTION is broadcast.
     */
    public static void setWifi(String ssid) {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        Shadows.shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
        WifiInfo info = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(info).setSSID(ssid);
        Shadows.shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Shadows.shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Fills card/100MEDIA with photos IMG0001.JPG… (320x240 JPEGs whose Exif APP1 holds an 80x60 JPEG thumbnail,
     * starting at byte 80) and videos VID000n.MP4 with their low-definition VID000nT.MP4 and VID000n.THM images
     * (copies of src/main/res/raw/turnon_your_drone.mp4); two files a day from 2018-06-01 10:00 on. Returns card.
     */
    public static File makeSampleCard(File card, int photos, int videos) throws IOException {
        File folder = new File(card, "100MEDIA");
        folder.mkdirs();
        byte[] movie = Files.readAllBytes(new File("src/main/res/raw/turnon_your_drone.mp4").toPath());
        long day = 24L * 3600 * 1000, first;
        try {
            first = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).parse("2018-06-01 10:00").getTime();
        } catch (java.text.ParseException e) {
            throw new IOException(e);
        }
        for (int i = 1; i <= photos + videos; i++) {
            Color color = Color.getHSBColor(i / 7f, 0.8f, 0.9f);
            List<File> made = new ArrayList<File>();
            if (i <= photos) {
                byte[] thumb = withoutApp0(jpeg(80, 60, color));
                ByteArrayOutputStream exif = new ByteArrayOutputStream();
                // TIFF header "II", IFD0 (Orientation 1), IFD1 (Compression 6, JPEGInterchangeFormat 68, -Length)
                exif.write(new byte[]{'E', 'x', 'i', 'f', 0, 0, 'I', 'I', 42, 0, 8, 0, 0, 0});
                exif.write(le(1, 2, 0x112, 2, 3, 2, 1, 4, 1, 4, 26, 4));
                exif.write(le(3, 2, 0x103, 2, 3, 2, 1, 4, 6, 4));
                exif.write(le(0x201, 2, 4, 2, 1, 4, 68, 4, 0x202, 2, 4, 2, 1, 4, thumb.length, 4, 0, 4));
                exif.write(thumb);
                byte[] main = withoutApp0(jpeg(320, 240, color));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe1,
                        (byte) ((exif.size() + 2) >> 8), (byte) (exif.size() + 2)});
                exif.writeTo(out);
                out.write(main, 2, main.length - 2);
                made.add(write(new File(folder, String.format(Locale.ENGLISH, "IMG%04d.JPG", i)), out.toByteArray()));
            } else {
                String name = String.format(Locale.ENGLISH, "VID%04d.MP4", i);
                made.add(write(new File(folder, name), movie));
                made.add(write(new File(folder, lowDef(name)), movie));
                made.add(write(new File(folder, base(name) + ".THM"), jpeg(80, 60, color)));
            }
            for (File f : made) {
                f.setLastModified(first + (i - 1) / 2 * day + (i - 1) * 60000L);
            }
        }
        return card;
    }

    private static File write(File f, byte[] bytes) throws IOException {
        Files.write(f.toPath(), bytes);
        return f;
    }

    private static byte[] jpeg(int w, int h, Color color) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillOval(w / 4, h / 4, w / 2, h / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** drops the JFIF APP0 segment that follows SOI, so SOI is followed by DQT (FF D8 FF DB) */
    private static byte[] withoutApp0(byte[] jpeg) {
        if ((jpeg[3] & 0xff) != 0xe0) {
            return jpeg;
        }
        int skip = 2 + num(jpeg, 4, 2, false);
        byte[] out = new byte[jpeg.length - skip];
        System.arraycopy(jpeg, 0, out, 0, 2);
        System.arraycopy(jpeg, 2 + skip, out, 2, jpeg.length - 2 - skip);
        return out;
    }

    /** little-endian bytes of (value, width) pairs */
    private static byte[] le(int... valueWidth) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < valueWidth.length; i += 2) {
            for (int b = 0; b < valueWidth[i + 1]; b++) {
                out.write(valueWidth[i] >> (8 * b));
            }
        }
        return out.toByteArray();
    }
}
