/*
 * Acts as the device end of a little-endian TCP link: run keeps connecting until stop, and each
 * session reads a 576-byte header from the other side, checks its signature, writes its own
 * header, starts a thread that publishes a changed operation time and, every second tick, a genset
 * state change with its event, then reads length-prefixed requests and answers each by service id
 * from the shared parameter map. Services 3 and 4 close the socket, so run reconnects with the new
 * boot-loader flag or version.
 */
package simulator;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the generator controller, a device that can't be had here. It speaks the device
 * side of the host link (shared/protocol.md) over TCP: answers the header as a normal device or as
 * its boot loader, answers the requests it is sent from what it holds, and now and then publishes
 * a changed value and a new event. After a reset or a firmware update it drops the link and
 * connects again.
 */
public class GeneratorController implements Runnable {
    static final long HOST_SIGNATURE = 2873916888563321811L;
    static final long DEVICE_SIGNATURE = 4251193782997555410L;
    static final int VENDOR = 0x1e30;
    static final int MAIN_BOARD = 0x210;
    static final int GENSET_STATE = 1471, OPERATION_TIME = 1504;
    static final short[] SERVICES = {1, 2, 3, 4, 5, 6, 8, 9};

    final String host;
    final int port;
    final Map<Integer, byte[]> parameters = Collections.synchronizedMap(new LinkedHashMap<>());
    final List<byte[]> eventLog = new ArrayList<>();
    final List<byte[]> activeAlerts = new ArrayList<>();
    /** Service ids of the requests received, in order. */
    public final List<Integer> received = Collections.synchronizedList(new ArrayList<>());
    byte[] passwordHash;
    boolean bootloader;
    byte major = 1, minor = 0;
    short build = 5;
    int updatePeriodMillis = 3000;
    volatile boolean running;
    volatile boolean connected;
    Socket socket;
    Short subscribeTransaction;

    public GeneratorController(String host, int port, String serial) {
        this.host = host;
        this.port = port;
        passwordHash = sha1(("KPDP" + serial).getBytes());
        putInt(1000, VENDOR);
        putInt(1001, 70);
        parameters.put(1002, version());
        parameters.put(1421, serial.getBytes());
        putInt(GENSET_STATE, 15);
        putInt(OPERATION_TIME, 1200);
        putInt(4018, 1);
        putInt(4019, 1);
        parameters.put(10007, "localhost".getBytes());
        eventLog.add(event(100, 1, 0, GENSET_STATE, int4(0), int4(15)));
        activeAlerts.add(event(200, 2, 3, 0, null, null));
    }

    /** Connected over USB: the header carries an all-zero password hash. */
    public GeneratorController usb() {
        passwordHash = new byte[20];
        return this;
    }

    /** Starts as its boot loader. */
    public GeneratorController bootloader() {
        bootloader = true;
        return this;
    }

    /** How often a changed value and a new event are published; 0 keeps it quiet. */
    public GeneratorController updatePeriod(int millis) {
        updatePeriodMillis = millis;
        return this;
    }

    public GeneratorController version(int major, int minor, int build) {
        this.major = (byte) major;
        this.minor = (byte) minor;
        this.build = (short) build;
        parameters.put(1002, version());
        return this;
    }

    public synchronized void start() {
        running = true;
        Thread thread = new Thread(this, "controller " + new String(parameters.get(1421)));
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        running = false;
        close();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isBootloader() {
        return bootloader;
    }

    public String getVersion() {
        return (major & 0xFF) + "." + (minor & 0xFF) + "." + (build & 0xFFFF);
    }

    public byte[] getPasswordHash() {
        return passwordHash;
    }

    public byte[] getParameter(int pdi) {
        return parameters.get(pdi);
    }

    /** Connects, and connects again after every reset or update, until stopped. */
    @Override
    public void run() {
        while (running) {
            try (Socket s = new Socket(host, port)) {
                socket = s;
                session(s);
            } catch (IOException ex) {
                // link dropped or host not there: try again
            }
            connected = false;
            subscribeTransaction = null;
            pause(1000);
        }
    }

    void session(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] hostHeader = new byte[576];
        in.readFully(hostHeader);
        if (HOST_SIGNATURE != le(hostHeader).getLong()) {
            throw new IOException("not a host header");
        }
        write(header());
        connected = true;
        Thread updates = new Thread(() -> publishUpdates(s));
        updates.setDaemon(true);
        updates.start();
        while (running) {
            byte[] lengthBytes = new byte[4];
            in.readFully(lengthBytes);
            byte[] body = new byte[le(lengthBytes).getInt() - 4];
            in.readFully(body);
            handle(le(body));
        }
    }

    byte[] header() {
        ByteBuffer b = le(new byte[576]).putLong(DEVICE_SIGNATURE).putInt(1);
        if (bootloader) {
            b.put(major).put(minor).putShort(build).putShort((short) VENDOR).putShort((short) MAIN_BOARD);
        }
        b.position(20);
        b.putInt(1); // takes Subscribe
        b.position(64);
        b.put(passwordHash);
        return b.array();
    }

