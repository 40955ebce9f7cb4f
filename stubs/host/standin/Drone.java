/**
 * Stand-in for the drone with its G-box relay box (a device): it answers CopterClient's protocol
 * (MAVLink 1.0 frames with start byte 0x19) over the RFCOMM socket that the app's own
 * BluetoothModule opens, handed over by {@link ShadowDrone}. It keeps its own state and a
 * tick-driven simulation: {@link #tick()} is 100 ms of drone time (read and answer what the app
 * sent, fly, stream telemetry); a background thread ticks every 100 ms, and a test may set
 * {@link #autoTick} false and tick by itself. Public fields are the drone's state; change them
 * inside {@code synchronized (drone)} while the thread runs.
 * <p>
 * Use: {@code @Config(shadows = {ShadowDrone.class, ShadowDrone.Adapter.class})}, then
 * {@code Drone drone = Drone.install();} (adapter on, drone bonded and discoverable as
 * {@link #NAME}), connect the app to {@link #MAC}, and {@code drone.stop()} after the test.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.FlightMode;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Drone {
    public static final String NAME = "ELRALIO UAV 3F0A";
    public static final String MAC = "00:1B:35:3F:0A:01";
    static final Map<String, Drone> AIR = new ConcurrentHashMap<>();
    private static final float DT = 0.1f;
    private static final double M = 111320; // metres per degree of latitude
    private static final int SYSID = 1;     // the drone's sysid and compid (the app's reader wants them equal)
    private static final Set<FlightMode> GPS_MODES = EnumSet.of(FlightMode.AUTO, FlightMode.GUIDED,
            FlightMode.LOITER, FlightMode.RTL, FlightMode.CIRCLE, FlightMode.POSITION);
    private static final String[] ACC_POSE = {"level", "on its LEFT side", "on its RIGHT side", "nose DOWN", "nose UP", "on its BACK"};
    private static final float[][] ACC_ANGLES = {{0, 0}, {-90, 0}, {90, 0}, {0, -90}, {0, 90}, {180, 0}}; // roll, pitch
    private static final float[] ACC_TRUE = {1.0021f, 0.9984f, 1.0013f, 0.9991f, 1.0017f, 1.0008f}; // the IMUs' scale errors
    private static final float[] MAG_EARTH = {350, -30, 250}, HARD_IRON = {35, -20, 60}, HARD_IRON2 = {-12, 44, -27};

    // the radio
    /** The G-box answers pages and inquiries (else connecting fails and a search finds nothing). */
    public volatile boolean inRange = true;
    /** The drone is on (else it sends nothing and ignores what it gets; the G-box link stays up). */
    public volatile boolean powered = true;
    /** The thread ticks; false: it only keeps reading the link (a pipe fails when its reader has gone) and tests call tick(). */
    public volatile boolean autoTick = true;
    BluetoothDevice device;

    // flight
    public FlightMode mode = FlightMode.ALT_HOLD;
    public boolean armed, balanced = true;
    public double lat = 22.5405, lng = 113.9340, homeLat = lat, homeLng = lng;
    /** alt in m above home, heading/roll/pitch in degrees (roll/pitch/heading are how it is held while landed). */
    public float alt, heading, roll, pitch, speed, climb;
    public float battery = 100, hdop = 0.8f;
    public int satellites = 12;
    /** RC channels 1..8 as the override messages set them, reported in RC_CHANNELS_RAW. */
    public final short[] rc = {1500, 1500, 1000, 1500, 1100, 1500, 1500, 1100};
    public final Map<String, Float> params = new LinkedHashMap<>();
    /** Mission items {command, p1, p2, p3, p4, lat, lng, alt, frame}; item 0 is home. */
    public List<float[]> mission = new ArrayList<>();

    // camera and gimbal
    public boolean cameraOn = true, sdCard = true, recording, videoMode = true, gyroInitialised = true;
    public long sdTotal = 16L << 30, sdFree = 15L << 30;
    public int photos, videos;
    public float cameraVersion = 2.0f;
    /** The ball camera on it, once the start or a test joins them: the camera's version is then the one it reports. */
    public BallCamera ballCamera;
    public final int[][] gimbalVersions = {{2, 1, 100}, {2, 1, 100}, {1, 3, 5}, {1, 0, 8}};
    /** Camera settings by their two selector bytes (81 0x 08 a b): photo size, photo quality, ISO, video quality, video size. */
    public final Map<Integer, Integer> cameraParams = new HashMap<>();
    public boolean gimbalSoftPitch, gimbalRateMode;

    // pairing
    /** The drone waits in bind mode, so a pairing request from the G-box completes. */
    public boolean pairable = true, paired;
    public int txId = 0x6A3B2C1D, rxId = 0x00C0FF11;

    // uploads
    /** The images flashed by complete uploads, by file type. */
    public final Map<CopterClient.FileType, byte[]> images = new HashMap<>();

    // internal state
    private final int[] rates = new int[13];
    private int t, rebootTicks, groundTicks, pairTicks, wp, task, rtlPhase, accStep, accBad, gimbalCal, gimbalCalSeq = -1, recTicks;
    private boolean takingOff, taskDone, rtlDone, lowRtl, lowLand, fsSuppressed, gpsModeChanged, up, wrote, wasAirborne;
    private double tLat, tLng, cLat, cLng, orbitAngle = Double.NaN, swept, vn, ve, vz;
    private float tAlt, rtlAlt, orbitR, orbitTurns, pullSpeed, legSpeed;
    private int reached;
    private Float yawTo;
    private double[] rally;
    private String accResult;
    private long camOffset = -400L * 24 * 3600 * 1000; // its clock is wrong until the app sets it
    private List<float[]> upload;
    private int uploadCount, upType, upCount, upNext, roundMin = -1, roundMax = -1, camSeq = -1, cmdSeq = -1, seq;
    private byte[] upImage, camReply, cmdReply;
    private final BitSet upGot = new BitSet();
    private boolean upBuffer;
    private BluetoothSocket socket;
    private InputStream in;
    private OutputStream out;
    private final byte[] rx = new byte[4096];
    private int rxLen;
    private Thread ticker;

    public Drone() {
        float[] v = {12552, 1, 3, 1.0021f, 0.9984f, 1.0013f, 0.9991f, 1.0017f, 1.0008f, -35, 20, -60, 12, -44, 27,
                4.5f, 0.12f, 0.12f, 0.003f, 0.12f, 0.12f, 0.003f, 5, 0.5f, 0.8f, 1, 0, 3000, 1000, 500, 500, 1, 20, 1, 1, 1, 0,
                1000, 1, 0.001f};
        String[] n = {"FIRMWARE_VERSION", "PRODUCT_SERIES", "BL_NUM", "INS_ACCSCAL_X", "INS_ACCSCAL_Y", "INS_ACCSCAL_Z",
                "INS_ACC2SCAL_X", "INS_ACC2SCAL_Y", "INS_ACC2SCAL_Z", "COMPASS_OFS_X", "COMPASS_OFS_Y", "COMPASS_OFS_Z",
                "COMPASS_OFS2_X", "COMPASS_OFS2_Y", "COMPASS_OFS2_Z", "STB_PIT_P", "RATE_PIT_P", "RATE_PIT_I", "RATE_PIT_D",
                "RATE_RLL_P", "RATE_RLL_I", "RATE_RLL_D", "INAV_TC_Z", "THR_ALT_P", "THR_ACCEL_P", "THR_ACCEL_I", "THR_ACCEL_D",
                "RTL_ALT", "RTL_ALT_FINAL", "WPNAV_SPEED", "WPNAV_LOIT_SPEED", "FS_POWER_RTL", "FS_BATT_PERCENT",
                "NOTI_ARMLED", "NOTI_GPSLED", "NOTI_HEADLED", "AUTO_VEDIO", "CIRCLE_RADIUS", "RALLY_TOTAL", "RALLY_LIMIT_KM"};
        for (int i = 0; i < n.length; i++) params.put(n[i], v[i]);
        mission.add(new float[]{16, 0, 0, 0, 0, (float) lat, (float) lng, 0, 0}); // as shipped: the take-off mission
        mission.add(new float[]{22, 0, 0, 0, 0, (float) lat, (float) lng, 10, 3}); // (home, take off to 10 m)
        cameraDefaults();
    }

    // ---------------------------------------------------------------- setup, time, link

    /**
     * Sets up the radio as the app finds it: adapter on, the drone bonded, discoverable under
     * {@link #NAME} at {@link #MAC} (search results come from ShadowDrone.Adapter); starts the tick thread.
     */
    public static Drone install() {
        for (Drone d : AIR.values()) d.stop();
        AIR.clear();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter radio = Shadow.extract(adapter);
        radio.setEnabled(true);
        Drone d = new Drone();
        d.device = adapter.getRemoteDevice(MAC);
        ShadowBluetoothDevice shadow = Shadow.extract(d.device);
        if (!(shadow instanceof ShadowDrone)) {
            throw new IllegalStateException("needs @Config(shadows = {ShadowDrone.class, ShadowDrone.Adapter.class})");
        }
        shadow.setName(NAME);
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter.getBondedDevices() != null) bonded.addAll(adapter.getBondedDevices());
        bonded.add(d.device);
        radio.setBondedDevices(bonded);
        AIR.put(MAC, d);
        d.start();
        return d;
    }

    /** Starts the background thread that ticks every 100 ms. */
    public synchronized void start() {
        if (ticker != null) return;
        ticker = new Thread(() -> {
            while (Thread.currentThread() == ticker) {
                try {
                    if (autoTick) tick();
                    else pull();
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }, "drone");
        ticker.setDaemon(true);
        ticker.start();
    }

    /** Ends the background thread (after a test). */
    public void stop() {
        Thread th;
        synchronized (this) {
            th = ticker;
            ticker = null;
        }
        if (th != null) th.interrupt();
    }

    /** Cuts the G-box link: the socket closes and the phone hears the ACL link drop. */
    public synchronized void cut() {
        drop();
    }

    /** Handles the drone on the ground: how it is held (degrees), as for calibrations. */
    public synchronized void hold(float roll, float pitch, float heading) {
        this.roll = roll;
        this.pitch = pitch;
        this.heading = heading;
    }

    public synchronized float param(String name) {
        Float v = params.get(name);
        return v == null ? 0 : v;
    }

    public synchronized void param(String name, float value) {
        params.put(name, value);
    }

    /**
     * Waits until cond holds (false after timeoutMs), running the main looper meanwhile with its
     * clock kept in step with real time, as the app's own timers are.
     */
    public static boolean waitFor(Callable<Boolean> cond, long timeoutMs) throws Exception {
        long last = System.currentTimeMillis(), end = last + timeoutMs;
        ShadowLooper main = ShadowLooper.shadowMainLooper();
        main.idle();
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            main.idleFor(Duration.ofMillis(now - last));
            last = now;
        }
        return true;
    }

    /** The socket ShadowDrone made for an RFCOMM connection to this drone. */
    synchronized void attach(BluetoothSocket s) {
        drop();
        ShadowBluetoothSocket shadow = Shadow.extract(s);
        socket = s;
        in = shadow.getOutputStreamSink();
        out = shadow.getInputStreamFeeder();
        rxLen = 0;
    }

    private void drop() {
        BluetoothSocket s = socket;
        socket = null;
        if (s == null) return;
        try {
            s.close();
            in.close();
            out.close();
        } catch (IOException ignored) {
        }
        if (up) broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        up = false;
    }

    private void broadcast(String action) {
        final Intent intent = new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(intent));
    }

    /** 100 ms of drone time: read and answer what came in, fly, stream. */
    public synchronized void tick() {
        t++;
        receive();
        if (rebootTicks > 0 && --rebootTicks == 0) { // restarted after a flash: on the ground, disarmed
            enter(FlightMode.ALT_HOLD);
            armed = false;
        }
        if (!powered || rebootTicks > 0) return;
        fly();
        if (pairTicks > 0 && pairable && ++pairTicks > 20) { // bound
            pairTicks = 0;
            paired = true;
            send(201, buf(9).put(0, (byte) 1).putInt(1, txId).putInt(5, rxId));
        }
        if (gimbalCal > 0 && gimbalCal < 30) gimbalCal++;
        if (recording && (sdFree -= 1L << 20) <= 0) {
            sdFree = 0;
            stopRecording();
        }
        if (recording) recTicks++;
        if (reached > 0) reached--;
        if (t % 10 == 0) heartbeat();
        if (due(1)) imu();
        if (due(2)) {
            sysStatus();
            gps();
        }
        if (due(3)) send(35, buf(22).putShort(4, rc[0]).putShort(6, rc[1]).putShort(8, rc[2]).putShort(10, rc[3])
                .putShort(12, rc[4]).putShort(14, rc[5]).putShort(16, rc[6]).putShort(18, rc[7]).put(21, (byte) 255));
        if (due(10)) attitude();
        if (due(11)) send(74, buf(20).putFloat(0, speed).putFloat(4, speed).putFloat(8, alt).putFloat(12, climb)
                .putShort(16, (short) heading).putShort(18, (short) (armed && alt > 0 ? clamp(50 + climb * 10, 0, 100) : 0)));
        if (wrote) write(new byte[]{0}); // line idle: the app's reader takes a frame only once a byte follows it
        wrote = false;
        if (rebootTicks < 0) rebootTicks = 20;
    }

    private boolean due(int stream) {
        return rates[stream] > 0 && t % Math.max(1, Math.round(10f / rates[stream])) == 0;
    }

    /** Takes what the app wrote off the link. */
    private synchronized void pull() {
        BluetoothSocket s = socket;
        if (s == null) return;
        if (!s.isConnected()) {
            if (up) drop(); // the app closed its socket
            return;
        }
        if (!up) {
            up = true;
            broadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
        }
        try {
            int n;
            while ((n = Math.min(in.available(), rx.length - rxLen)) > 0) rxLen += in.read(rx, rxLen, n);
        } catch (IOException e) {
            drop();
        }
    }

    private void receive() {
        pull();
        if (!powered || rebootTicks > 0) rxLen = 0;
        int i = 0;
        while (rxLen - i >= 8) {
            int n = rx[i + 1] & 0xFF;
            if (rx[i] != 0x19) {
                i++;
            } else if (rxLen - i < n + 8) {
                break;
            } else {
                byte[] f = Arrays.copyOfRange(rx, i, i + n + 8);
                int crc = crc(f);
                if ((f[n + 6] & 0xFF) != (crc & 0xFF) || (f[n + 7] & 0xFF) != (crc >> 8 & 0xFF)) {
                    i++;
                    continue;
                }
                try {
                    handle(f[5] & 0xFF, ByteBuffer.wrap(f, 6, n).slice().order(ByteOrder.LITTLE_ENDIAN));
                } catch (RuntimeException e) {
                    e.printStackTrace(); // a frame shorter than its id needs
                }
                i += n + 8;
            }
        }
        System.arraycopy(rx, i, rx, 0, rxLen - i);
        rxLen -= i;
    }

    private static int crc(byte[] f) {
        return CopterClient.crc_accumulate(CopterClient.GHOST_MESSAGE_CRCS[f[5] & 0xFF], CopterClient.crc_calculate(f));
    }

    private void send(int id, ByteBuffer payload) {
        byte[] p = payload.array(), f = new byte[p.length + 8];
        f[0] = 0x19;
        f[1] = (byte) p.length;
        f[2] = (byte) seq++;
        f[3] = f[4] = SYSID;
        f[5] = (byte) id;
        System.arraycopy(p, 0, f, 6, p.length);
        int crc = crc(f);
        f[f.length - 2] = (byte) crc;
        f[f.length - 1] = (byte) (crc >> 8);
        write(f);
        wrote = true;
    }

    private void write(byte[] f) {
        if (!up || !powered || rebootTicks > 0) return;
        try {
            out.write(f);
            out.flush();
        } catch (IOException e) {
            drop();
        }
    }

    private static ByteBuffer buf(int n) {
        return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static String name(ByteBuffer p, int off) {
        byte[] b = new byte[16];
        int n = 0;
        while (n < 16 && (b[n] = p.get(off + n)) != 0) n++;
        return new String(b, 0, n, StandardCharsets.US_ASCII);
    }

    // ---------------------------------------------------------------- what the app sends

    private void handle(int id, ByteBuffer p) {
        switch (id) {
            case 11: // SET_MODE
                setMode(modeOf(p.getInt(0)));
                break;
            case 20: // PARAM_REQUEST_READ
                sendParam(name(p, 4), p.getShort(0));
                break;
            case 23: { // PARAM_SET: a known name takes the value and is echoed
                String n = name(p, 6);
                if (params.containsKey(n)) params.put(n, p.getFloat(0));
                sendParam(n, -1);
                break;
            }
            case 39:
                missionItem(p);
                break;
            case 40: { // MISSION_REQUEST
                int s = p.getShort(0);
                if (s >= 0 && s < mission.size()) sendItem(s, mission.get(s));
                break;
            }
            case 43: // MISSION_REQUEST_LIST
                send(44, buf(4).putShort(0, (short) mission.size()).put(2, (byte) 255).put(3, (byte) 190));
                break;
            case 44: // MISSION_COUNT: (re)start an upload
                upload = new ArrayList<>();
                uploadCount = p.getShort(0);
                if (uploadCount <= 0) {
                    mission = upload;
                    upload = null;
                    missionAck();
                } else {
                    missionRequest(0);
                }
                break;
            case 45: // MISSION_CLEAR_ALL
                mission = new ArrayList<>();
                missionAck();
                break;
            case 66: { // REQUEST_DATA_STREAM
                int s = p.get(4), r = p.get(5) == 0 ? 0 : p.getShort(0);
                for (int i = 0; i < rates.length; i++) if (s == 0 || s == i) rates[i] = r;
                break;
            }
            case 70: // RC_CHANNELS_OVERRIDE
                for (int i = 0; i < 8; i++) stick(i, p.getShort(2 * i));
                break;
            case 200: // phone control: yaw, alt, channels
                for (int i = 0; i < 8; i++) stick(i, p.getShort(8 + 2 * i));
                if (p.getFloat(0) >= 0) yawTo = p.getFloat(0);
                break;
            case 76:
                command(p.getShort(28) & 0xFFFF, p);
                break;
            case 77: // the app steps the accelerometer calibration with acks of command 1
                if (p.getShort(0) == 1) accConfirm(p.get(2));
                break;
            case 131:
                packet(p.getShort(0) & 0xFFFF, p);
                break;
            case 175: { // RALLY_POINT: where RTL goes (0,0 clears it)
                int la = p.getInt(0), ln = p.getInt(4);
                rally = la == 0 && ln == 0 ? null : new double[]{la / 1e7, ln / 1e7};
                break;
            }
            case 183:
                cameraCommand(p);
                break;
            case 184:
                socketInfo(p);
                break;
            case 185:
                seats();
                break;
            case 187:
                ballcam(p);
                break;
            case 189:
                pullAway(p);
                break;
            case 190: // landing gear (120 retract, 0 lower): the 0/0 answer stops the app's resends
                send(190, buf(3));
                break;
            case 201: // SET_PAIR: 1 start, 0 stop
                pairTicks = p.get(0) == 1 ? Math.max(pairTicks, 1) : 0;
                break;
            default:
                break;
        }
    }

    private void sendParam(String n, int index) {
        List<String> names = new ArrayList<>(params.keySet());
        if (n.isEmpty() && index >= 0 && index < names.size()) n = names.get(index);
        Float v = params.get(n);
        if (v == null) return; // no such parameter: no answer
        ByteBuffer b = buf(25).putFloat(0, v).putShort(4, (short) names.size()).putShort(6, (short) names.indexOf(n)).put(24, (byte) 9);
        byte[] s = n.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < s.length && i < 16; i++) b.put(8 + i, s[i]);
        send(22, b);
    }

    private void ack(int command, int result) {
        send(77, buf(4).putShort(0, (short) command).put(2, (byte) result));
    }

    private void text(int severity, String s) {
        ByteBuffer b = buf(51).put(0, (byte) severity);
        byte[] bytes = s.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < bytes.length && i < 50; i++) b.put(1 + i, bytes[i]);
        send(253, b);
    }

    private void stick(int ch, short v) {
        if (v != 0 && v != -1) rc[ch] = v; // 0 and 0xFFFF leave the channel as it is
    }

    private void command(int cmd, ByteBuffer p) {
        float p1 = p.getFloat(0), p2 = p.getFloat(4), p3 = p.getFloat(8), p4 = p.getFloat(12), p5 = p.getFloat(16), p7 = p.getFloat(24);
        switch (cmd) {
            case 400: // COMPONENT_ARM_DISARM
                if (p1 == 1) {
                    boolean ok = armed || (stickMode(mode) && rc[2] <= 1150 && arm(false));
                    ack(cmd, ok ? 0 : 4);
                } else {
                    if (alt <= 0) armed = false;
                    ack(cmd, armed ? 4 : 0);
                }
                break;
            case 22: // TAKEOFF to p7 m: arms itself, GUIDED, climbs
                if (alt > 0 || (!armed && !arm(true))) {
                    ack(cmd, 4);
                } else {
                    enter(FlightMode.GUIDED);
                    tAlt = p7;
                    takingOff = true;
                    ack(cmd, 0);
                }
                break;
            case 115: // CONDITION_YAW: angle, speed, direction, relative
                yawTo = p4 == 1 ? heading + (p3 < 0 ? -p1 : p1) : p1;
                ack(cmd, 0);
                break;
            case 26: // low-battery RTL: p1 1 suppresses it, 0 allows it
                fsSuppressed = p1 == 1;
                ack(cmd, 0);
                break;
            case 241: // PREFLIGHT_CALIBRATION, p5 2 (new) or 1 (old): accelerometers
                if (armed || (p5 != 1 && p5 != 2)) {
                    ack(cmd, 4);
                    break;
                }
                if (accStep == 0) {
                    accStep = 1;
                    accBad = 0;
                    accResult = null;
                }
                ack(cmd, 0);
                accPrompt();
                break;
            case 23: // TELLCOPTER: p1 file type, p2 step
                tell((int) p1, (int) p2, p3, p4, p5);
                break;
            case 24: // FILE_TRANS_MODE: p1 1 = buffered rounds
                upBuffer = p1 == 1;
                ack(cmd, upImage == null ? 4 : 0);
                break;
            default:
                ack(cmd, 3); // unsupported
                break;
        }
    }

    // ---------------------------------------------------------------- modes and flight

    private static FlightMode modeOf(int v) {
        for (FlightMode m : FlightMode.values()) if (m.getValue() == v) return m;
        return null;
    }

    private static boolean stickMode(FlightMode m) {
        return m != FlightMode.AUTO && m != FlightMode.GUIDED && m != FlightMode.RTL && m != FlightMode.LAND && m != FlightMode.CIRCLE;
    }

    private int fix() {
        return satellites >= 6 ? 3 : satellites >= 4 ? 2 : 1;
    }

    private String preArm(boolean gps) {
        if (param("INS_ACCSCAL_X") == 1 && param("INS_ACCSCAL_Y") == 1 && param("INS_ACCSCAL_Z") == 1
                && param("INS_ACC2SCAL_X") == 1 && param("INS_ACC2SCAL_Y") == 1 && param("INS_ACC2SCAL_Z") == 1) return "PreArm: INS not calibrated";
        if (param("COMPASS_OFS_X") == 0 && param("COMPASS_OFS_Y") == 0 && param("COMPASS_OFS_Z") == 0) return "PreArm: Compass not calibrated";
        if (battery <= param("FS_BATT_PERCENT")) return "PreArm: low battery";
        if (!balanced) return "PreArm: Ghost not stable";
        if (gps && fix() < 3) return "3D Fix Failed";
        if (gps && hdop > 2) return "High GPS HDOP";
        return null;
    }

    private boolean arm(boolean gps) {
        String why = preArm(gps);
        if (why != null) {
            text(3, why);
            return false;
        }
        armed = true;
        homeLat = lat;
        homeLng = lng;
        rtlDone = false;
        groundTicks = 0;
        return true;
    }

    private void setMode(FlightMode m) {
        if (m == null || m == mode) return;
        if (GPS_MODES.contains(m) && fix() < 3) return; // refused: no GPS
        if (m == FlightMode.AUTO) startAuto(0);
        else enter(m);
    }

    /** Task 0 flies the mission (item 0 is home; from the ground item 1 must take off), 1 orbits, 2 pulls away. */
    private boolean startAuto(int task) {
        if (task == 0) {
            if (mission.size() < 2 || (alt <= 0 && mission.get(1)[0] != 22)) return false;
            if (!armed && !arm(true)) return false;
        }
        enter(FlightMode.AUTO);
        this.task = task;
        wp = 1;
        legSpeed = wpSpeed(); // until a DO_CHANGE_SPEED item sets another
        taskDone = false;
        return true;
    }

    private void enter(FlightMode m) {
        mode = m;
        yawTo = null;
        takingOff = false;
        orbitAngle = Double.NaN;
        tLat = lat;
        tLng = lng;
        tAlt = alt;
        if (m == FlightMode.RTL) {
            rtlPhase = 0;
            rtlDone = false;
            rtlAlt = Math.max(alt, param("RTL_ALT") / 100);
        } else if (m == FlightMode.CIRCLE) { // the centre is the radius ahead
            double r = param("CIRCLE_RADIUS") / 100, h = Math.toRadians(heading);
            cLat = lat + r * Math.cos(h) / M;
            cLng = lng + r * Math.sin(h) / (M * Math.cos(Math.toRadians(lat)));
        }
    }

    private void done() {
        taskDone = true;
        enter(FlightMode.LOITER);
    }

    private float wpSpeed() {
        return param("WPNAV_SPEED") / 100;
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static float stick(short v) {
        return Math.abs(v - 1500) < 50 ? 0 : clamp((v - 1500) / 500f, -1, 1);
    }

    private double distance(double la, double ln) {
        return Math.hypot((la - lat) * M, (ln - lng) * M * Math.cos(Math.toRadians(lat)));
    }

    /** Sets the velocity toward a point and height; true once there. */
    private boolean toward(double la, double ln, float z, float maxSpeed) {
        double dn = (la - lat) * M, de = (ln - lng) * M * Math.cos(Math.toRadians(lat)), d = Math.hypot(dn, de);
        double s = Math.min(maxSpeed, d / DT);
        vn = d > 0 ? dn / d * s : 0;
        ve = d > 0 ? de / d * s : 0;
        vz = clamp((z - alt) / DT, -1.5f, 2.5f);
        if (d > 1 && yawTo == null) heading = (float) Math.toDegrees(Math.atan2(de, dn));
        return d < 1 && Math.abs(z - alt) < 0.3;
    }

    /** Flies round a centre, facing it; true after the given turns (0: for ever). */
    private boolean orbit(double la, double ln, float r, float turns, float spd) {
        double c = Math.cos(Math.toRadians(la));
        if (Double.isNaN(orbitAngle)) {
            orbitAngle = Math.atan2((lng - ln) * M * c, (lat - la) * M);
            swept = 0;
        }
        double w = spd / Math.max(r, 1) * DT;
        orbitAngle += w;
        swept += w;
        toward(la + r * Math.cos(orbitAngle) / M, ln + r * Math.sin(orbitAngle) / (M * c), alt, spd * 2);
        heading = (float) Math.toDegrees(Math.atan2((ln - lng) * M * c, (la - lat) * M));
        return turns > 0 && swept >= turns * 2 * Math.PI;
    }

    private void fly() {
        vn = ve = vz = 0;
        float fs = param("FS_BATT_PERCENT");
        boolean airborne = armed && alt > 0;
        lowLand = airborne && battery <= fs / 2;
        lowRtl = airborne && !lowLand && battery <= fs && !fsSuppressed;
        if (lowLand && mode != FlightMode.LAND) enter(FlightMode.LAND);
        else if (lowRtl && mode != FlightMode.RTL && mode != FlightMode.LAND) enter(FlightMode.RTL);
        if (airborne && fix() < 3 && GPS_MODES.contains(mode)) { // GPS lost: the drone holds height only
            enter(FlightMode.ALT_HOLD);
            gpsModeChanged = true;
        } else if (fix() >= 3) {
            gpsModeChanged = false;
        }
        if (armed) {
            battery = Math.max(0, battery - 0.01f);
            switch (mode) {
                case GUIDED:
                    if (toward(tLat, tLng, tAlt, wpSpeed())) taskDone = true;
                    if (alt >= tAlt - 0.3f) takingOff = false;
                    break;
                case AUTO:
                    auto();
                    break;
                case RTL:
                    rtl();
                    break;
                case LAND:
                    vz = alt > 10 ? -1.5f : -0.5f;
                    break;
                case CIRCLE:
                    orbit(cLat, cLng, param("CIRCLE_RADIUS") / 100, 0, wpSpeed() / 2);
                    break;
                default: { // the sticks fly it
                    float s = param("WPNAV_LOIT_SPEED") / 100, fwd = -stick(rc[1]), right = stick(rc[0]);
                    double h = Math.toRadians(heading);
                    vn = (fwd * Math.cos(h) - right * Math.sin(h)) * s;
                    ve = (fwd * Math.sin(h) + right * Math.cos(h)) * s;
                    vz = stick(rc[2]) * 2.5f;
                    heading += stick(rc[3]) * 90 * DT;
                }
            }
            if (yawTo != null && alt > 0) {
                float d = ((yawTo - heading) % 360 + 540) % 360 - 180, s = 60 * DT;
                heading += Math.abs(d) <= s ? d : Math.signum(d) * s;
            }
        }
        heading = (heading % 360 + 360) % 360;
        if (!armed || (alt <= 0 && vz <= 0)) vn = ve = 0;
        double c = Math.cos(Math.toRadians(lat));
        lat += vn * DT / M;
        lng += ve * DT / (M * c);
        float a = armed ? Math.max(0, alt + (float) vz * DT) : alt;
        climb = (a - alt) / DT;
        alt = a;
        speed = (float) Math.hypot(vn, ve);
        if (alt > 0) {
            double h = Math.toRadians(heading);
            pitch = (float) -(vn * Math.cos(h) + ve * Math.sin(h)) * 2;
            roll = (float) (-vn * Math.sin(h) + ve * Math.cos(h)) * 2;
            wasAirborne = true;
        } else if (wasAirborne) { // touched down
            wasAirborne = false;
            roll = pitch = 0;
            if (armed && (mode == FlightMode.LAND || mode == FlightMode.RTL || mode == FlightMode.AUTO)) {
                armed = false;
                rtlDone |= mode == FlightMode.RTL;
            }
        }
        groundTicks = armed && alt <= 0 && vz <= 0 ? groundTicks + 1 : 0;
        if (groundTicks >= 100) armed = false; // disarms itself 10 s after landing
    }

    private void auto() {
        if (task == 1) {
            if (orbit(cLat, cLng, orbitR, orbitTurns, wpSpeed() / 2)) done();
            return;
        }
        if (task == 2) {
            if (toward(tLat, tLng, tAlt, pullSpeed)) done();
            return;
        }
        if (wp >= mission.size()) {
            done();
            return;
        }
        float[] it = mission.get(wp);
        boolean next;
        switch ((int) it[0]) {
            case 16: // WAYPOINT
                next = toward(it[5], it[6], it[7], legSpeed);
                break;
            case 178: // DO_CHANGE_SPEED: p2 m/s for the legs that follow
                if (it[2] > 0) legSpeed = it[2];
                next = true;
                break;
            case 22: // TAKEOFF
                takingOff = alt < it[7] - 0.3f;
                next = toward(lat, lng, it[7], wpSpeed());
                break;
            case 21: // LAND there: down until it touches down, which disarms it
                toward(it[5], it[6], distance(it[5], it[6]) < 1 ? 0 : alt, legSpeed);
                next = false;
                break;
            case 20: // RETURN_TO_LAUNCH
                enter(FlightMode.RTL);
                return;
            case 18: // LOITER_TURNS: p1 turns, p3 radius
                next = orbit(it[5], it[6], it[3], it[1], wpSpeed() / 2);
                break;
            default:
                next = true;
        }
        if (next) {
            if ((int) it[0] == 16) reached = 10; // a waypoint reached: the task bit for a second
            wp++;
            orbitAngle = Double.NaN;
        }
    }

    private void rtl() {
        double hLat = rally != null ? rally[0] : homeLat, hLng = rally != null ? rally[1] : homeLng;
        float fin = param("RTL_ALT_FINAL") / 100;
        if (rtlPhase == 0 && toward(lat, lng, rtlAlt, wpSpeed())) rtlPhase = 1;
        else if (rtlPhase == 1 && toward(hLat, hLng, rtlAlt, wpSpeed())) rtlPhase = 2;
        else if (rtlPhase == 2) {
            toward(hLat, hLng, fin, wpSpeed());
            if (fin > 0 && Math.abs(alt - fin) < 0.3) rtlDone = true; // waits there
            if (fin <= 0) vz = alt > 10 ? -1.5f : -0.5f;
        }
    }

    private long health() {
        long h = 0x0F | (fix() >= 3 ? 0x20 : 0);                              // gyro, accel, mag, baro, GPS healthy
        if (alt <= 0 && preArm(true) == null) h |= 0x100;                   // may take off
        if (taskDone || reached > 0) h |= 0x200;                              // task complete
        if (takingOff) h |= 1 << 11;                                          // taking off
        if (rtlDone) h |= 1 << 12;                                            // RTL finished
        if (mode == FlightMode.RTL && rtlPhase == 2 && param("RTL_ALT_FINAL") <= 0) h |= 1 << 13; // landing in RTL
        if (lowRtl) h |= 1L << 27;
        if (lowLand) h |= 1L << 28;
        return h;
    }

    // ---------------------------------------------------------------- telemetry

    private void heartbeat() {
        send(0, buf(9).putInt(0, mode.getValue()).put(4, (byte) 2).put(5, (byte) (gpsModeChanged || fix() < 3 ? 0 : 1))
                .put(6, (byte) (armed ? 0x81 : 0x01)).put(7, (byte) (armed ? 4 : 3)).put(8, (byte) 3));
    }

    private void sysStatus() {
        double home = distance(homeLat, homeLng);
        send(1, buf(31).putInt(8, (int) health()).putShort(14, (short) (10500 + 21 * battery)).putShort(16, (short) (armed ? 1500 : 50))
                .putShort(18, (short) (battery * 12)).putShort(20, (short) (home / wpSpeed() + alt / 1.5))
                .putShort(22, (short) alt).putShort(24, (short) home).putShort(26, (short) (hdop * 100)).put(30, (byte) battery));
    }

    private void gps() {
        send(24, buf(30).putLong(0, t * 100000L).putInt(8, (int) Math.round(lat * 1e7)).putInt(12, (int) Math.round(lng * 1e7))
                .putInt(16, (int) (alt * 1000)).putShort(20, (short) (hdop * 100)).putShort(22, (short) 65535)
                .putShort(24, (short) (speed * 100)).putShort(26, (short) (heading * 100)).put(28, (byte) fix()).put(29, (byte) satellites));
    }

    private void attitude() {
        float yaw = heading > 180 ? heading - 360 : heading;
        send(30, buf(28).putInt(0, balanced ? 0 : 0xF0).putFloat(4, (float) Math.toRadians(roll))
                .putFloat(8, (float) Math.toRadians(pitch)).putFloat(12, (float) Math.toRadians(yaw)));
    }

    /** Earth vector (NED) as the drone's body sees it, as it is held or flies. */
    private double[] body(double x, double y, double z) {
        double r = Math.toRadians(roll), p = Math.toRadians(pitch), w = Math.toRadians(heading);
        double cr = Math.cos(r), sr = Math.sin(r), cp = Math.cos(p), sp = Math.sin(p), cw = Math.cos(w), sw = Math.sin(w);
        return new double[]{cp * cw * x + cp * sw * y - sp * z,
                (sr * sp * cw - cr * sw) * x + (sr * sp * sw + cr * cw) * y + sr * cp * z,
                (cr * sp * cw + sr * sw) * x + (cr * sp * sw - sr * cw) * y + cr * cp * z};
    }

    /** RAW_IMU, SCALED_IMU2 (accelerometers in mg, uncorrected magnetometers) and SENSOR_OFFSETS. */
    private void imu() {
        double[] g = body(0, 0, -1000), m = body(MAG_EARTH[0], MAG_EARTH[1], MAG_EARTH[2]);
        ByteBuffer a = buf(26), b = buf(22);
        for (int i = 0; i < 3; i++) {
            a.putShort(8 + 2 * i, (short) (g[i] * ACC_TRUE[i])).putShort(20 + 2 * i, (short) (m[i] + HARD_IRON[i]));
            b.putShort(4 + 2 * i, (short) (g[i] * ACC_TRUE[3 + i])).putShort(16 + 2 * i, (short) (m[i] + HARD_IRON2[i]));
        }
        send(27, a);
        send(116, b);
        send(150, buf(42).putFloat(0, -0.05f).putShort(36, (short) param("COMPASS_OFS_X"))
                .putShort(38, (short) param("COMPASS_OFS_Y")).putShort(40, (short) param("COMPASS_OFS_Z")));
    }

    // ---------------------------------------------------------------- missions and tasks

    private void missionRequest(int s) {
        send(40, buf(4).putShort(0, (short) s).put(2, (byte) 255).put(3, (byte) 190));
    }

    private void missionAck() {
        send(47, buf(3).put(0, (byte) 255).put(1, (byte) 190));
    }

    private void sendItem(int s, float[] it) {
        ByteBuffer b = buf(37);
        for (int i = 0; i < 7; i++) b.putFloat(4 * i, it[1 + i]);
        send(39, b.putShort(28, (short) s).putShort(30, (short) it[0]).put(34, (byte) it[8]).put(36, (byte) 1));
    }

    /** MISSION_ITEM: part of an upload, or (current 2 go to, 4 set home, 5 orbit, 6 follow) an action. */
    private void missionItem(ByteBuffer p) {
        float[] it = {p.getShort(30), p.getFloat(0), p.getFloat(4), p.getFloat(8), p.getFloat(12), p.getFloat(16),
                p.getFloat(20), p.getFloat(24), p.get(34)};
        int s = p.getShort(28), current = p.get(35) & 0xFF;
        boolean airborne = armed && alt > 0;
        if (upload != null) {
            if (s == upload.size()) upload.add(it);
            if (upload.size() < uploadCount) {
                missionRequest(upload.size());
            } else {
                mission = upload;
                upload = null;
                missionAck();
            }
        } else if (current == 0) {
            if (s == mission.size() - 1) missionAck(); // the last item again
        } else if (current == 4) {
            homeLat = it[5];
            homeLng = it[6];
        } else if ((current == 2 || current == 6) && airborne) {
            if (mode != FlightMode.GUIDED) enter(FlightMode.GUIDED);
            tLat = it[5];
            tLng = it[6];
            tAlt = it[7];
            taskDone = false;
        } else if (current == 5 && airborne && !(mode == FlightMode.AUTO && task == 1)) {
            cLat = it[5];
            cLng = it[6];
            orbitR = it[3];
            orbitTurns = it[1];
            startAuto(1);
        }
    }

    /** LEAN_BACK: fly back distance (cm) from where it faces, to height (m); the echo says it is accepted. */
    private void pullAway(ByteBuffer p) {
        if (!armed || alt <= 0) return;
        if (!(mode == FlightMode.AUTO && task == 2)) {
            double d = p.getFloat(0) / 100, h = Math.toRadians(heading + 180);
            float keep = heading;
            startAuto(2);
            tLat = lat + d * Math.cos(h) / M;
            tLng = lng + d * Math.sin(h) / (M * Math.cos(Math.toRadians(lat)));
            tAlt = p.getFloat(4);
            pullSpeed = p.get(28) == 1 ? p.getFloat(8) / 100 : wpSpeed();
            yawTo = keep; // keeps facing where it looked
        }
        byte[] echo = new byte[30];
        p.get(echo);
        send(189, ByteBuffer.wrap(echo));
    }

    // ---------------------------------------------------------------- accelerometer calibration

    private void accPrompt() {
        if (accStep > 0) text(6, "Place vehicle " + ACC_POSE[accStep - 1] + " and press any key");
        else if (accResult != null) text(6, accResult);
    }

    /** The user confirms step s (1..6): the drone samples how it is held and asks for the next. */
    private void accConfirm(int s) {
        if (accStep > 0 && s == accStep) {
            float[] want = ACC_ANGLES[s - 1];
            boolean posed = Math.abs(want[1]) == 90 ? Math.abs(pitch - want[1]) <= 30
                    : Math.abs(((roll - want[0]) % 360 + 540) % 360 - 180) <= 30 && Math.abs(pitch - want[1]) <= 30;
            if (!posed) accBad++;
            if (++accStep > 6) {
                accStep = 0;
                if (accBad == 0) {
                    String[] n = {"INS_ACCSCAL_X", "INS_ACCSCAL_Y", "INS_ACCSCAL_Z", "INS_ACC2SCAL_X", "INS_ACC2SCAL_Y", "INS_ACC2SCAL_Z"};
                    for (int i = 0; i < 6; i++) params.put(n[i], ACC_TRUE[i]);
                }
                accResult = accBad == 0 ? "Calibration successful" : "Calibration FAILED";
            }
        }
        accPrompt();
    }

    // ---------------------------------------------------------------- uploads (comms.md section 6)

    private void tell(int type, int step, float p3, float p4, float p5) {
        switch (step) {
            case 5: // a new file: packet count, length
                if (armed) {
                    ack(23, 4);
                    break;
                }
                upType = type;
                upCount = (int) p3;
                upImage = new byte[(int) p4 + 65536 * (int) p5];
                upGot.clear();
                upBuffer = false;
                upNext = 0;
                roundMin = roundMax = -1;
                ack(23, 0);
                break;
            case 1: // non-buffered: start sending
            case 6: // gimbal: the four file lengths
                ack(23, upImage == null ? 4 : 0);
                break;
            case 3: // the app has sent everything: a gap is answered with the packet before it (the last one was acked as it came)
                if (upImage != null && !complete()) ack(upNext - 1, 23);
                break;
            case 4: // check
                ack(23, complete() ? 0 : 4);
                break;
            case 2: // flash
                if (complete()) {
                    CopterClient.FileType[] types = CopterClient.FileType.values();
                    CopterClient.FileType ft = upType >= 0 && upType < types.length ? types[upType] : CopterClient.FileType.unUse;
                    images.put(ft, upImage);
                    runs(ft, upImage);
                    upImage = null;
                    ack(23, 0);
                    rebootTicks = -1; // restarts once this tick's answers are out
                } else if (upImage != null) {
                    ack(23, 4);
                }
                break;
            default:
                break;
        }
    }

    /** It runs the flashed image's version: "version a.b.c" after each file's vector table (the gimbal's four files in order). */
    private void runs(CopterClient.FileType ft, byte[] image) {
        Matcher m = Pattern.compile("version (\\d+)\\.(\\d+)\\.(\\d+)").matcher(new String(image, StandardCharsets.ISO_8859_1));
        for (int i = 0; m.find(); i++) {
            int[] v = {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))};
            if (ft == CopterClient.FileType.firmware) params.put("FIRMWARE_VERSION", (float) (v[0] << 12 | v[1] << 8 | v[2])); // 3.1.4 is 0x3104
            else if (ft == CopterClient.FileType.gimbal && i < gimbalVersions.length) System.arraycopy(v, 0, gimbalVersions[i], 0, 3);
        }
    }

    private boolean complete() {
        return upImage != null && upGot.cardinality() == upCount;
    }

    /** ENCAPSULATED_DATA: seq, up to 125 bytes, their count in the last payload byte. */
    private void packet(int s, ByteBuffer p) {
        if (upImage == null || s >= upCount) return;
        int n = Math.min(Math.min(p.get(127) & 0xFF, 125), upImage.length - s * 125);
        if (upBuffer) {
            if (s < roundMin || s > roundMax) return;
        } else if (s != upNext) {
            if (s > upNext) ack(upNext - 1, 23); // a gap: send the one after the last good packet
            return;
        }
        for (int i = 0; i < n; i++) upImage[s * 125 + i] = p.get(2 + i);
        upGot.set(s);
        if (!upBuffer) ack(s, ++upNext == upCount ? 23 : 131);
    }

    /** SOCKET_INFO: the next round of packets min..max; echoed when it fits the 256-seat buffer. */
    private void socketInfo(ByteBuffer p) {
        int min = p.getShort(0) & 0xFFFF, max = p.getShort(2) & 0xFFFF, n = max - min + 1;
        if (upImage == null || n < 1) return;
        roundMin = min;
        roundMax = max;
        send(184, buf(8).putShort(0, (short) min).putShort(2, (short) max).put(6, (byte) (n <= 256 ? n : 0)));
    }

    /** SEATS_INFO: which packets of the round came; a full round is written away and reads as 0 filled. */
    private void seats() {
        if (upImage == null || roundMin < 0) return;
        ByteBuffer b = buf(33);
        int filled = 0;
        for (int s = roundMin; s <= roundMax; s++) {
            if (upGot.get(s)) {
                filled++;
                int i = (s - roundMin) / 8;
                b.put(i, (byte) (b.get(i) | 1 << (s - roundMin) % 8));
            }
        }
        if (filled == roundMax - roundMin + 1) b = buf(33);
        else b.put(32, (byte) filled);
        send(185, b);
    }

    // ---------------------------------------------------------------- camera and gimbal

    private void cameraDefaults() {
        cameraParams.clear();
        for (int key : new int[]{0x0001, 0x0101, 0x0003, 0x030A, 0x0301}) cameraParams.put(key, 0);
    }

    /** The joined ball camera's version (its fw_ver), else cameraVersion. */
    private float cameraVersion() {
        return ballCamera != null ? ballCamera.version() : cameraVersion;
    }

    private int cameraStatus() {
        return !cameraOn ? 0x00 : recording ? 0x11 : 0x10;
    }

    private boolean photo() {
        if (!cameraOn || !sdCard || sdFree < 5L << 20) return false;
        photos++;
        sdFree -= 5L << 20;
        return true;
    }

    private boolean startRecording() {
        if (!cameraOn || !sdCard || recording || sdFree <= 0) return false;
        recording = true;
        recTicks = 0;
        return true;
    }

    private boolean stopRecording() {
        if (!recording) return false;
        recording = false;
        videos++;
        return true;
    }

    /** The older camera path (183 → 182): seq, len, cmd, ack, data. */
    private void cameraCommand(ByteBuffer p) {
        byte s = p.get(0), cmd = p.get(2);
        if (cmd != 0 && cmd != 8 && s == camSeq && camReply != null && camReply[2] == cmd) { // a resend
            send(182, ByteBuffer.wrap(camReply));
            return;
        }
        byte[] r = new byte[10];
        r[0] = s;
        r[1] = 2;
        r[2] = cmd;
        r[3] = 1;
        if (cmd == 1) r[3] = (byte) (startRecording() ? 1 : 0);
        else if (cmd == 2) r[3] = (byte) (stopRecording() ? 1 : 0);
        else if (cmd == 3) r[3] = (byte) (photo() ? 1 : 0);
        else if (cmd == 9) {
            Calendar c = Calendar.getInstance();
            c.set(2000 + p.get(3), p.get(4) - 1, p.get(5), p.get(6), p.get(7), p.get(8));
            camOffset = c.getTimeInMillis() - System.currentTimeMillis();
        }
        r[4] = (byte) cameraStatus();
        if (cmd == 8) { // its clock: year-2000, month, day, h, m, s
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis() + camOffset);
            byte[] time = {(byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1), (byte) c.get(Calendar.DAY_OF_MONTH),
                    (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
            System.arraycopy(time, 0, r, 3, 6);
        }
        camSeq = s;
        camReply = r;
        send(182, ByteBuffer.wrap(r));
    }

    /** BALLCAM_CMD (187): seq_info, cmd, len, data. */
    private void ballcam(ByteBuffer p) {
        int s = p.get(0) & 0xFF, cmd = p.get(1) & 0xFF;
        byte[] d = new byte[Math.min(p.get(2) & 0xFF, 8)];
        for (int i = 0; i < d.length; i++) d[i] = p.get(3 + i);
        switch (cmd) {
            case 50: // gimbal board versions, one type (0..3) at a time
                if (d.length > 0 && d[0] >= 0 && d[0] < 4) {
                    int[] v = gimbalVersions[d[0]];
                    rpy(s, d[0], new byte[]{50, 0, (byte) v[0], (byte) v[1], (byte) v[2], (byte) (v[2] >> 8), (byte) (v[2] >> 16), (byte) (v[2] >> 24)});
                }
                break;
            case 0x41: { // 00 21 gyro init, 00 13 / 00 14 start / stop calibration
                int sub = d.length > 1 ? d[1] : 0, ok = 1;
                if (sub == 0x21) gyroInitialised = true;
                if (sub == 0x13) {
                    if (s != gimbalCalSeq) {
                        gimbalCalSeq = s;
                        gimbalCal = 1;
                    }
                    ok = gimbalCal >= 30 ? 1 : 0;
                }
                if (sub == 0x14) gimbalCal = 0;
                rpy(s, 4, new byte[]{0x41, (byte) sub, (byte) ok});
                break;
            }
            case 0x4F: // 01 02 x pitch speed, 02 03 x control mode
                if (d.length > 2 && d[0] == 1) gimbalSoftPitch = d[2] == 1;
                if (d.length > 2 && d[0] == 2) gimbalRateMode = d[2] == 1;
                rpy(s, 4, new byte[]{0x4F, d.length > 1 ? d[1] : 0, 1});
                break;
            case 0x34: // is the gyro initialised
                rpy(s, 4, new byte[]{0x34, (byte) (gyroInitialised ? 1 : 0)});
                break;
            case 82:
                camera(s, d);
                break;
            default:
                break;
        }
    }

    private void rpy(int s, int id, byte[] data) {
        ByteBuffer b = buf(11).put(0, (byte) s).put(1, (byte) id).put(2, (byte) data.length);
        for (int i = 0; i < data.length; i++) b.put(3 + i, data[i]);
        send(188, b);
    }

    /**
     * The camera's VISCA-like commands (cmd 82): reads 81 09 08 a b .. FF (value in data[3]),
     * writes 81 01 08 a b 10 v FF, save settings 81 01 08 04 0A 11 00 FF, SD capacity C1 22 22 FF, status
     * C2 AA AA 01 FF; and C1 code .. FF with the codes the app's replies are keyed on (01 start
     * video, 02 stop video, 0B photo, 07 format, 23 version), answered 90 code 00 result.
     */
    private void camera(int s, byte[] d) {
        if (d.length < 2) return; // an empty command says nothing
        int a = d[0] & 0xFF, b = d[1] & 0xFF;
        if (a == 0xC1 && s == cmdSeq && (cmdReply[1] & 0xFF) == b) { // a resend of the same command
            trans(s, cmdReply);
            return;
        }
        byte[] r;
        if (a == 0x81 && d.length > 4 && d[2] == 8) {
            int key = (d[3] & 0xFF) << 8 | d[4] & 0xFF;
            if (b == 0x09 && key == 0x0104) { // version as ASCII digits: 2.1 is "2100"
                byte[] v = String.format(java.util.Locale.US, "%.3f", cameraVersion()).replace(".", "").getBytes(StandardCharsets.US_ASCII);
                r = new byte[]{(byte) 0x90, 0x50, 0, v[0], v[1], v[2], v[3], (byte) 0xFF};
            } else if (b == 0x09) {
                Integer v = cameraParams.get(key);
                if (v == null) return;
                r = new byte[]{(byte) 0x90, 0x50, 0, v.byteValue(), (byte) 0xFF};
            } else if (key == 0x040A) { // keep the settings as they are (the app sends it on leaving its camera screens)
                r = new byte[]{(byte) 0x90, 0x51, (byte) 0xFF};
            } else {
                if (!cameraParams.containsKey(key) || d.length < 7) return;
                cameraParams.put(key, (int) d[6]);
                r = new byte[]{(byte) 0x90, 0x51, (byte) 0xFF};
            }
        } else if (a == 0xC2 && b == 0xAA) { // status: SD card, video mode, ready, recording, seconds recorded
            r = ByteBuffer.allocate(13).put(0, (byte) 0x90).put(1, (byte) 0xC1).put(4, (byte) (sdCard ? 1 : 0))
                    .put(5, (byte) (videoMode ? 0 : 1)).put(7, (byte) (cameraOn && sdFree > 0 ? 1 : 0))
                    .put(8, (byte) (recording ? 1 : 0)).putInt(9, recTicks / 10).array();
        } else if (a == 0xC1 && b == 0x22) { // SD capacity: total and free in KB, big-endian
            ByteBuffer c = ByteBuffer.allocate(22).putLong(5, sdCard ? sdTotal >> 10 : 0).putLong(13, sdCard ? sdFree >> 10 : 0);
            c.put(0, (byte) 0x90).put(1, (byte) 0x22).put(21, (byte) 0xFF);
            r = c.array();
        } else if (a == 0xC1) {
            boolean ok;
            if (b == 0x01) ok = startRecording();
            else if (b == 0x02) ok = stopRecording();
            else if (b == 0x0B) ok = photo();
            else if (b == 0x07 && sdCard) {
                ok = true;
                photos = videos = 0;
                sdFree = sdTotal;
            } else if (b == 0x23 && cameraOn) { // a camera that is off does not answer
                byte[] v = String.format(java.util.Locale.US, "%05.2f", cameraVersion()).getBytes(StandardCharsets.US_ASCII);
                r = new byte[]{(byte) 0x90, 0x23, 0, 0, v[0], v[1], v[3], v[4], (byte) 0xFF};
                trans(s, r);
                return;
            } else {
                return;
            }
            r = new byte[]{(byte) 0x90, (byte) b, 0, (byte) (ok ? 0 : 1), (byte) 0xFF};
            cmdSeq = s;
            cmdReply = r;
        } else {
            return;
        }
        trans(s, r);
    }

    /** BALLCAM_TRANS_RPY (192): seq, id, len, data[56]. */
    private void trans(int s, byte[] data) {
        ByteBuffer b = buf(59).put(0, (byte) s).put(1, (byte) 1).put(2, (byte) data.length);
        for (int i = 0; i < data.length && i < 56; i++) b.put(3 + i, data[i]);
        send(192, b);
    }
}
