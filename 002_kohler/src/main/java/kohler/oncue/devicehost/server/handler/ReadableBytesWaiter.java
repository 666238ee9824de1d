package kohler.oncue.devicehost.server.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

public class ReadableBytesWaiter extends ByteToMessageDecoder {
    private int bytesToWait;
    private boolean oneTimeOnly;
    
    public ReadableBytesWaiter(int bytesToWait, boolean oneTimeOnly){
        this.bytesToWait = bytesToWait;
        this.oneTimeOnly = oneTimeOnly;
    }
    
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws Exception {
        // ByteToMessageDecoder keeps the short buffer and calls again with more bytes, so nothing
        // is read here.
        if (msg.readableBytes() < bytesToWait) {
            // keep the accumulated bytes and wait for more
            return;
        }
        ByteBuf frame = msg.readBytes(bytesToWait);
        if (oneTimeOnly) {
            // Removed before output so the bytes after this frame go on to the next handlers
            // directly.
            ctx.pipeline().remove(this);
        }
        // readBytes gives a new buffer with its own count, which the next handler releases.
        out.add(frame);
    }
}
