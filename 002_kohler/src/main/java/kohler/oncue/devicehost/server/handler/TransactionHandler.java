/*
 * Last inbound handler: stores each frame on the channel's TransactionManager and has it handle
 * the response; a failure there is logged and closes the channel.
 */
package kohler.oncue.devicehost.server.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.logging.Level;
import java.util.logging.Logger;

import kohler.oncue.devicehost.server.ConnectedDevices;

public class TransactionHandler extends ChannelInboundHandlerAdapter{
    
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        ConnectedDevices.get(ctx.channel()).setRespondContent((ByteBuf)msg);
        
       try{
       // handleRespond acts on the content set just above, so these two calls must keep this
       // order.
       ConnectedDevices.get(ctx.channel()).handleRespond();
       }
       catch(Exception ex)
       {
           logger.log(Level.SEVERE, null, ex);
           ex.printStackTrace();
           ctx.channel().close();
       }
    }

    private final static Logger logger = Logger.getLogger(TransactionHandler.class.getName());
    
     @Override
      public void exceptionCaught(ChannelHandlerContext ctx, Throwable e) throws Exception {
          e.printStackTrace();
        logger.log(Level.WARNING, "Unexpected exception from downstream.", e.getCause());
        // Any exception reaching this end of the pipeline closes the connection.
        ctx.channel().close();
    }
}
