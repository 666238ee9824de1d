/*
 * Runs one end-to-end sequence whose tests depend on each other's database state, so they run in
 * their @Order numbers. A host opened once before all tests receives everything. The recorder
 * fills msglog, the player replays msglog to the host, TestDeviceToHost checks that replay through
 * stored procedures, and TestHostToDevice then sends requests to a controller connected straight
 * to the host.
 */
package player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.CallableStatement;
import java.util.ArrayList;
import java.util.List;

import kohler.oncue.devicehost.server.Db;
import kohler.oncue.devicehost.server.HostFixture;
import kohler.oncue.midtierservice.ADataBaseConnection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import recorder.DeviceRecorder;
import recorder.MsgLogger;
import simulator.GeneratorController;

/**
 * Record and replay: a simulated ChicagoOne recorded, the recording played to DeviceHostServer as
 * three devices and by TestDeviceToHost, then TestHostToDevice's requests to a live ChicagoOne.
 * The host listens where deviceplayerconfig.txt points.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReplayTest {

    @BeforeAll
    static void host() throws Exception {
        // The host listens on the port from the player's properties, the same port the player and
        // the test-4 controller connect to, so all of them reach the one host.
        HostFixture.listen(Integer.parseInt(DevicePlayer.getPlayerProperties().getProperty("port")), 100);
    }

    @Test
    @Order(1)
    void theRecorderStoresEveryMessageWithItsOffset() throws Exception {
        DeviceRecorder.main(new String[0]);
        // With updatePeriod(1000) the controller publishes once a second after it is subscribed,
        // so a 25-second run gives roughly 24 update frames plus the header, which is enough for
        // the count above 20.
        GeneratorController chicagoOne = new GeneratorController("localhost", 5255, "ChicagoOne").updatePeriod(1000);
        chicagoOne.start();
        Thread.sleep(25000);
        chicagoOne.stop();
        // This brief wait lets the last frames reach msglog before the counts are read.
        Thread.sleep(500);
        // The earliest row must be 576 bytes long, the size of the header that
        // GeneratorController.header writes.
        assertEquals(576L, Db.count("select length(bytes) from msglog order by `offset` limit 1"));
        assertTrue(Db.count("select count(*) from msglog") > 20);
        // every later message is a frame answering the recorder's subscribe (transaction id 2)
        assertEquals(0L, Db.count("select count(*) from msglog where length(bytes) <> 576 and hex(substr(bytes, 1, 2)) <> '0200'"));
        // Offsets must span at least 20 of the 25 seconds recorded.
        assertTrue(Db.count("select max(`offset`) from msglog") >= 20000);

        // messages logged within one millisecond are all kept
        for (int i = 0; i < 20; i++) {
            MsgLogger.log(new byte[] {(byte) i});
        }
        assertEquals(20L, Db.count("select count(*) from msglog where length(bytes) = 1"));
        // Removes the one-byte test rows so that the later replays see only recorded frames.
        Db.value("delete from msglog where length(bytes) = 1");
    }

    @Test
    @Order(2)
    void thePlayerReplaysItAsThreeDevices() throws Exception {
        DevicePlayer.main(new String[0]);
        for (String serial : new String[] {"serial1", "serial2", "serial3"}) {
            // Waits until the host has stored parameter definition 104 equal to the serial number
            // for each of the three replayed devices.
            Db.waitFor(serial, () -> serial.equals(Db.value("select value from parameters p join devices d on d.id = p.device_id "
                    + "where d.serialnumber = ? and p.parameterdefinition_id = 104", serial)));
        }
        // Gives the rest of the recording, whose offsets run past 20 seconds, time to play out.
        Thread.sleep(20000);
        // In LIKE, '_' matches exactly one character, so this covers serial1 to serial3. The
        // replay is over once none of them still has an IP address.
        Db.waitFor("the end of the replay", () -> 0 == Db.count("select count(*) from devices where serialnumber like 'serial_' and ipaddress is not null"));
    }

    @Test
    @Order(3)
    void testDeviceToHostChecksTheReplay() throws Exception {
        TestDeviceToHost.loadMsgs();
        // Passes a copy, so the shared TestDeviceToHost.msgs stays as loaded whatever run does
        // with its list.
        List<Message> copy = new ArrayList<>(TestDeviceToHost.msgs);
        new TestDeviceToHost("localhost", Integer.parseInt(TestDeviceToHost.playersProperties.getProperty("port")), "ChicagoOne", copy, TestDeviceToHost.con).run();
        assertEquals(3L, Db.count("select recordstatus_id from messages where id = 1"));
        // The procedure returns three verdicts in out parameters 2 to 4, and each must read
        // "passed".
        try (CallableStatement test = ADataBaseConnection.getOneTimeConnection().prepareCall("call test(?, ?, ?, ?)")) {
            test.setString(1, "ChicagoOne");
            test.registerOutParameter(2, java.sql.Types.VARCHAR);
            test.registerOutParameter(3, java.sql.Types.VARCHAR);
            test.registerOutParameter(4, java.sql.Types.VARCHAR);
            test.execute();
            assertEquals("passed", test.getString(2));
            assertEquals("passed", test.getString(3));
            assertEquals("passed", test.getString(4));
        }
    }

    @Test
    @Order(4)
    void testHostToDeviceSetsAParameterAndThePassword() throws Exception {
        // Unlike the recorder run, this controller connects straight to the host's port.
        GeneratorController chicagoOne = new GeneratorController("localhost",
                Integer.parseInt(DevicePlayer.getPlayerProperties().getProperty("port")), "ChicagoOne").updatePeriod(1000);
        chicagoOne.start();
        try {
            TestHostToDevice.test("ChicagoOne", ADataBaseConnection.getMyConnection(TestHostToDevice.class));
            try (CallableStatement result = ADataBaseConnection.getOneTimeConnection().prepareCall("call testrequestresult(?, ?)")) {
                result.registerOutParameter(1, java.sql.Types.INTEGER);
                // testrequestresult is called once for request test 2 and once for 3, and each
                // call must return 1.
                for (int test : new int[] {2, 3}) {
                    result.setInt(2, test);
                    result.execute();
                    assertEquals(1, result.getInt(1));
                }
            }
        } finally {
            // Stopping in finally ends the reconnect loop even when an assertion fails.
            chicagoOne.stop();
        }
    }
}
