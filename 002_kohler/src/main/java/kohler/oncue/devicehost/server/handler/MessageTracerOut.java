/*
 * Passes every outbound message on unchanged; buffers are retained first because
 * MessageToMessageEncoder releases its input after encode, so the retain leaves the next handler
 * one reference to write.
 */
package kohler.oncue.devicehost.server.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

public class MessageTracerOut extends MessageToMessageEncoder<Object> {

    @Override
    protected void encode(ChannelHandlerContext ctx, Object in, List<Object> out) throws Exception {
        if (in instanceof ByteBuf) {
            ByteBuf bb = (ByteBuf) in;
            out.add(bb.retain());
        } else {
            out.add(in);
        }

    }
}
