/*
 * Creates little-endian Netty buffers. The capacity form adds a reserve, six bytes by default, and
 * starts both indices after it, so writes begin past the reserve. The byte-array form copies the
 * bytes with no reserve.
 */
package kohler.oncue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteOrder;

public class MyChannelBuffers {
	
	public static ByteBuf buffer(int capacity, int reserve) {
		ByteBuf rv = Unpooled.buffer(capacity+reserve).order(ByteOrder.LITTLE_ENDIAN);
		rv.writerIndex(reserve);
		rv.readerIndex(reserve);
		return rv;
	}

	public static ByteBuf buffer(int capacity) {
		return MyChannelBuffers.buffer(capacity, 6);
	}
	
	public static ByteBuf buffer(byte[] bytes) {
		ByteBuf byteBuf = Unpooled.copiedBuffer(bytes);
		return byteBuf.order(ByteOrder.LITTLE_ENDIAN);
	}

}
