/*
 * Passes every inbound message on unchanged; buffers are retained first because
 * MessageToMessageDecoder releases its input after decode, so the retain leaves the next handler
 * one reference.
 */
package kohler.oncue.devicehost.server.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

public class MessageTracerIn extends MessageToMessageDecoder<Object> {

    @Override
    protected void decode(ChannelHandlerContext ctx, Object in, List<Object> out) throws Exception {
        if (in instanceof ByteBuf) {
            ByteBuf bb = (ByteBuf) in;
            out.add(bb.retain());
        } else {
            out.add(in);
        }
    }
}
