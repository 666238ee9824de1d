/*
 * Drops the channel's entry in ConnectedDevices when the connection becomes inactive, discarding
 * the TransactionManager registered at connect.
 */
package kohler.oncue.devicehost.server.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import kohler.oncue.devicehost.server.ConnectedDevices;

public class ConnectionStateChangeHandler extends ChannelInboundHandlerAdapter {

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        ConnectedDevices.remove(ctx.channel());
    }

}
