/*
 * Reads a result id from each inbound frame and records it on the channel's TransactionManager
 * before passing the frame on unchanged.
 */
package kohler.oncue.handler;

import java.util.logging.Logger;

import kohler.oncue.ConnectedDevices;
import kohler.oncue.TransactionManager;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;

public class RespondResultDecoder extends OneToOneDecoder {

    private static final Logger logger =
            Logger.getLogger(RespondResultDecoder.class.getName());
    
    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
       ChannelBuffer cb = (ChannelBuffer) msg;
       // The result id is stored in the last two bytes of the frame.
       short resultId  = cb.getShort(cb.array().length - 2);
       TransactionManager manager = ConnectedDevices.get(channel);
       // Frames on a channel with no registered manager are dropped, since a null return forwards
       // nothing.
       if(null == manager) {
           return null;
       }
       // getShort leaves the reader index alone, so TransactionIdDecoder can still read the id
       // from the front.
       manager.setRespondResultId(resultId);
       return cb;
    }
}
