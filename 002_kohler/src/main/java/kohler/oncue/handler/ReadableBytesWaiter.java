/*
 * Buffers inbound bytes until a fixed count is available, then emits exactly that many as one
 * frame, optionally removing itself after the first.
 */
package kohler.oncue.handler;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

public class ReadableBytesWaiter extends FrameDecoder {

    private int bytesToWait;
    private boolean oneTimeOnly;

    public ReadableBytesWaiter(int bytesToWait, boolean oneTimeOnly) {
        this.bytesToWait = bytesToWait;
        this.oneTimeOnly = oneTimeOnly;
    }

    @Override
    protected Object decode(ChannelHandlerContext chc, Channel chnl, ChannelBuffer cb) throws Exception {
        // A null return makes FrameDecoder keep buffering; with 576 set and 600 bytes buffered, a
        // 576-byte frame goes up and 24 bytes stay.
        if (cb.readableBytes() < bytesToWait) {
            return null;
        }
        ChannelBuffer frame = cb.readBytes(bytesToWait);
        if (oneTimeOnly) {
            chc.getPipeline().remove(this);
        }
        return frame;
    }
}
