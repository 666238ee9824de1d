/*
 * Builds the Netty pipeline for each accepted device socket, in this order: a connection-state
 * handler, an idle handler given only a read-idle timeout, inbound and outbound tracers, and a
 * connect/header handler that gets the same timeout. One instance is created by the server, and
 * initChannel runs once per child channel.
 */
package kohler.oncue.devicehost.server;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;

import kohler.oncue.devicehost.server.handler.ConnectAndHeaderHandler;
import kohler.oncue.devicehost.server.handler.ConnectionStateChangeHandler;
import kohler.oncue.devicehost.server.handler.MessageTracerIn;
import kohler.oncue.devicehost.server.handler.MessageTracerOut;
import kohler.oncue.devicehost.server.handler.MyIdleStateAwareChannelHandler;

public class ChannelInit extends ChannelInitializer<SocketChannel>
{

    /**
     * Shared by every channel this initializer builds, as the idle handler's first timeout and as
     * the connect handler's argument.
     */
    private final int readIdleTimeout ;
    
        
    public ChannelInit(int readIdleTimeout) {
        this.readIdleTimeout = readIdleTimeout;
    }


    @Override
    protected void initChannel(SocketChannel ch) throws Exception
    {
        ChannelPipeline pipeline = ch.pipeline();
        pipeline.addLast("connection_state_handler", new ConnectionStateChangeHandler());

        pipeline.addLast("channel_idle_handler",
                new MyIdleStateAwareChannelHandler(readIdleTimeout, 0 , 0));
        pipeline.addLast("tracer_in", new MessageTracerIn());
        pipeline.addLast("tracer_out", new MessageTracerOut());
        // Order matters: inbound events pass head to tail through the handlers above before
        // reaching this one, and writes made from its context travel back only through handlers
        // added before it.
        pipeline.addLast("connect", new ConnectAndHeaderHandler(this.readIdleTimeout));
    }

    
}
