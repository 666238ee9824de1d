/*
 * Builds a new Netty 3 pipeline for each channel, with five handlers in a fixed order: connection
 * state, idle detection, inbound tracer, outbound tracer, then the connect and header handler.
 * Upstream events pass through them first to last. Downstream writes pass last to first, so writes
 * made from the final handler still reach the outbound tracer.
 */
package kohler.oncue;

import kohler.oncue.handler.ConnectAndHeaderHandler;
import kohler.oncue.handler.ConnectionStateChangeHandler;
import kohler.oncue.handler.MessageTracerIn;
import kohler.oncue.handler.MessageTracerOut;
import kohler.oncue.handler.MyIdleStateAwareChannelHandler;

import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;

public class PipelineFactoryPDP implements ChannelPipelineFactory{
    final private int readIdleTimeout;
    public PipelineFactoryPDP(int readIdleTimeout) {
        this.readIdleTimeout=readIdleTimeout;
    }
    /**
     * Each call creates new handler instances, so no handler object is shared between channels.
     */
    public ChannelPipeline getPipeline() throws Exception {
        ChannelPipeline pipeline = Channels.pipeline();
        ChannelHandler h=null;
        h = new ConnectionStateChangeHandler();
        pipeline.addLast("connection_state_handler",h);
        h = new MyIdleStateAwareChannelHandler();
        pipeline.addLast("channel_idle_handler",h);
        h = new MessageTracerIn();
        pipeline.addLast("tracer_in",h);
        h = new MessageTracerOut();
        pipeline.addLast("tracer_out",h);
        // The read idle timeout given to the constructor is passed only to this last handler.
        h = new ConnectAndHeaderHandler(readIdleTimeout);

        pipeline.addLast("connect", h); 
        
        return pipeline;
    }
}
