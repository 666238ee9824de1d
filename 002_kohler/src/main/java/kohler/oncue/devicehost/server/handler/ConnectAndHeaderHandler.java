/*
 * Runs the connection handshake: on connect it registers a TransactionManager for the channel,
 * adds a read idle handler and sends a HeaderRequest. The first read, the header response, makes
 * it install length framing, the result and transaction id decoders, the transaction id encoder
 * and TransactionHandler, then remove itself so later frames go there. Boot loader devices then
 * get an idle handler without read timeout.
 */
package kohler.oncue.devicehost.server.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

import java.nio.ByteOrder;
import java.util.logging.Level;
import java.util.logging.Logger;

import kohler.hostmanagement.server.Data;
import kohler.oncue.HeaderProcessor;
import kohler.oncue.HeaderRequest;
import kohler.oncue.IRequest;
import kohler.oncue.Respond;
import kohler.oncue.devicehost.server.ConnectedDevices;
import kohler.oncue.devicehost.server.TransactionManager;

public class ConnectAndHeaderHandler extends ChannelInboundHandlerAdapter {

    private final int readIdleTimeout;

    public ConnectAndHeaderHandler(int readIdleTimeout) {
        this.readIdleTimeout = readIdleTimeout;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        Data.connect(ctx.channel().remoteAddress().toString());
        // The manager must be registered before any later handler or the sendRequest below calls
        // ConnectedDevices.get for this channel.
        ConnectedDevices.set(ctx.channel(), new TransactionManager());
        // Placed first so the header response arrives here as one 576-byte buffer; the waiter
        // removes itself after that one buffer.
        ctx.pipeline().addFirst("576_bytes_waiter", new ReadableBytesWaiter(576, true));
        // channelRead puts a handler without read timeout in its place for a boot loader.
        ctx.pipeline().addBefore("channel_idle_handler", "timeout", new SubscribeIdleStateHandler(readIdleTimeout));
        ConnectedDevices.get(ctx.channel()).sendRequest(new HeaderRequest(), ctx.channel());
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {

        ChannelPipeline pipeline = ctx.pipeline();
        // Frames carry a 4-byte little-endian length that counts itself: a length value of 10
        // yields a 6-byte frame after the -4 adjustment and the 4 stripped bytes; lengths over
        // 600000 fail at once. The prepender below writes the matching value, payload size plus 4.
        pipeline.addBefore("tracer_in", "framer_length_decoder", new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN, 600000, 0, 4, -4, 4, true));
        pipeline.addBefore("tracer_out", "framer_length_encoder", new LengthFieldPrepender(ByteOrder.LITTLE_ENDIAN, 4, 0, true));
        pipeline.addLast("respond_result_decoder", new RespondResultDecoder());
        pipeline.addLast("transaction_id_decoder", new TransactionIdDecoder());
        pipeline.addLast("transaction_id_encoder", new TransactionIdEncoder());
        pipeline.addLast("main_handler", new TransactionHandler());
        pipeline.remove(this);

        /*Process the respond to the header request...*/
        IRequest request = new HeaderRequest();
        Respond respond = new Respond(null, (ByteBuf) msg);
        TransactionManager manager = ConnectedDevices.get(ctx.channel());
        try {
            // HeaderProcessor reports protocol faults as AssertionError; they are logged, recorded
            // on the manager and end the connection.
            new HeaderProcessor().process(request, respond, manager, ctx.channel());
        } catch (AssertionError error) {
             error.printStackTrace();
           /*Protocol fault, log it and close the connection.*/
            try {
                manager.logProtocolFault(request, respond, error);
            } catch (Exception ex) {
                Logger.getLogger(ConnectAndHeaderHandler.class.getName()).log(Level.SEVERE, null, ex);
            }
            Logger.getLogger(ConnectAndHeaderHandler.class.getName()).log(Level.SEVERE, null, error);
            ctx.channel().close();
        } finally {
            // The header buffer is released here whether processing succeeded or failed.
            respond.getBuffer().release();
        }

        if (manager.getDevice().isBootloader()) {
            pipeline.replace(SubscribeIdleStateHandler.class, "timeout", new BootloaderIdleStateHandler());
        }
    }

    private final static Logger logger = Logger.getLogger(ConnectAndHeaderHandler.class.getName());

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        cause.printStackTrace();
        logger.log(Level.WARNING, "Unexpected exception from downstream.", cause.getCause());
        System.out.println("exception");
        ctx.channel().close();
    }
}
