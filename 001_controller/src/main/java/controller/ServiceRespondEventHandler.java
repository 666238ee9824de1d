package controller;

import io.netty.buffer.ByteBuf;

/**
 * Callback carrying a service request id, its result code and the response buffer.
 */
public interface ServiceRespondEventHandler {
	 public  void handle(int request, int result, ByteBuf buffer);
}
