package kohler.oncue.devicehost.server.handler;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.nio.ByteOrder;
import java.util.List;

import kohler.oncue.devicehost.server.ConnectedDevices;

public class TransactionIdEncoder extends MessageToMessageEncoder<Object> {

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        cause.printStackTrace();
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, Object msg, List<Object> out) throws Exception {
        ByteBuf buf = (ByteBuf) msg;
        
        //there may be a transaction Id that needs to be added, it's either already 
        // there, or it needs to be added
        int reader = buf.readerIndex();
        // A reader index above 5 is taken to mean two bytes in front of it already hold the id,
        // and they are overwritten in place.
        if(reader > 5){
            /*is already there*/
            buf.markWriterIndex();
            // The id is written at reader-2 and the reader index left there, so the id goes out
            // ahead of the payload.
            buf.readerIndex(reader -2);
            buf.writerIndex(reader -2);
            buf.writeShort(ConnectedDevices.get(ctx.channel()).getRequestTransactionId());
            /*Rewind to original writer index*/
            buf.resetWriterIndex();
            out.add(buf.retain());
        }
        else{
            /*it will have to be added*/
            ByteBuf buffer = Unpooled.buffer(buf.array().length + 2);
            ByteBuf leBuf = buffer.order(ByteOrder.LITTLE_ENDIAN);
            leBuf.writeShort(ConnectedDevices.get(ctx.channel()).getRequestTransactionId());
            leBuf.writeBytes(buf);
            out.add(leBuf);
            // The input is released by MessageToMessageEncoder once its bytes are copied here.
            System.out.println("buffer released");
        }
    }
}
