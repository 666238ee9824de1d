/*
 * Runs the device host: main reads the port and read-idle timeout, installs a shutdown hook and
 * calls run. run wires one DataTransmitQueue both ways: it becomes the respond sink in
 * ConnectedDevices, and its listener forwards incoming service requests to ConnectedDevices. It
 * then binds a Netty server whose child channels are set up by ChannelInit with a proxied unpooled
 * allocator, and blocks until the server socket closes.
 */
package kohler.oncue.devicehost.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import kohler.oncue.devicehost.server.handler.AllocatorProxyHandler;
import kohler.oncue.midtierservice.DataTransmitQueue;
import kohler.oncue.midtierservice.IRequestListener;
import kohler.oncue.midtierservice.IService;
import kohler.oncue.midtierservice.ServiceRequest;

public class DeviceHostServer
{
    private final int port;
    private final int readIdleTimeout;
    /**
     * Both the source of service requests and the sink that receives their progress and results.
     */
    private final IService requestSource;
        
    public DeviceHostServer(int port, int readIdleTimeout) {
        this.port = port;
        this.readIdleTimeout = readIdleTimeout;
        requestSource = new DataTransmitQueue();
    }

    public void run() throws Exception {
        // Registered before any channel can be accepted, so ConnectedDevices.set hands this queue,
        // not an EmptyService, to each new TransactionManager.
        ConnectedDevices.addRespondSink(requestSource);
        startRequestSource();
        
        System.out.println("server strated at>>>>>>>" + port);
        
        // The boss group accepts connections; the worker group runs I/O for the accepted channels.
        EventLoopGroup bossGroup = new NioEventLoopGroup();
        EventLoopGroup workerGroup = new NioEventLoopGroup();
        try
        {
            ServerBootstrap b = new ServerBootstrap();
            b.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .localAddress(port)
                    .childOption(ChannelOption.ALLOCATOR, AllocatorProxyHandler.proxy(UnpooledByteBufAllocator.DEFAULT))
                    .childHandler(new ChannelInit(readIdleTimeout));

            // sync rethrows a bind failure, such as the port already being in use, which lands in
            // the catch that tells the request source binding failed.
            ChannelFuture f = b.bind().sync();

            // Wait until the server socket is closed.
            f.channel().closeFuture().sync();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            requestSource.bindToHostFailed();
        }
        finally
        {
            // Shut down all event loops to terminate all threads.
            bossGroup.shutdownGracefully();
            // The finally block runs after a normal close and after a failure, and waits for all
            // event-loop threads to end before run returns.
            workerGroup.shutdownGracefully();

            // Wait until all threads are terminated.
            bossGroup.terminationFuture().sync();
            workerGroup.terminationFuture().sync();
        }
    }

    public void shuttingDown() {
        requestSource.shuttingDown();
    }
    
    public static void main(String[] args)
    {
        int port ;
        // Defaults are port 5253 and read-idle timeout 100; for example, the single argument 6000
        // gives port 6000 and timeout 100, and a non-numeric argument makes parseInt throw before
        // the server starts.
        if (args.length > 0)
        {
            port = Integer.parseInt(args[0]);
        }
        else
        {
            port = 5253;
            
        }
        int readIdleTimeout ;
        if (args.length > 1)
        {
            readIdleTimeout = Integer.parseInt(args[1]);
        }
        else
        {
            readIdleTimeout = 100;
        }
        
        final DeviceHostServer host = new DeviceHostServer(port, readIdleTimeout);
        

        // The hook only notifies the request source; it does not close the server channel or the
        // event loops.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                host.shuttingDown();
            }
        });
        
        
        try
        {
            host.run();
        }
        catch (IOException ex)
        {
            Logger.getLogger(DeviceHostServer.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (SQLException ex)
        {
            Logger.getLogger(DeviceHostServer.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (Exception ex)
        {
             ex.printStackTrace();
             Logger.getLogger(DeviceHostServer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void startRequestSource() throws Exception
    {
        // Each callback catches its own exceptions, so a failure while routing requests is logged
        // here instead of propagating back into the request source.
        requestSource.addRequestListener(new IRequestListener()
        {
            @Override
            public void requestReceived(List<ServiceRequest> requests)
            {
                try
                {
                    ConnectedDevices.requestReceived(requests);
                }
                catch (Exception ex)
                {
                    Logger.getLogger(DeviceHostServer.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            @Override
            public void requestReceived(ServiceRequest request)
            {
                try
                {
                    ConnectedDevices.requestReceived(request);
                }
                catch (Exception ex)
                {
                    Logger.getLogger(DeviceHostServer.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
        requestSource.start();
    }
    
    
}
