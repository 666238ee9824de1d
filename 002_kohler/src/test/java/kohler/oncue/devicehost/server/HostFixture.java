/*
 * Starts DeviceHostServer instances on daemon threads and connects simulated controllers to the
 * shared one on PORT. start creates that host once per JVM, guarded by the synchronized started
 * flag. connect calls start, clears the serial's earlier address, parameters and queued messages,
 * and waits for the host to record the new address. request and resultOf use the messages table as
 * a queue: a row is inserted, then polled until its recordstatus_id is 4, and then its result is
 * read.
 */
package kohler.oncue.devicehost.server;

import java.net.Socket;

import simulator.GeneratorController;

/**
 * One DeviceHostServer for the tests of this JVM, and simulated controllers connected to it.
 */
public class HostFixture {
    public static final int PORT = 52600;
    /**
     * Set only after listen returns, so a start that times out leaves it false and the next call
     * tries again.
     */
    static boolean started;

    public static synchronized void start() throws Exception {
        if (started) return;
        listen(PORT, 100);
        started = true;
    }

    /** A DeviceHostServer with its read idle timeout, running until the JVM ends. */
    public static void listen(int port, int readIdleTimeout) throws Exception {
        Thread thread = new Thread(() -> {
            try {
                new DeviceHostServer(port, readIdleTimeout).run();
            } catch (Exception ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        // A probe connection that succeeds shows the server socket is bound. Errors from run are
        // swallowed above, so a server that never binds shows up only as this timeout.
        Db.waitFor("host listening", () -> {
            try (Socket probe = new Socket("localhost", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** A controller publishing every updatePeriod ms (0: never), once the host has completed its connection. */
    public static GeneratorController connect(String serial, int updatePeriod) throws Exception {
        start();
        // Clearing the address first means the wait below sees only the address set by this new
        // link.
        Db.value("update devices set ipaddress = null where serialnumber = ?", serial);
        Db.value("delete from parameters where device_id in (select id from devices where serialnumber = ?)", serial);
        Db.value("delete from messages where device_id in (select id from devices where serialnumber = ?)", serial);
        GeneratorController controller = new GeneratorController("localhost", PORT, serial).updatePeriod(updatePeriod);
        controller.start();
        Db.waitFor(serial + " connected", () -> null != Db.value("select ipaddress from devices where serialnumber = ?", serial));
        return controller;
    }

    public static int deviceId(String serial) throws Exception {
        // Throws NullPointerException when no device row has this serial.
        return ((Number) Db.value("select id from devices where serialnumber = ?", serial)).intValue();
    }

    /** Queues a request in messages and gives its id. */
    public static long request(int device, int service, int intKey, String strValue) throws Exception {
        Db.value("insert into messages (device_id, service_id, intkey, strvalue) values (?, ?, ?, ?)", device, service, intKey, strValue);
        // The id is read as the largest in messages, which is this row only when no other insert
        // comes in between.
        return Db.count("select max(id) from messages");
    }

    public static Object resultOf(long request) throws Exception {
        // Waits up to 30 seconds for recordstatus_id 4, the state this method treats as answered.
        Db.waitFor("request " + request + " answered", () -> 4 == Db.count("select recordstatus_id from messages where id = ?", request));
        return Db.value("select result from messages where id = ?", request);
    }
}
