/*
 * Records each inbound frame's result id on the channel's TransactionManager and passes the frame
 * on; non-buffer messages go through untouched. It runs before TransactionIdDecoder, so the frame
 * still starts with its transaction id here.
 */
package kohler.oncue.devicehost.server.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;
import java.util.logging.Logger;

import kohler.oncue.devicehost.server.ConnectedDevices;
import kohler.oncue.devicehost.server.TransactionManager;

public class RespondResultDecoder extends MessageToMessageDecoder<Object> {

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        super.exceptionCaught(ctx, cause);
        cause.printStackTrace();
        
    }

    private final static Logger logger = Logger.getLogger(RespondResultDecoder.class.getName());
    
    @Override
    protected void decode(ChannelHandlerContext ctx, Object in, List<Object> out) throws Exception {
        if (in instanceof ByteBuf) {
            ByteBuf bb = (ByteBuf) in;
            // getShort takes an absolute index and leaves the reader index alone: a 10-byte frame
            // read from index 0 gives the short at bytes 8 and 9.
            short resultId = bb.getShort(bb.readableBytes() - 2);
            TransactionManager manager = ConnectedDevices.get(ctx.channel());
            // With no manager for the channel, the frame is dropped; MessageToMessageDecoder
            // releases it after decode.
            if(null == manager){
                return;
            }
            manager.setRespondResultId(resultId);
            out.add(bb.retain());
        } else {
            out.add(in);
        }

    }
}
