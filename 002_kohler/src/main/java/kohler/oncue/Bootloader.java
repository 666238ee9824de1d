/*
 * Models a device whose header has a nonzero byte at offset 12. It decodes the version, vendor and
 * main board from header bytes 12 to 19 rather than from reported parameters. The product id comes
 * from a static table keyed by main board. All other behaviour is inherited from Device.
 */
package kohler.oncue;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

public class Bootloader extends Device {
    final short vendor;
    final short mainBoard;
    final Version version;
    // main board id -> product id
    final static Map<Short,Short> boardToProduct = new Hashtable<Short,Short>();

    static {
        // Several boards share one product: for example, 0x200 and 0x202 both map to 0x25.
        boardToProduct.put((short)0x100, (short)0x24);
        boardToProduct.put((short)0x101, (short)0x2b);
        boardToProduct.put((short)0x102, (short)0x32);
        boardToProduct.put((short)0x200, (short)0x25);
        boardToProduct.put((short)0x201, (short)0x26);
        boardToProduct.put((short)0x202, (short)0x25);
        boardToProduct.put((short)0x203, (short)0x2f);
        boardToProduct.put((short)0x204, (short)0x31);
        boardToProduct.put((short)0x205, (short)0x2f);
        boardToProduct.put((short)0x300, (short)0x2a);
        boardToProduct.put((short)0x301, (short)0x2c);
        boardToProduct.put((short)0x210, (short)0x46);
        boardToProduct.put((short)0x213, (short)0x46);
    }

    public Bootloader(SocketAddress remoteAddress, byte[] header) {
        super (remoteAddress, header);
        // The eight bytes are read little-endian in this order: two single bytes and a short for
        // the version, then a short vendor, then a short main board.
        ByteBuffer buffer = ByteBuffer.wrap(Arrays.copyOfRange(header, 12, 20)).order(ByteOrder.LITTLE_ENDIAN);
        version = new Version(buffer.get(), buffer.get(), buffer.getShort());
        vendor = buffer.getShort();
        mainBoard = buffer.getShort();
    }

    public int parameterCount(){
    	return super.parameterCount();
    }

    public boolean isBootloader() {
        return true;
    }

    public Version getVersion() {
        return version;
    }

    public short getVendor() {
        return vendor;
    }

    public short getProduct() {
        // For example, main board 0x201 yields 0x26, and any board missing from the table yields
        // 0.
        if (boardToProduct.containsKey(mainBoard))
            return boardToProduct.get(mainBoard);
        return 0;
    }

    public short getMainBoard() {
        return mainBoard;
    }

}
