/*
 * Callbacks a LocalService makes on connection changes and request results; Device forwards each
 * one to its own subscriber.
 */
package localService;

import io.netty.buffer.ByteBuf;

public interface IConnectionStateListener {
    void bindToHostFailed();

    void connected();

    void connecting();

    void disconnected();

    void readTimeOut();
    
    void serviceRespond(int request, int result, ByteBuf buffer);

}
