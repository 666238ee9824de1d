/*
 * Prefixes each outbound buffer with the current request transaction id, either in place or by
 * copying into a new little-endian buffer.
 */
package kohler.oncue.handler;

import kohler.oncue.ConnectedDevices;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.LittleEndianHeapChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

public class TransactionIdEncoder extends OneToOneEncoder {

    @Override
    protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        final ChannelBuffer buf = (ChannelBuffer) msg;
        final int reader = buf.readerIndex();
        // Above five there is room in front of the data; with reader 8 and writer 20, bytes 6 to
        // 19 are sent, the id at 6 and 7.
        if (reader > 5) {
            // Reuse the two bytes before the reader index for the transaction id.
            buf.markWriterIndex();
            buf.readerIndex(reader - 2);
            buf.writerIndex(reader - 2);
            buf.writeShort(ConnectedDevices.get(channel).getRequestTransactionId());
            // Restores the original writer index so the payload after the id is not cut off.
            buf.resetWriterIndex();
            return buf;
        } else {
            LittleEndianHeapChannelBuffer buffer = new LittleEndianHeapChannelBuffer(buf.array().length + 2);
            buffer.writeShort(ConnectedDevices.get(channel).getRequestTransactionId());
            buffer.writeBytes(buf);
            return buffer;
        }
    }
}
