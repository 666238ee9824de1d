/*
 * Handles a connection header. It builds a Device or a Bootloader from the header, registers it
 * with the TransactionManager and records its credentials and services. For a normal device it
 * then starts a subscription. The device is registered and its close listener attached before any
 * state bit is set. The feature and credential fields are then read at fixed buffer offsets.
 */
package kohler.oncue;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import kohler.oncue.devicehost.server.TransactionManager;
import kohler.power.request.OldSubscribeRequest;
import kohler.power.request.SubscribeRequest;

public class HeaderProcessor {
	public void process(IRequest request, Respond respond, TransactionManager manager, final Channel channel){
		ByteBuf buffer = respond.getBuffer();
		int length = buffer.readableBytes();
		byte[] bytes;
		// A heap buffer's backing array is used directly; otherwise the readable bytes are copied
		// starting at the reader index.
		if (buffer.hasArray())
			bytes = buffer.array();
		else {
			bytes = new byte[length];
			buffer.getBytes(buffer.readerIndex(), bytes);
		}
		final IDevice device;
		// A zero byte at offset 12 means a normal device. Any other value makes a Bootloader,
		// which reads its version starting at that same byte.
		if(bytes[12] == 0){
			device = new kohler.oncue.Device(channel.remoteAddress(), bytes);
		}else{
			device = new kohler.oncue.Bootloader(channel.remoteAddress(), bytes);
		}
		manager.setDevice(device);

		// When the channel closes, the Disconnected bit is set on this device.
		channel.closeFuture().addListener(new ChannelFutureListener() {
			
			@Override
			public void operationComplete(ChannelFuture future) throws Exception {
				device.setDeviceConnectionState(Identifiers.DeviceConnectionState.Disconnected);
			}
		});

		device.setDeviceConnectionState(Identifiers.DeviceConnectionState.HeaderRecieved);
		long signature = buffer.readLong();
		// These asserts only run with assertions enabled; otherwise a mismatched signature or
		// protocol version is not rejected.
		assert 4251193782997555410L == signature; 
		int protocolVersion = buffer.readInt();
		assert 1 == protocolVersion;
		buffer.readerIndex(20);
		// Bit 0 of the feature word marks support for the newer Subscribe service.
		int feature = buffer.readInt();
		if ((feature & 1) == 1)
			device.addSupportedService(Identifiers.ServiceId.Subscribe);
		buffer.readerIndex(84);
		// Peeks eight bytes at offset 84, then rewinds to 64. A 20-byte hash ends at 84, so zeros
		// there mean a hash, whereas a 64-byte key spans offsets 64 to 127.
		long test = buffer.readLong();
		buffer.readerIndex(64);
		
		if(0 == test) {
			byte[] passwordHash = new byte[20];
			buffer.readBytes(passwordHash);
			device.setPasswordHash(passwordHash);
		} else {
			byte[] publicKey = new byte[64];
			buffer.readBytes(publicKey);
			device.setPublicKey(publicKey);
		}
		
		// Only a normal device is subscribed; a bootloader gets no subscribe request.
		if(bytes[12] == 0){
			device.setDeviceConnectionState(Identifiers.DeviceConnectionState.Subscribing);
			if (device.supportService(Identifiers.ServiceId.Subscribe)) {
				System.out.println("subscribe request");
				manager.sendRequest(
						new SubscribeRequest(
								Identifiers.SubscribeOptions.PublishAllParameters), channel);
			} else {
				System.out.println("old subscribe request");
				manager.sendRequest(
						new OldSubscribeRequest(
								Identifiers.SubscribeOptions.PublishAllAlerts), channel);
			}
		}
	}
}
