/*
 * Builds 576-byte headers with, from offset 12, version bytes 2 and 7, build 513, vendor 0x1e30,
 * and a chosen main board. It checks the version "2.7.513", the vendor and the board read back. It
 * also checks the board-to-product table: 0x200 and 0x202 give 0x25, 528 and 531 give 70, and an
 * unlisted board such as 0x999 gives 0.
 */
package kohler.oncue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

class BootloaderTest {

    static Bootloader withBoard(int board) {
        byte[] header = new byte[576];
        ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).position(12)
                .put((byte) 2).put((byte) 7).putShort((short) 513).putShort((short) 0x1e30).putShort((short) board);
        return new Bootloader(new InetSocketAddress("127.0.0.1", 1), header);
    }

    @Test
    void productComesFromTheMainBoardTable() {
        assertEquals(0x25, withBoard(0x200).getProduct());
        assertEquals(0x25, withBoard(0x202).getProduct());
        assertEquals(70, withBoard(528).getProduct());
        assertEquals(70, withBoard(531).getProduct());
        assertEquals(0, withBoard(0x999).getProduct());
    }

    @Test
    void versionAndVendorComeFromTheHeader() {
        Bootloader b = withBoard(0x200);
        assertTrue(b.isBootloader());
        assertEquals("2.7.513", b.getVersion().toString());
        assertEquals(0x1e30, b.getVendor());
        assertEquals(0x200, b.getMainBoard());
    }
}
