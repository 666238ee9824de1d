/*
 * Builds firmware images byte by byte and checks what Firmware reads from them. isCompatableWith
 * returns 0 for an image that fits the boot loader, 1 for no image and 2 for no device. It returns
 * negative codes for a bad signature, a zero version, a wrong checksum, or another vendor or
 * product. getVersion and getProduct are read from the 16-byte header.
 */
package kohler.power.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kohler.oncue.Bootloader;
import kohler.oncue.Identifiers;

import org.junit.jupiter.api.Test;

class FirmwareTest {

    /**
     * A .bin as the README lays it out.
     */
    static byte[] image(int signature, int vendor, int product, int major, int minor, int build, byte[] body, int checksumDelta) {
        // The checksum is the unsigned sum of the body bytes: for {1, 2, (byte) 200} it is 203,
        // not 3. checksumDelta makes it wrong on purpose.
        int sum = 0;
        for (byte b : body) sum += b & 0xFF;
        // The layout is signature int, vendor short, product short, major byte, minor byte, build
        // short and checksum int, then the body, all little-endian.
        return ByteBuffer.allocate(16 + body.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(signature).putShort((short) vendor).putShort((short) product)
                .put((byte) major).put((byte) minor).putShort((short) build).putInt(sum + checksumDelta)
                .put(body).array();
    }

    /** A boot loader of main board 0x210 (product 70), as its header reports it. */
    static Bootloader bootloader() {
        byte[] header = new byte[576];
        // From offset 12 come bytes 1 and 2, short 3, the vendor short and the board short 0x210.
        ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).position(12)
                .put((byte) 1).put((byte) 2).putShort((short) 3).putShort((short) Identifiers.KohlerCompanyVendorID).putShort((short) 0x210);
        return new Bootloader(new InetSocketAddress("127.0.0.1", 1), header);
    }

    @Test
    void resultsForEachKindOfFile() {
        byte[] body = {1, 2, (byte) 200};
        int sig = Identifiers.FirmwareSignature, vendor = Identifiers.KohlerCompanyVendorID;
        Bootloader device = bootloader();
        assertEquals(0, new Firmware(image(sig, vendor, 70, 4, 5, 300, body, 0)).isCompatableWith(device));
        assertEquals(1, new Firmware().isCompatableWith(device));
        assertEquals(2, new Firmware(image(sig, vendor, 70, 4, 5, 300, body, 0)).isCompatableWith(null));
        // Text with no firmware signature gives -1.
        assertEquals(-1, new Firmware("not firmware at all".getBytes()).isCompatableWith(device));
        // Version 0.0.0 gives -2.
        assertEquals(-2, new Firmware(image(sig, vendor, 70, 0, 0, 0, body, 0)).isCompatableWith(device));
        // A checksum of 204 against a body sum of 203 gives -3.
        assertEquals(-3, new Firmware(image(sig, vendor, 70, 4, 5, 300, body, 1)).isCompatableWith(device));
        // Product 71 does not match the boot loader's board, so the result is -4, the same as for
        // the wrong vendor below.
        assertEquals(-4, new Firmware(image(sig, vendor, 71, 4, 5, 300, body, 0)).isCompatableWith(device));
        assertEquals(-4, new Firmware(image(sig, vendor + 1, 70, 4, 5, 300, body, 0)).isCompatableWith(device));
    }

    @Test
    void versionAndProductComeFromTheHeader() {
        // Minor 255 reads back as 255, so the version bytes are read as unsigned.
        Firmware firmware = new Firmware(image(Identifiers.FirmwareSignature, 1, 70, 4, 255, 300, new byte[0], 0));
        assertEquals("4.255.300", firmware.getVersion());
        assertEquals(70, firmware.getProduct());
        // Three bytes are too few for a header, so there is no version.
        assertNull(new Firmware(new byte[3]).getVersion());
    }
}
