/*
 * Every test shares one KpdpController, built in start(), and the tests run by @Order, each
 * relying on the state the previous one left. The order is: connected, parameter reads and
 * password, unlock refused, link dropped and restored, firmware loaded through the boot loader, a
 * second host failing to bind, then the window itself. The controller's callbacks feed the events
 * and responds queues, which the tests poll with timeouts. image() and onFx() are also used by the
 * other controller test classes.
 */
package controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;

import kohler.oncue.Identifiers;
import kohler.oncue.devicehost.server.ConnectedDevices;

import localService.IConnectionStateListener;
import localService.LocalService;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import usbAdapter.IUsbStatusListener;

/**
 * Connection, parameters, unlock and firmware load below the window: KpdpController with its USB
 * host and the simulated controller on the USB adapter stand-in; then the getting-started slides
 * and the About tab in the window itself (whose own KpdpController finds the USB host taken).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KpdpControllerTest {
    static KpdpController kpdp;
    /**
     * Holds "connect" and "disconnect" in arrival order; await() drops whatever comes before the
     * event it wants.
     */
    static final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Each entry holds the request id, the result, and the first short of the answer.
     */
    static final BlockingQueue<int[]> responds = new LinkedBlockingQueue<>();

    @BeforeAll
    static void start() throws Exception {
        Platform.startup(() -> { });
        kpdp = new KpdpController();
        kpdp.setOnConnect(e -> events.add("connect"));
        kpdp.setOnDisconnect(e -> events.add("disconnect"));
        // Only the first short is kept: 0 for the password, and the unlock result code for unlock.
        kpdp.setOnServiceRespond((request, result, buffer) -> responds.add(new int[] {request, result, buffer.readShort()}));
        // Waiting here means every test starts with the controller already connected.
        await("connect");
    }

    /**
     * Polls up to 60 s for each event, so a wait can last longer in total. A null poll fails with
     * "no <event>". For example, with disconnect then connect queued, await("connect") discards
     * disconnect and returns.
     */
    static void await(String event) throws InterruptedException {
        for (String e; !event.equals(e = events.poll(60, TimeUnit.SECONDS)); ) {
            assertNotEquals(null, e, "no " + event);
        }
    }

    /**
     * Builds 19 bytes: the 16-byte header (signature, vendor, product, major, minor, build,
     * checksum) and a 3-byte body. The checksum 24 is 9+8+7, the sum that power.request.Firmware
     * compares.
     */
    static byte[] image(int product, int major, int minor, int build) {
        byte[] body = {9, 8, 7};
        return ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN).putInt(Identifiers.FirmwareSignature)
                .putShort((short) Identifiers.KohlerCompanyVendorID).putShort((short) product)
                .put((byte) major).put((byte) minor).putShort((short) build).putInt(24).put(body).array();
    }

    @Test
    @Order(1)
    void theControllerOnTheCableIsConnected() {
        // Version 1.0.5 and serial USB-CONTROLLER are what the simulated controller on the USB
        // adapter reports.
        assertTrue(kpdp.getIsConnected());
        assertEquals("1.0.5", kpdp.getVersion());
        assertFalse(kpdp.isBootloaderMode());
        assertTrue(kpdp.getDevice().isConnectedViaUSB());
        assertEquals("USB-CONTROLLER", kpdp.getSerialNumber());
        assertTrue(kpdp.getMediaConnected());
    }

    @Test
    @Order(2)
    void parametersAndPassword() throws Exception {
        // Values and names come from the connected controller's parameters: 1000 reads 7728, 1421
        // is the serial-number name, and 1504 is in hours.
        assertEquals("7728", kpdp.getParameterValue(1000));
        assertEquals("Genset Serial Number", kpdp.getParameterDislayName(1421));
        assertEquals("h", kpdp.getParameterUnitName(1504));
        // The returned id is positive and is matched against the answer's id; result 0 and answer
        // 0 mean it was accepted.
        int request = kpdp.setPassword(new byte[20]);
        assertTrue(request > 0);
        int[] respond = responds.poll(20, TimeUnit.SECONDS);
        assertEquals(request, respond[0]);
        assertEquals(0, respond[1]);
        assertEquals(0, respond[2]);
    }

    @Test
    @Order(3)
    void theControllerRefusesTheRegistrationCode() throws Exception {
        // The simulated controller refuses this registration code, and UnlockCode turns the answer
        // short into UnlockFail.
        int request = kpdp.setUnlockDevice("12345".getBytes());
        int[] respond = responds.poll(20, TimeUnit.SECONDS);
        assertEquals(request, respond[0]);
        assertEquals(UnlockCode.UnlockDeviceResponse.UnlockFail, new UnlockCode().getUnlockResult((short) respond[2]));
    }

    @Test
    @Order(4)
    void aLostLinkIsReportedAndTheControllerComesBack() throws Exception {
        // Closing channel 1 from the host side breaks the link. The test then expects a disconnect
        // followed by a fresh connect.
        ConnectedDevices.getMyChannel(1).close();
        await("disconnect");
        assertFalse(kpdp.getIsConnected());
        await("connect");
    }

    @Test
    @Order(5)
    void firmwareIsLoadedThroughTheBootLoader(@TempDir Path dir) throws Exception {
        // Product 70 with version 2.1.0 matches the connected device, so compatibility is 0 before
        // the update starts.
        Path file = dir.resolve("new.bin");
        Files.write(file, image(70, 2, 1, 0));
        Firmware firmware = new Firmware();
        firmware.setFileFullPath(file.toString());
        firmware.setTargetDevice(kpdp.getDevice());
        assertEquals(0, firmware.getCompatibility());

        BlockingQueue<String> done = new LinkedBlockingQueue<>();
        // updateFirmware is called on the FX thread, and the callback signals the end through the
        // done queue.
        Platform.runLater(() -> kpdp.updateFirmware(firmware.getData(), e -> done.add("updated")));
        assertEquals("updated", done.poll(60, TimeUnit.SECONDS));
        // Polls parameter 1002 up to 100 times, 200 ms apart (20 s), until the controller reports
        // 2.1.0. Only then are the version and the boot loader mode checked.
        for (int i = 0; i < 100 && !"2.1.0".equals(kpdp.getParameterValue(1002)); i++) {
            Thread.sleep(200);
        }
        assertEquals("2.1.0", kpdp.getVersion());
        assertFalse(kpdp.isBootloaderMode());
    }

    @Test
    @Order(6)
    void aSecondInstanceCannotBindAndALinkLostBeforeItsHeaderIsTold() throws Exception {
        BlockingQueue<String> failed = new LinkedBlockingQueue<>();
        LocalService second = new LocalService();
        second.subscribeConnectionState(new IConnectionStateListener() {
            public void bindToHostFailed() { failed.add("bind failed"); }
            public void connected() { }
            public void connecting() { }
            public void disconnected() { failed.add("disconnected"); }
            public void readTimeOut() { }
            public void serviceRespond(int request, int result, io.netty.buffer.ByteBuf buffer) { }
        });
        // Port 5254 is expected to be held by the shared controller's host, so bind fails. run()
        // then returns instead of blocking, after calling bindToHostFailed on the second service.
        new UHSBootstrap("localhost", 5254, second, new IUsbStatusListener() {
            public void accessDenied() { }
            public void accessObtained() { }
            public void attached() { }
            public void detached() { }
            public void usbNotReady() { }
        }).run();
        assertEquals("bind failed", failed.poll(10, TimeUnit.SECONDS));

        // The device was never connected past its header; poll() without a timeout requires
        // "disconnected" to be queued before abortConnecting returns.
        second.abortConnecting(new kohler.oncue.Device(new java.net.InetSocketAddress("127.0.0.1", 1), new byte[576]));
        assertEquals("disconnected", failed.poll());
    }

    /**
     * Runs the call on the FX thread and waits up to 20 s. An exception from the call comes back
     * wrapped in ExecutionException; if the time runs out, TimeoutException is thrown.
     */
    static <T> T onFx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    @Test
    @Order(7)
    void gettingStartedSlidesAndAboutTab() throws Exception {
        Parent root = onFx(() -> new FXMLLoader(getClass().getResource("/sample/sample.fxml")).load());
        TabPane tabs = (TabPane) root;
        Button next = (Button) root.lookup("#nextBtn");
        javafx.scene.Node slides = root.lookup("#imgContainer");
        assertEquals(3, tabs.getTabs().size()); // no unlock tab without a controller

        // Each Next moves the slide strip 715 px left; after 1.5 s the strip sits at -715, then
        // -1430.
        for (int slide = 1; slide <= 2; slide++) {
            onFx(() -> { next.fire(); return null; });
            Thread.sleep(1500);
            assertEquals(-715.0 * slide, onFx(slides::getTranslateX), 0.5);
        }
        // On the last slide the button reads Finish, and firing it selects the update-firmware
        // tab.
        assertEquals("Finish", onFx(next::getText));
        onFx(() -> { next.fire(); return null; });
        assertEquals("updateFirmwareTab", onFx(() -> tabs.getSelectionModel().getSelectedItem().getId()));

        // Returning to the first tab resets the slides: the button reads Next again and the strip
        // is back at 0.
        onFx(() -> { tabs.getSelectionModel().select(0); return null; });
        Thread.sleep(300);
        assertEquals("Next", onFx(next::getText));
        assertEquals(0.0, onFx(slides::getTranslateX), 0.5);

        onFx(() -> { tabs.getSelectionModel().select(tabs.getTabs().size() - 1); return null; });
        assertTrue(onFx(((Label) root.lookup("#aboutVersion"))::getText).startsWith("Version: "));
        assertTrue(onFx(((Label) root.lookup("#copyrightYearLabel"))::getText)
                .contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
    }
}
