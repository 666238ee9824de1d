/*
 * Runs the connection handshake. On connect it registers the device, sends a header request and
 * waits for a fixed 576-byte reply. That reply arrives in messageReceived, which rebuilds the
 * pipeline for length-prefixed frames with result-id and transaction-id decoding, removes this
 * handler, and hands the header to HeaderProcessor. The read-idle handler installed on connect is
 * swapped for one with no read timeout when the device is a bootloader.
 */
package kohler.oncue.handler;

import java.util.logging.Level;
import java.util.logging.Logger;

import kohler.hostmanagement.server.Data;
import kohler.oncue.ConnectedDevices;
import kohler.oncue.HeaderProcessor;
import kohler.oncue.HeaderRequest;
import kohler.oncue.IRequest;
import kohler.oncue.Respond;
import kohler.oncue.TransactionManager;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.LengthFieldPrepender;

public class ConnectAndHeaderHandler extends SimpleChannelUpstreamHandler {
    private static final Logger logger =
            Logger.getLogger(ConnectAndHeaderHandler.class.getName());
    private final int readIdleTimeout;

    public ConnectAndHeaderHandler(int readIdleTimeout) {
        this.readIdleTimeout = readIdleTimeout;
    }

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        Data.connect(e.getChannel().getRemoteAddress().toString());
        ConnectedDevices.set(e.getChannel(), new TransactionManager());
        // Added first so the header reply is cut to exactly 576 bytes before any other decoder
        // sees it; the waiter removes itself after that one frame.
        ctx.getPipeline().addFirst("576_bytes_waiter", new ReadableBytesWaiter(576, true));
        ConnectedDevices.get(e.getChannel()).sendRequest(new HeaderRequest(), e.getChannel());
        // Needs a handler named channel_idle_handler already in the pipeline, or addBefore throws.
        ctx.getPipeline().addBefore("channel_idle_handler", "timeout", new SubscribeIdleStateHandler(readIdleTimeout));
    }    
    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        ChannelPipeline pipeline = ctx.getPipeline();
        // The length field is the first 4 bytes and counts itself, hence -4; those 4 bytes are
        // stripped, so a field of 10 yields a 6-byte frame.
        pipeline.addBefore("tracer_in","framer_length_decoder",new LengthFieldBasedFrameDecoder(600000, 0, 4, -4, 4));
        pipeline.addBefore("tracer_out","framer_length_encoder",new LengthFieldPrepender(4, true));   
        pipeline.addLast("respond_result_decoder", new RespondResultDecoder());
        pipeline.addLast("transaction_id_decoder", new TransactionIdDecoder());
        pipeline.addLast("transaction_id_encoder", new TransactionIdEncoder());
        pipeline.addLast("main_handler", new TransactionHandler());
        // Removed so every later frame goes through the new decoders to TransactionHandler instead
        // of here.
        pipeline.remove(this);
        IRequest request = new HeaderRequest();
        Respond respond = new Respond(null, (ChannelBuffer) e.getMessage());  
        TransactionManager manager = ConnectedDevices.get(e.getChannel());
        try {
            new HeaderProcessor().process(request, respond, manager, e.getChannel());
        } catch (AssertionError error) {
            try {
                manager.logProtocalFault(request, respond, error);
            } catch (Exception ex) {
                Logger.getLogger(ConnectAndHeaderHandler.class.getName()).log(Level.SEVERE, null, ex);
            }
            e.getChannel().close();
        }
        // Bootloader devices get a zero reader timeout, so they are never closed for read
        // idleness.
        if (manager.getDevice().isBootloader()) {
            pipeline.replace(SubscribeIdleStateHandler.class, "timeout", new BootloaderIdleStateHandler()); 
        }
    }
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        logger.log(Level.WARNING, "Unexpected exception from downstream.", e.getCause());
        e.getChannel().close();
    }
}
