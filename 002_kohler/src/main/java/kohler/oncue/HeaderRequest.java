/*
 * Builds the 576-byte header request, written after the six reserved bytes: 8, 4, 8 and 4 bytes of
 * fields followed by 552 zero bytes. No respond is expected.
 */
package kohler.oncue;

import io.netty.buffer.ByteBuf;

import kohler.power.request.Request;

public class HeaderRequest extends Request {

	@Override
	public short getExpectedRespondCount() {
		return 0;
	}
	
	@Override
	public ByteBuf encode() {
		ByteBuf buffer = MyChannelBuffers.buffer(576);
		buffer.writeLong(2873916888563321811L);
		buffer.writeInt(1);
		buffer.writeLong(0L);
		buffer.writeInt(1);
		buffer.writeBytes(new byte[552]);
		return buffer;
	}
}
