/*
 * Runs a DeviceHostServer on its own ports and checks in the database what start-up and shut-down
 * leave behind. Start-up clears the address of a device listed under this host's name and logs a
 * start marker in deviceconnectionlog and hoststatelog. shuttingDown logs a shut-down state and a
 * -888 marker. A second test checks that run returns when its port is already bound.
 */
package kohler.oncue.devicehost.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * Host start-up and shut-down against the database.
 */
class DeviceHostServerTest {

    @Test
    void startClearsThisHostsDevicesAndStopIsLogged() throws Exception {
        String host = InetAddress.getLocalHost().getHostName();
        // The upsert makes sure the left-over row exists and holds an address under this host
        // name, whatever an earlier run left.
        Db.value("insert into devices (serialnumber, ipaddress, hostname) values ('left-over', '10.0.0.9:7', ?) "
                + "on duplicate key update ipaddress = '10.0.0.9:7', hostname = ?", host, host);
        // The counts are taken before the start, so the waits below look for new rows and not for
        // ones from earlier runs.
        long starts = Db.count("select count(*) from deviceconnectionlog where device_id = -999");
        long stops = Db.count("select count(*) from hoststatelog where state = 'shut down'");

        DeviceHostServer server = new DeviceHostServer(52531, 100);
        Thread thread = new Thread(() -> {
            try {
                server.run();
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, so a server that keeps running does not hold the JVM open once the
        // tests end.
        thread.setDaemon(true);
        thread.start();
        Db.waitFor("start up", () -> Db.count("select count(*) from deviceconnectionlog where device_id = -999") > starts);
        Db.waitFor("start logged", () -> Db.count("select count(*) from hoststatelog where state = 'start up' and hostname = ?", host) > 0);
        // Start-up has nulled the address of the device that was left under this host name.
        assertNull(Db.value("select ipaddress from devices where serialnumber = 'left-over'"));

        server.shuttingDown();
        assertEquals(stops + 1, Db.count("select count(*) from hoststatelog where state = 'shut down'"));
        // The newest row in the log must be the -888 marker, which shows that shut-down wrote it
        // last.
        assertEquals(1L, Db.count("select count(*) from deviceconnectionlog where device_id = -888 and id = (select max(id) from deviceconnectionlog)"));
    }

    @Test
    void aPortInUseEndsTheRun() throws Exception {
        try (ServerSocket taken = new ServerSocket(52532)) {
            // While another socket holds the port, run must return, normally or by exception,
            // within 20 seconds; if it blocks, the preemptive timeout fails the test.
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> new DeviceHostServer(52532, 100).run());
        }
    }
}