    void handle(ByteBuffer request) throws IOException {
        short transaction = request.getShort();
        int service = request.getShort();
        received.add(service);
        switch (service) {
            case 1:
            case 8:
                subscribeTransaction = transaction;
                answer(transaction, initialData(), 1);
                break;
            case 2: {
                int n = request.getInt();
                ByteBuffer results = le(new byte[4 + 2 * n]).putInt(n);
                for (int i = 0; i < n; i++) {
                    int pdi = request.getShort() & 0xFFFF;
                    byte[] value = new byte[request.getInt()];
                    request.get(value);
                    parameters.put(pdi, value);
                    results.putShort((short) 0);
                }
                answer(transaction, results.array(), 0);
                break;
            }
            case 3:
                bootloader = 2 == request.getShort();
                close();
                break;
            case 4: {
                request.getInt();
                byte[] image = new byte[request.getInt()];
                request.get(image);
                pause(12000); // writing the flash takes a while
                if (image.length >= 12) {
                    version(image[8], image[9], le(image).getShort(10));
                }
                bootloader = false;
                close();
                break;
            }
            case 5:
                answer(transaction, new byte[0], 0);
                break;
            case 6:
                request.getShort();
                byte[] hash = new byte[20];
                request.get(hash);
                passwordHash = hash;
                answer(transaction, new byte[0], 0);
                break;
            case 9:
                answer(transaction, new byte[0], 2); // the registration check refuses the code
                break;
            default:
                break;
        }
    }

    /** Every parameter, the supported services, the active alerts and the event log. */
    byte[] initialData() {
        List<byte[]> entries = new ArrayList<>();
        synchronized (parameters) {
            parameters.forEach((pdi, value) -> entries.add(entry(pdi, value)));
        }
        ByteBuffer services = le(new byte[4 + 2 * SERVICES.length]).putInt(SERVICES.length);
        for (short id : SERVICES) services.putShort(id);
        entries.add(entry(10001, services.array()));
        synchronized (eventLog) {
            entries.add(entry(10004, list(activeAlerts)));
            entries.add(entry(10005, list(eventLog)));
        }
        return list(entries);
    }

    /** Now and then the genset changes state, logging an event, and the operation time grows. */
    void publishUpdates(Socket s) {
        for (int tick = 1; updatePeriodMillis > 0 && running && !s.isClosed(); tick++) {
            pause(updatePeriodMillis);
            Short transaction = subscribeTransaction;
            if (null == transaction) continue;
            List<byte[]> entries = new ArrayList<>();
            putInt(OPERATION_TIME, le(parameters.get(OPERATION_TIME)).getInt() + 1);
            entries.add(entry(OPERATION_TIME, parameters.get(OPERATION_TIME)));
            if (0 == tick % 2) {
                byte[] old = parameters.get(GENSET_STATE);
                putInt(GENSET_STATE, 15 == le(old).getInt() ? 8 : 15);
                byte[] event = event(100, 1, 0, GENSET_STATE, old, parameters.get(GENSET_STATE));
                synchronized (eventLog) {
                    eventLog.add(event);
                }
                entries.add(entry(GENSET_STATE, parameters.get(GENSET_STATE)));
                entries.add(entry(10005, list(Collections.singletonList(event))));
            }
            try {
                answer(transaction, list(entries), 0);
            } catch (IOException ex) {
                return;
            }
        }
    }

    synchronized void answer(short transaction, byte[] payload, int result) throws IOException {
        write(le(new byte[4 + 2 + payload.length + 2]).putInt(8 + payload.length)
                .putShort(transaction).put(payload).putShort((short) result).array());
    }

    synchronized void write(byte[] bytes) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(bytes);
        out.flush();
    }

    void close() {
        try {
            if (null != socket) socket.close();
        } catch (IOException ignored) {
        }
    }

    static byte[] entry(int pdi, byte[] value) {
        return le(new byte[10 + value.length]).putShort((short) 0).putShort((short) pdi).putShort((short) 0)
                .putInt(value.length).put(value).array();
    }

    static byte[] list(List<byte[]> items) {
        int size = 4;
        for (byte[] item : items) size += item.length;
        ByteBuffer b = le(new byte[size]).putInt(items.size());
        for (byte[] item : items) b.put(item);
        return b.array();
    }

    static byte[] event(int id, int level, int fmi, int pdi, byte[] oldValue, byte[] newValue) {
        long ticks = (System.currentTimeMillis() + 62135596800000L) * 10000L;
        byte[] o = null == oldValue ? new byte[0] : oldValue, n = null == newValue ? new byte[0] : newValue;
        return le(new byte[42 + o.length + n.length]).putShort((short) id).putLong(ticks)
                .putLong(36000000000L).putLong(18000000000L).putShort((short) level).putShort((short) fmi)
                .putShort((short) 0).putShort((short) pdi).putInt(o.length).put(o).putInt(n.length).put(n).array();
    }

    byte[] version() {
        return le(new byte[4]).put(major).put(minor).putShort(build).array();
    }

    void putInt(int pdi, int value) {
        parameters.put(pdi, int4(value));
    }

    static byte[] int4(int value) {
        return le(new byte[4]).putInt(value).array();
    }

    static ByteBuffer le(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    static byte[] sha1(byte[] bytes) {
        try {
            return java.security.MessageDigest.getInstance("SHA-1").digest(bytes);
        } catch (java.security.NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * host port serial [usb] [bootloader] [update period in ms]
     */
    public static void main(String[] args) throws Exception {
        GeneratorController controller = new GeneratorController(args[0], Integer.parseInt(args[1]), args[2]);
        for (int i = 3; i < args.length; i++) {
            if ("usb".equals(args[i])) controller.usb();
            else if ("bootloader".equals(args[i])) controller.bootloader();
            else controller.updatePeriod(Integer.parseInt(args[i]));
        }
        controller.start();
        System.out.println("simulated controller " + args[2] + " connecting to " + args[0] + ":" + args[1]);
        Thread.currentThread().join();
    }
}
