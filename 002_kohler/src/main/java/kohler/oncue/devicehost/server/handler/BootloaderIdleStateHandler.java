/*
 * Idle handler with reader idle time 0, so no read timeout applies.
 */
package kohler.oncue.devicehost.server.handler;

public class BootloaderIdleStateHandler extends MyIdleStateHandler {

    public BootloaderIdleStateHandler() {
        super(0); //no readerIdle state
    }
}
