/*
 * Plays a recorded session over a netty-3 client whose pipeline comes from
 * MyChannelPipelineFactory, which is given this player. run() connects, then blocks on q until
 * connected() is called. Only then does it send msgs from index 1 onward, each after the gap since
 * the previous message, with the serial rewritten by withSerial. getConnectionBytes exposes
 * message 0 to whatever sends the header. The handshake before connected() is not done in run()
 * itself.
 */
package player;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import kohler.oncue.Device;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.buffer.HeapChannelBufferFactory;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

/**
 * Plays a recorded device session to a host: the first message is the 576-byte header, the others
 * are frames sent with their recorded time offsets. The device reports serialNumber as its serial.
 */
public class Player
        implements Runnable
{
    protected final String host;
    protected final int port;
    protected final String serialNumber;
    protected final List<Message> msgs;
    /**
     * Gets an item once the handshake is over.
     */
    protected final BlockingQueue<Object> q = new LinkedBlockingQueue<Object>();
    /**
     * Wall-clock milliseconds at which the connect succeeded.
     */
    protected long connectTime;

    public Player(String host, int port, String serialNumber, List<Message> msgs)
    {
        this.host = host;
        this.port = port;
        this.serialNumber = serialNumber;
        this.msgs = msgs;
    }

    /**
     * Message 0 must exist; an empty list throws IndexOutOfBoundsException here and in run().
     */
    public byte[] getConnectionBytes()
    {
        return msgs.get(0).getContent();
    }

    public void connected()
    {
        // Any single item releases run()'s take(); a second call leaves an extra item that this
        // run never reads.
        q.add(Boolean.TRUE);
    }

    public void run()
    {
        ClientBootstrap bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        bootstrap.setOption("bufferFactory", new HeapChannelBufferFactory(ByteOrder.LITTLE_ENDIAN));
        bootstrap.setPipelineFactory(new MyChannelPipelineFactory(this));

        ChannelFuture future = bootstrap.connect(new InetSocketAddress(host, port));
        Channel channel = future.awaitUninterruptibly().getChannel();
        // A failed connect prints its cause, releases the thread pools and sends nothing.
        if (!future.isSuccess()) {
            future.getCause().printStackTrace();
            bootstrap.releaseExternalResources();
            return;
        }
        connectTime = new java.util.Date().getTime();

        try {
            q.take();
            ChannelFuture lastWriteFuture = null;
            // Delays are relative to the previous message, and Math.max keeps out-of-order offsets
            // from giving a negative sleep. For example, a header at 1000 and frames at 1500, 1400
            // and 2000 give sleeps of 500, 0 and 600 ms.
            long start = msgs.get(0).getOffset();
            for (Message msg : msgs.subList(1, msgs.size())) {
                Thread.sleep(Math.max(0, msg.getOffset() - start));
                start = msg.getOffset();
                lastWriteFuture = channel.write(ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, withSerial(msg.getContent())));
            }
            // Writes go out in order, so waiting on the last one covers all of them.
            if (lastWriteFuture != null) {
                lastWriteFuture.awaitUninterruptibly();
            }
        } catch (InterruptedException ex) {
            // An interrupt stops the sending, and the channel is still closed below.
            Logger.getLogger(Player.class.getName()).log(Level.SEVERE, null, ex);
        }
        channel.close().awaitUninterruptibly();
        bootstrap.releaseExternalResources();
    }

    /**
     * A frame holding a parameter list (transaction id, int count, entries) gets this player's
     * serial number in place of the recorded one; any other frame is returned as it is.
     */
    byte[] withSerial(byte[] content)
    {
        // Reads: a 2-byte transaction id, an int count, then for each entry a short, a short id, a
        // short, an int length, and the value.
        ByteBuffer in = ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN);
        try {
            in.position(2);
            for (int n = in.getInt(); n > 0; n--) {
                in.getShort();
                int parameterId = in.getShort() & 0xFFFF;
                in.getShort();
                int length = in.getInt();
                // Only the first serial-number entry with a positive length is replaced.
                if (Device.GENSET_SERIAL_NUMBER == parameterId && length > 0) {
                    byte[] serial = serialNumber.getBytes();
                    int valueStart = in.position();
                    // The new size is the old size minus the old value plus the new serial: 40
                    // bytes with a 10-byte value and a 14-byte serial give 44. The copy stops
                    // before the old length int, writes the new length and serial, then the rest
                    // after the old value.
                    ByteBuffer out = ByteBuffer.allocate(content.length - length + serial.length).order(ByteOrder.LITTLE_ENDIAN);
                    out.put(content, 0, valueStart - 4).putInt(serial.length).put(serial);
                    out.put(content, valueStart + length, content.length - valueStart - length);
                    return out.array();
                }
                // A negative length is skipped by its absolute value. A count or length that runs
                // past the end throws a RuntimeException (underflow, a bad position or a bad array
                // size), which returns the frame unchanged.
                in.position(in.position() + Math.abs(length));
            }
        } catch (RuntimeException notAParameterList) {
            // left as recorded
        }
        return content;
    }
}
