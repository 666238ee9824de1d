/*
 * Drives the real window from end to end. It loads sample.fxml and waits until the firmware label
 * shows the connected controller's 1.0.5. It then sets a file on the Controller's private
 * Firmware, as the chooser handler would, and fires a primary mouse click on Load. Finally it
 * polls until the log reports success and the label shows 2.1.0. Every read or change of a node
 * goes through KpdpControllerTest.onFx, so it runs on the FX thread.
 */
package controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static controller.KpdpControllerTest.onFx;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sample.Controller;

/**
 * Loading firmware in the window: its own USB host (this test class runs in a JVM of its own)
 * with the simulated controller on the USB adapter stand-in, a chosen .bin file and a click on Load.
 */
class ControllerWindowTest {

    /**
     * Polls up to 300 times, 200 ms apart (about 60 s), running the condition on the FX thread. It
     * returns quietly on timeout and leaves the failure to the assert that follows.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !onFx(condition); i++) {
            Thread.sleep(200);
        }
    }

    @Test
    void loadFirmwareKeepsTheWindowRespondingAndRefusesASecondClick(@TempDir Path dir) throws Exception {
        Platform.startup(() -> { });
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/sample/sample.fxml"));
        Parent root = onFx(loader::load);
        Label version = (Label) root.lookup("#firmwareVersion");
        Button load = (Button) root.lookup("#loadFirmwareBtn");
        TextArea log = (TextArea) root.lookup("#txtLog");
        waitFor(() -> "1.0.5".equals(version.getText()));
        assertEquals("1.0.5", onFx(version::getText));

        // what the file chooser does with the chosen file
        Path file = dir.resolve("new.bin");
        Files.write(file, KpdpControllerTest.image(70, 2, 1, 0));
        // Reflection reaches the Firmware instance the Controller itself uses, so the window
        // reacts to the new path as it would after a real choice.
        Field field = Controller.class.getDeclaredField("firmware");
        field.setAccessible(true);
        Firmware firmware = (Firmware) field.get(loader.getController());
        onFx(() -> { firmware.setFileFullPath(file.toString()); return null; });
        // Load must be enabled before the click, or seeing it disabled afterwards would prove
        // nothing.
        assertFalse(onFx(load::isDisabled));

        long start = System.nanoTime();
        // The click and the disabled check run as one FX task, so the check sees the state right
        // after the handler returns. If the handler ran the whole update on the FX thread, this
        // task, and so the 5 s check, would last as long as the update.
        boolean disabledByTheClick = onFx(() -> {
            Event.fireEvent(load, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            return load.isDisabled();
        });
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5), "the click blocked the window");
        assertTrue(disabledByTheClick, "load stays enabled while the update runs");

        // 2.1.0 is the version written into the image above (major 2, minor 1, build 0).
        waitFor(() -> log.getText().contains("Firmware Updated Successfully") && "2.1.0".equals(version.getText()));
        assertTrue(onFx(log::getText).contains("Firmware Updated Successfully"));
        assertEquals("2.1.0", onFx(version::getText));
    }
}
