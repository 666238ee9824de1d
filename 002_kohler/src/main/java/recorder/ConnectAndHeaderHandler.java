package recorder;

import java.nio.ByteOrder;

import kohler.oncue.HeaderRequest;
import kohler.oncue.Identifiers;
import kohler.oncue.handler.ReadableBytesWaiter;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.LengthFieldPrepender;

/**
 * Upon connection, prepares for request.
 */
public class ConnectAndHeaderHandler extends SimpleChannelUpstreamHandler
{
  /**
   * Sends the header request upon connect.
   */
  @Override
  public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception
  {
    super.channelConnected(ctx, e);
    // Added at the front so that, per the flag, the header arrives as one 576-byte message before
    // this handler sees it.
    ctx.getPipeline().addFirst("576_bytes_waiter", new ReadableBytesWaiter(576, true));
    // Sent only after the waiter is in place, so the reply cannot reach the pipeline before it.
    e.getChannel().write(ChannelBuffers.wrappedBuffer(new HeaderRequest().encode().nioBuffer()));
  }

  /**
   * Upon receiving the header, sends reply with subscribe options, and removes
   * the handler to update the pipeline.
   */
  @Override
  public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception
  {
    MsgLogger.log(((ChannelBuffer)e.getMessage()).array());
    ChannelPipeline pipeline = ctx.getPipeline();
    // The length field is the first 4 bytes and counts itself (adjustment -4); those 4 bytes are
    // stripped. A field of 10 yields 6 payload bytes. Frames over 60000 bytes are rejected.
    pipeline.addLast("framer_length_decoder", new LengthFieldBasedFrameDecoder(60000, 0, 4, -4, 4));
    pipeline.addLast("framer_length_encoder", new LengthFieldPrepender(4, true));
    pipeline.addLast("RecordHandler", new RecordHandler());
    // Removed only after the new handlers are added, so each later frame goes to RecordHandler and
    // this handler runs once.
    pipeline.remove(this);
    ChannelBuffer buffer = ChannelBuffers.buffer(ByteOrder.LITTLE_ENDIAN, 578);
    buffer.writeShort(2);
    buffer.writeBytes(encode());
    // The encoder is already in the pipeline, so this 32-byte reply (2 + 30) goes out with a
    // 4-byte length prefix that counts itself.
    e.getChannel().write(buffer);
  }

  /**
   * Encodes subscribe options requesting that all parameters be published,
   * followed by the fixed option values.
   *
   * @return The encoded SubscribeOptions.
   */
  public ChannelBuffer encode()
  {
    // Capacity matches the content exactly: one short plus seven ints, 2 + 7 * 4 = 30 bytes.
    ChannelBuffer buffer = ChannelBuffers.buffer(ByteOrder.LITTLE_ENDIAN, 30);
    buffer.writeShort(Identifiers.ServiceId.Subscribe.getValue());
    buffer.writeInt(Identifiers.SubscribeOptions.PublishAllParameters.getValue());
    buffer.writeInt(1000);
    buffer.writeInt(10000);
    buffer.writeInt(60000);
    buffer.writeInt(600);
    buffer.writeInt(15000);
    buffer.writeInt(0);
    return buffer;
  }

}
