/*
 * Consumes the leading two-byte transaction id of each inbound buffer, stores it on the channel's
 * TransactionManager and forwards the remaining bytes.
 */
package kohler.oncue.handler;

import java.util.logging.Logger;

import kohler.oncue.ConnectedDevices;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;

public class TransactionIdDecoder extends OneToOneDecoder {

    private static final Logger logger =
            Logger.getLogger(TransactionIdDecoder.class.getName());

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel,
            Object msg) throws Exception {
        if (msg instanceof ChannelBuffer) {
            ChannelBuffer buffer = (ChannelBuffer) msg;
            // Checked only when assertions are enabled; readShort needs at least two readable
            // bytes.
            assert 1 < buffer.readableBytes();
            ConnectedDevices.get(channel).setRespondTransactionId(buffer.readShort());
            return buffer;
        }
        logger.warning("The msg parameter is not a ChannelBuffer, it's a "
                + msg.getClass() + ".\r\n" + msg);
        // A null return forwards nothing, so non-buffer messages stop here.
        return null;
    }
}
