/*
 * Outbound pass-through encoder: every message is returned unchanged, adding a pipeline stage
 * without altering the data.
 */
package kohler.oncue.handler;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

public class MessageTracerOut extends OneToOneEncoder {

    @Override
    protected Object encode(ChannelHandlerContext chc, Channel chnl, Object msg) throws Exception {
        return msg;
    }
}
