/*
 * IdleStateHandler that closes the channel on a reader idle event for a connection whose device is
 * known, first marking that device ReadTimeOut; other idle events are dropped. Exceptions reaching
 * it are logged and close the channel.
 */
package kohler.oncue.devicehost.server.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import kohler.oncue.Identifiers;
import kohler.oncue.devicehost.server.ConnectedDevices;

public class MyIdleStateAwareChannelHandler extends IdleStateHandler {

     private final static Logger logger = Logger.getLogger(MyIdleStateAwareChannelHandler.class.getName());

    public MyIdleStateAwareChannelHandler(int readerIdleTimeSeconds, int writerIdleTimeSeconds, int allIdleTimeSeconds) {
        super(readerIdleTimeSeconds, writerIdleTimeSeconds, allIdleTimeSeconds);
    }

    @Override
    protected void channelIdle(ChannelHandlerContext ctx, IdleStateEvent e) throws Exception {
        // Overriding channelIdle means idle events are not passed on to later handlers. All three
        // checks must hold: reader idle, channel still open, and a device set on the channel's
        // manager.
        if (IdleState.READER_IDLE == e.state() && ctx.channel().isOpen() && ConnectedDevices.get(ctx.channel()).getDevice() != null) {
            ConnectedDevices.get(ctx.channel()).getDevice().setDeviceConnectionState(Identifiers.DeviceConnectionState.ReadTimeOut);
            ctx.close();
        }
    }
    
       @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        logger.log(Level.WARNING, "Unexpected exception from downstream.", cause);
        ctx.channel().close();
    }
}
