/*
 * Checks the compatibility code of controller.Firmware as its file and target change, and
 * UnlockCode's mapping of answer shorts. The five setter calls (four paths and one target) each
 * fire the change handler once, hence the count of 5.
 */
package controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import kohler.oncue.Bootloader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the window is told about a chosen firmware file and about an unlock answer.
 */
class FirmwareFileTest {

    /**
     * Builds a 576-byte header with, from offset 12: version bytes 1 and 0, build 0, vendor 0x1e30
     * and main board 531. BootloaderTest shows that board 531 maps to product 70.
     */
    static Bootloader bootloader() {
        byte[] header = new byte[576];
        ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).position(12)
                .put((byte) 1).put((byte) 0).putShort((short) 0).putShort((short) 0x1e30).putShort((short) 531);
        return new Bootloader(new InetSocketAddress("127.0.0.1", 1), header);
    }

    @Test
    void aChosenFileIsCheckedAgainstTheController(@TempDir Path dir) throws Exception {
        Firmware firmware = new Firmware();
        int[] changes = {0};
        firmware.setOnChanged(e -> changes[0]++);

        Path other = dir.resolve("other.bin");
        Files.write(other, KpdpControllerTest.image(71, 3, 0, 1));
        firmware.setFileFullPath(other.toString());
        assertEquals("3.0.1", firmware.getVersion());
        // No target device is set yet, so the code is 2.
        assertEquals(2, firmware.getCompatibility());
        firmware.setTargetDevice(bootloader());
        // The file is for product 71, but the bootloader's board gives product 70, so the code is
        // -4.
        assertEquals(-4, firmware.getCompatibility());
        assertEquals(70, firmware.getPhysicalProductId());

        Path good = dir.resolve("good.bin");
        Files.write(good, KpdpControllerTest.image(70, 3, 0, 1));
        firmware.setFileFullPath(good.toString());
        // Only the product changed to 70, so the same target now accepts the image.
        assertEquals(0, firmware.getCompatibility());

        Path junk = dir.resolve("junk.bin");
        Files.write(junk, "no firmware here".getBytes());
        firmware.setFileFullPath(junk.toString());
        // The text has no firmware signature, so there is no version and the code is -1.
        assertNull(firmware.getVersion());
        assertEquals(-1, firmware.getCompatibility());

        // An unreadable path leaves no data, which gives 1 even though a target is set.
        firmware.setFileFullPath(dir.resolve("missing.bin").toString());
        assertNull(firmware.getData());
        assertEquals(1, firmware.getCompatibility());
        assertEquals(5, changes[0]);
    }

    @Test
    void unlockAnswers() {
        UnlockCode code = new UnlockCode();
        // Answer 1 means success, 2 fail and 3 already unlocked; any other short, such as 7, gives
        // None.
        assertEquals(UnlockCode.UnlockDeviceResponse.UnlockSuccess, code.getUnlockResult((short) 1));
        assertEquals(UnlockCode.UnlockDeviceResponse.UnlockFail, code.getUnlockResult((short) 2));
        assertEquals(UnlockCode.UnlockDeviceResponse.UnlockAlready, code.getUnlockResult((short) 3));
        assertEquals(UnlockCode.UnlockDeviceResponse.None, code.getUnlockResult((short) 7));
    }
}
