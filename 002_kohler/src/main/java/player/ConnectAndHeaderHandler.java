package player;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

public class ConnectAndHeaderHandler
        extends SimpleChannelUpstreamHandler
{
    private final Player player;

    public ConnectAndHeaderHandler(Player player)
    {
        this.player = player;
    }

    /**
     * Runs only once per channel, on the first inbound message, because it removes itself from the
     * pipeline before answering.
     */
    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
            throws Exception
    {
        // Remove this handler so that the raw bytes can be handled.
        ChannelPipeline pipeline = ctx.getPipeline();
        pipeline.remove(this);

        // Add to the first position so that it will be the first to handle data wrapped in a frame.
        pipeline.addFirst("SubscribeHandler", new SubscribeHandler(player));

        // The buffer starts at 576 bytes and holds the player's connection bytes, written back as
        // the reply.
        ChannelBuffer buffer = ChannelBuffers.buffer(ByteOrder.LITTLE_ENDIAN, 576);
        buffer.writeBytes(player.getConnectionBytes());

        e.getChannel().write(buffer);
    }
}
