package recorder;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.util.Properties;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.buffer.HeapChannelBufferFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

/**
 * Starts the message recorder: a device that connects to the port in devicerecorderconfig.txt is
 * subscribed, and every message it sends is stored in the msglog table with its time offset.
 */
public class DeviceRecorder
{
  public static void main(String[] args) throws Exception
  {
    Properties properties = new Properties();
    try (InputStream input = new FileInputStream("devicerecorderconfig.txt"))
    {
      properties.load(input);
    }
    ServerBootstrap bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
    // the device's lengths are little-endian
    bootstrap.setOption("child.bufferFactory", new HeapChannelBufferFactory(ByteOrder.LITTLE_ENDIAN));
    bootstrap.setPipelineFactory(() -> Channels.pipeline(new ConnectAndHeaderHandler()));
    int port = Integer.parseInt(properties.getProperty("port"));
    bootstrap.bind(new InetSocketAddress(port));
    System.out.println("recording devices connecting to port " + port);
  }
}
