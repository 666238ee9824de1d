/*
 * Inbound pass-through decoder: every message is returned unchanged, adding a pipeline stage
 * without altering the data.
 */
package kohler.oncue.handler;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;

public class MessageTracerIn extends OneToOneDecoder{

    @Override
    protected Object decode(ChannelHandlerContext chc, Channel chnl, Object msg) throws Exception {
      return msg;
    }
}
