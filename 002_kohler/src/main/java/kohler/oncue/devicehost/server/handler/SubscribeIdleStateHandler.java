/*
 * Idle handler whose reader idle time, in seconds, comes from the caller.
 */
package kohler.oncue.devicehost.server.handler;

public class SubscribeIdleStateHandler extends MyIdleStateHandler {
    public SubscribeIdleStateHandler(int readIdleTimeout) {
        super(readIdleTimeout);
    }
}
