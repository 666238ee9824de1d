package player;

import kohler.oncue.handler.ReadableBytesWaiter;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.frame.LengthFieldPrepender;

/**
 * Waits for 36 readable bytes, then switches the pipeline to length-prefixed writes and signals
 * the player.
 */
public class SubscribeHandler extends ReadableBytesWaiter
{
    private final Player player;

    public SubscribeHandler(Player player)
    {
        super(36, true);

        this.player = player;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
            throws Exception
    {
        // The parent's wait for 36 bytes runs first, before framing is added.
        super.messageReceived(ctx, e);

        // Add length framer (with encoder as well now), this will insure that all messages are preceded by the size in bytes.
        ChannelPipeline pipeline = ctx.getPipeline();
        // Framing is added only after the handshake so the connection bytes go out without a
        // length prefix.
        pipeline.addLast("framer_length_encoder", new LengthFieldPrepender(4, true));

        player.connected();

        // Removed last, so later data skips this handler.
        pipeline.remove(this);
    }
}
