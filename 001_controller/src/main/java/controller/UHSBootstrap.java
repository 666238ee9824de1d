/*
 * Runs a netty server on host:port and wires LocalService into ConnectedDevices in both
 * directions: answers from connected devices go to LocalService as a respond sink, and requests
 * LocalService receives are handed to ConnectedDevices. run() first registers both links, then
 * starts LocalService, binds, and creates the UsbAdapter. It then blocks until the server channel
 * closes. If starting, binding or the adapter throws, the error is logged and LocalService is told
 * through bindToHostFailed(). Both event loop groups are shut down on every exit path.
 */
package controller;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import kohler.oncue.devicehost.server.ChannelInit;
import kohler.oncue.devicehost.server.ConnectedDevices;
import kohler.oncue.devicehost.server.handler.AllocatorProxyHandler;
import kohler.oncue.midtierservice.IRequestListener;
import kohler.oncue.midtierservice.ServiceRequest;

import localService.LocalService;

import usbAdapter.IUsbStatusListener;
import usbAdapter.UsbAdapter;

/**
 * The program's own USB host: the controller on the USB adapter connects to it on host:port, and
 * the LocalService is its respond sink and request source, as DataTransmitQueue is for
 * DeviceHostServer.
 */
public class UHSBootstrap implements Runnable {
	/**
	 * Passed to the ChannelInit of each accepted connection; its unit is decided by ChannelInit.
	 */
	static final int READ_IDLE_TIMEOUT = 100;

	final String host;
	final int port;
	final LocalService localService;
	final IUsbStatusListener usbStatusListener;
	UsbAdapter usbAdapter;

	public UHSBootstrap(String host, int port, LocalService localService, IUsbStatusListener usbStatusListener) {
		this.host = host;
		this.port = port;
		this.localService = localService;
		this.usbStatusListener = usbStatusListener;
	}

	@Override
	public void run() {
		// Both links are in place before localService.start() below, so the service never runs
		// without them.
		ConnectedDevices.addRespondSink(localService);
		localService.addRequestListener(new IRequestListener() {
			@Override
			public void requestReceived(List<ServiceRequest> requests) {
				ConnectedDevices.requestReceived(requests);
			}

			@Override
			public void requestReceived(ServiceRequest request) {
				ConnectedDevices.requestReceived(request);
			}
		});

		EventLoopGroup bossGroup = new NioEventLoopGroup();
		EventLoopGroup workerGroup = new NioEventLoopGroup();
		try {
			localService.start();
			ServerBootstrap b = new ServerBootstrap();
			b.group(bossGroup, workerGroup)
					.channel(NioServerSocketChannel.class)
					.localAddress(host, port)
					.childOption(ChannelOption.ALLOCATOR, AllocatorProxyHandler.proxy(UnpooledByteBufAllocator.DEFAULT))
					.childHandler(new ChannelInit(READ_IDLE_TIMEOUT));
			// sync() rethrows a bind failure into the catch below, so the adapter is never created
			// when the port can't be taken.
			ChannelFuture f = b.bind().sync();

			// The adapter is pointed at the same host and port, and it is only created once the
			// server is listening there.
			usbAdapter = new UsbAdapter(host, port, usbStatusListener);
			usbAdapter.start();

			// Blocks the thread calling run() until the server channel closes; when bind fails,
			// run() returns quickly instead.
			f.channel().closeFuture().sync();
		} catch (Exception ex) {
			// most likely a second instance holds the port
			Logger.getLogger(UHSBootstrap.class.getName()).log(Level.SEVERE, null, ex);
			localService.bindToHostFailed();
		} finally {
			// Runs after a normal close and after a failure alike, so neither path leaves the
			// groups' threads running.
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
		}
	}
}
