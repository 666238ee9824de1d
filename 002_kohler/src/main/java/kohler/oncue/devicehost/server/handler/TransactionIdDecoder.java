/*
 * Takes the two-byte transaction id off the front of each frame and stores it on the channel's
 * TransactionManager.
 */
package kohler.oncue.devicehost.server.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;
import java.util.logging.Logger;

import kohler.oncue.devicehost.server.ConnectedDevices;

public class TransactionIdDecoder extends MessageToMessageDecoder<Object> {

    private final static Logger logger = Logger.getLogger(TransactionIdDecoder.class.getName());
    
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception { super.exceptionCaught(ctx, cause);
        cause.printStackTrace();
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, Object msg, List<Object> out) throws Exception {
        if (msg instanceof ByteBuf) {
            ByteBuf in = (ByteBuf) msg;
            // Checked only with assertions enabled; the id needs at least two readable bytes.
            assert 1 < in.readableBytes();
            short id = in.readShort();
            ConnectedDevices.get(ctx.channel()).setRespondTransactionId(id);
            // readShort advanced the reader index by two, so later handlers see only what follows
            // the id; retain offsets the release done after decode.
            out.add(in.retain());
        } else {
            logger.warning("The msg parameter is not a ChannelBuffer, it's a " + msg.getClass() + ".\r\n" + msg);
            out.add(null);
        }
    }

    
}
