/*
 * Connects simulated GeneratorController instances to the shared host of HostFixture and checks in
 * the database what each link produces. The checks cover the device row, its parameters, events
 * and alerts, the results of requests queued in messages, and the connection log rows when a link
 * ends. Each test uses its own serial number and stops its controllers in finally, so links end
 * even when an assertion fails.
 */
package kohler.oncue.devicehost.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kohler.oncue.Identifiers;
import kohler.oncue.midtierservice.ServiceRequest;
import kohler.oncue.midtierservice.datatype.THex;

import org.junit.jupiter.api.Test;

import simulator.GeneratorController;

/**
 * Device links: DeviceHostServer with simulated controllers, read back from the database.
 */
class DeviceLinkTest {

    @Test
    void aConnectedControllerBecomesADeviceWithItsData() throws Exception {
        GeneratorController a = HostFixture.connect("LINK-A", 1000);
        GeneratorController b = HostFixture.connect("LINK-B", 1000);
        try {
            int id = HostFixture.deviceId("LINK-A");
            // Two controllers connected at once get two distinct device rows.
            assertNotEquals(id, HostFixture.deviceId("LINK-B"));
            assertEquals(InetAddress.getLocalHost().getHostName(), Db.value("select hostname from devices where id = ?", id));
            // count reads the single numeric column product_id here, not a row count.
            assertEquals(10L, Db.count("select product_id from devices where id = ?", id));
            // The stored password is the controller's hash as uppercase hex with a 0x prefix.
            assertEquals("0x" + new THex().toString(a.getPasswordHash(), 1), Db.value("select password from devices where id = ?", id));
            // In these tests, connection_count 1 in deviceconnectionlog marks a connect and -1
            // marks a disconnect.
            assertTrue(Db.count("select count(*) from deviceconnectionlog where device_id = ? and connection_count = 1", id) > 0);
            // Parameters arrive after the connection is recorded, so this waits for them. In
            // PdiCodeGeneratorTest, definition 104 is parameter 1421, the genset serial number.
            Db.waitFor("parameters", () -> "LINK-A".equals(Db.value("select value from parameters where device_id = ? and parameterdefinition_id = 104", id)));
            assertEquals("1.0.5", Db.value("select value from parameters where device_id = ? and parameterdefinition_id = 103", id));
            assertTrue(Db.count("select count(*) from events where device_id = ? and deviceeventid = 100", id) > 0);
            assertTrue(Db.count("select count(*) from activealerts where device_id = ? and deviceeventid = 200", id) > 0);
        } finally {
            a.stop();
            b.stop();
        }
    }

    @Test
    void liveChangesAndEventsReachTheDatabase() throws Exception {
        GeneratorController controller = HostFixture.connect("LINK-LIVE", 1000);
        try {
            int id = HostFixture.deviceId("LINK-LIVE");
            long events = Db.count("select count(*) from events where device_id = ?", id);
            // A version above 1 means parameter 106 was written again after its first value, which
            // the 1000 ms update period leads to.
            Db.waitFor("a changed operation time", () -> Db.count("select version from parameters where device_id = ? and parameterdefinition_id = 106", id) > 1);
            Db.waitFor("a new event", () -> Db.count("select count(*) from events where device_id = ?", id) > events);
        } finally {
            controller.stop();
        }
    }

