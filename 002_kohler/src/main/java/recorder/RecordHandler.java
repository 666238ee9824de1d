/*
 * Added by ConnectAndHeaderHandler after the length-field framers, so each decoded frame reaches
 * this handler and MsgLogger stores it.
 */
package recorder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * Logs the message.
 */
public class RecordHandler extends SimpleChannelUpstreamHandler
{

  @Override
  public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception
  {
    // The message must be a ChannelBuffer, or the cast throws.
    MsgLogger.log(((ChannelBuffer)e.getMessage()).array());
  }

}
