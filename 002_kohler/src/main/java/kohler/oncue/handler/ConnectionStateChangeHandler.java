/*
 * Drops the channel's TransactionManager from ConnectedDevices when the connection goes down, and
 * absorbs exception events reaching this stage.
 */
package kohler.oncue.handler;

import java.util.logging.Logger;

import kohler.oncue.ConnectedDevices;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

public class ConnectionStateChangeHandler extends SimpleChannelUpstreamHandler {
    private static final Logger logger =
            Logger.getLogger(ConnectionStateChangeHandler.class.getName());

    @Override
    public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        ConnectedDevices.remove(e.getChannel());
    }
    /**
     * The empty body ends the exception event here, so it is neither forwarded nor logged by this
     * handler.
     */
    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e) {
    } 
}