    @Test
    void queuedRequestsReachTheControllerAndTheirResultsComeBack() throws Exception {
        // With update period 0 the controller never publishes on its own, so only the queued
        // requests cause traffic.
        GeneratorController controller = HostFixture.connect("LINK-REQ", 0);
        try {
            int id = HostFixture.deviceId("LINK-REQ");
            // sent together: the action waits while the set parameter is answered, then goes again
            long set = HostFixture.request(id, 2, 1471, "3");
            long action = HostFixture.request(id, 5, 3, null);
            // Result 0 means success; resultOf waits for the row to be answered before reading it.
            assertEquals(0, HostFixture.resultOf(set));
            assertEquals(0, HostFixture.resultOf(action));
            // The value reaches the controller as four little-endian bytes.
            assertArrayEquals(new byte[] {3, 0, 0, 0}, controller.getParameter(1471));

            // Service 8 is the subscribe, and service 1 is the older subscribe form.
            HostFixture.request(id, 8, 1, null);
            HostFixture.request(id, 1, 2, null);
            // lastIndexOf(8) > 0 needs an 8 after the first received entry, so an 8 only at
            // position 0 would not satisfy the wait.
            Db.waitFor("both subscribes", () -> controller.received.contains(1) && controller.received.lastIndexOf(8) > 0);

            // 40 hex digits make the 20 bytes that a password request carries.
            String hash = "00112233445566778899AABBCCDDEEFF00112233";
            assertEquals(0, HostFixture.resultOf(HostFixture.request(id, 6, 0, hash)));
            assertEquals(hash, new THex().toString(controller.getPasswordHash(), 1));
            // a network link is closed after the password change; the controller comes back
            Db.waitFor("reconnected with the new password", () -> ("0x" + hash).equals(Db.value("select password from devices where id = ?", id)));

            byte[] body = {1, 2, 3};
            // A 16-byte firmware header is followed by the 3-byte body. The header holds the
            // signature, vendor field 0x1e30, product 70, version 2.1, build 0 and checksum 6,
            // which is 1+2+3, the byte sum that FirmwareTest checks.
            byte[] image = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN).putInt(Identifiers.FirmwareSignature)
                    .putShort((short) 0x1e30).putShort((short) 70).put((byte) 2).put((byte) 1).putShort((short) 0).putInt(6).put(body).array();
            // The cast passes the array as one bind argument rather than as the varargs array
            // itself.
            Db.value("insert into firmwares (product_id, version, image) values (10, '2.1.0', ?)", (Object) image);
            // Service 4 takes the id of the new firmware row as its int key.
            HostFixture.request(id, 4, (int) Db.count("select max(id) from firmwares"), null);
            // Major 2, minor 1 and build 0 read back as 2.1.0.
            Db.waitFor("updated", () -> "2.1.0".equals(controller.getVersion()));
            Db.waitFor("new version", () -> "2.1.0".equals(Db.value("select value from parameters where device_id = ? and parameterdefinition_id = 103", id)));

            // Counts the connect rows before the reset, so the wait below can see the reconnect.
            int resets = (int) Db.count("select count(*) from deviceconnectionlog where device_id = ? and connection_count = 1", id);
            // Service 3 is the reset. Afterwards the controller connects again, which adds a
            // connect row.
            HostFixture.request(id, 3, 1, null);
            Db.waitFor("reset and back", () -> Db.count("select count(*) from deviceconnectionlog where device_id = ? and connection_count = 1", id) > resets);
            assertTrue(controller.received.contains(3));
        } finally {
            controller.stop();
        }
    }

    @Test
    void badRequestsGetTheirHostError() throws Exception {
        GeneratorController controller = HostFixture.connect("LINK-BAD", 1000);
        try {
            int id = HostFixture.deviceId("LINK-BAD");
            // 77 is no known service, so the host error code is stored as the request's result.
            assertEquals((int) Identifiers.HostError.InvalidService.getValue(), HostFixture.resultOf(HostFixture.request(id, 77, 0, null)));
            // Parameter 1504 is numeric, so text that is not a number is refused.
            assertEquals((int) Identifiers.HostError.SetParameterNumericalValueNAN.getValue(), HostFixture.resultOf(HostFixture.request(id, 2, 1504, "twelve")));
            // the host's request listener, for a device that has no connection
            long lost = HostFixture.request(424242, 5, 1, null);
            // The ServiceRequest carries the queued row's id. For device 424242, which has no
            // link, the host writes DeviceNotConnected into that row.
            ConnectedDevices.requestReceived(new ServiceRequest((int) lost, 424242, 5, (short) 1, null, null, null));
            assertEquals((int) Identifiers.HostError.DeviceNotConnected.getValue(), HostFixture.resultOf(lost));
        } finally {
            controller.stop();
        }
    }

    @Test
    void aStoppedControllerIsDisconnectedWithTheLostSocketAlert() throws Exception {
        GeneratorController controller = HostFixture.connect("LINK-STOP", 1000);
        int id = HostFixture.deviceId("LINK-STOP");
        // Stopping the controller ends the link from the device side.
        controller.stop();
        // On disconnect the host nulls the device's address.
        Db.waitFor("device_disconnected", () -> null == Db.value("select ipaddress from devices where id = ?", id));
        assertTrue(Db.count("select count(*) from deviceconnectionlog where device_id = ? and connection_count = -1", id) > 0);
        // Alert 327 may be written after the log row, so this waits instead of asserting at once.
        Db.waitFor("alert 327", () -> Db.count("select count(*) from activealerts where device_id = ? and deviceeventid = 327", id) > 0);
    }

    @Test
    void aQuietControllerIsDroppedAfterTheReadTimeout() throws Exception {
        // A second host on its own port uses a read idle timeout of 2 instead of the fixture's
        // 100, so a silent link ends soon.
        HostFixture.listen(52601, 2);
        // Update period 0 keeps the controller silent after it connects.
        GeneratorController quiet = new GeneratorController("localhost", 52601, "LINK-QUIET").updatePeriod(0);
        quiet.start();
        try {
            // The test waits for the device row directly, because HostFixture.connect works only
            // with the shared port.
            Db.waitFor("connected", () -> null != Db.value("select id from devices where serialnumber = 'LINK-QUIET'"));
            int id = HostFixture.deviceId("LINK-QUIET");
            // A -1 row shows that the host closed the link, since the controller is still running.
            Db.waitFor("dropped", () -> Db.count("select count(*) from deviceconnectionlog where device_id = ? and connection_count = -1", id) > 0);
        } finally {
            quiet.stop();
        }
    }
}
