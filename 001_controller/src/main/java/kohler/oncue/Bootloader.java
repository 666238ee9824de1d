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
	/**
	 * Maps main board id to product id; several boards share a product, e.g. 512 and 514 both give
	 * 37, 528 and 531 both give 70.
	 */
	static final Map<Short, Short> boardToProduct = new Hashtable<Short, Short>();
	static{
		boardToProduct.put((short)256, (short)36);
		boardToProduct.put((short)257, (short)43);
		boardToProduct.put((short)258, (short)50);
		boardToProduct.put((short)512, (short)37);
		boardToProduct.put((short)513, (short)38);
		boardToProduct.put((short)514, (short)37);
		boardToProduct.put((short)515, (short)47);
		boardToProduct.put((short)516, (short)49);
		boardToProduct.put((short)517, (short)47);
		
		boardToProduct.put((short)768, (short)42);
		boardToProduct.put((short)769, (short)44);
		boardToProduct.put((short)528, (short)70);
		boardToProduct.put((short)531, (short)70);
	}
	
	public Bootloader(SocketAddress remoteAddress, byte[] header){
		super(remoteAddress, header);
		// bytes 12..19 of the header: version, vendor and main board id
		ByteBuffer bb = ByteBuffer.wrap(Arrays.copyOfRange(header, 12, 20)).order(ByteOrder.LITTLE_ENDIAN);
		version = new Version(bb.get(), bb.get(), bb.getShort());
		vendor = bb.getShort();
		mainBoard = bb.getShort();
	}
	
	@Override
	public boolean isBootloader(){
		return true;
	}
	
	@Override
	public Version getVersion(){
		return this.version;
	}

	@Override
	public short getVendor(){
		return this.vendor;
	}

	@Override
	public short getProduct(){
		// A board missing from the table reports product 0 rather than failing.
		if (boardToProduct.containsKey(mainBoard))
			return boardToProduct.get(mainBoard);
		else
			return 0;
	}
	
	@Override
	public short getMainBoard(){
		return this.mainBoard;
	}
}
