/*
 * Builds the pipeline for each client channel: a ConnectAndHeaderHandler for the given Player goes
 * first, then a ReadableBytesWaiter set up with 582 and true; every pipeline built by one factory
 * shares the same Player.
 */
package player;

import kohler.oncue.handler.ReadableBytesWaiter;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;

public class MyChannelPipelineFactory
        implements ChannelPipelineFactory
{
    private final Player player;

    public MyChannelPipelineFactory(Player player)
    {
        this.player = player;
    }

    @Override
    public ChannelPipeline getPipeline()
            throws Exception
    {
        ChannelPipeline pipeline = Channels.pipeline();

        pipeline.addLast("connect", new ConnectAndHeaderHandler(player));
        pipeline.addLast("582_bytes_waiter", new ReadableBytesWaiter(582, true));

        return pipeline;
    }
}
