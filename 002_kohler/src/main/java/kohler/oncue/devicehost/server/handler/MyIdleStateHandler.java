/*
 * IdleStateHandler for read inactivity only; writer and all-idle times of 0 disable those checks.
 */
package kohler.oncue.devicehost.server.handler;

import io.netty.handler.timeout.IdleStateHandler;

public class MyIdleStateHandler extends IdleStateHandler {
    protected MyIdleStateHandler(int readerIdleTimeSeconds) {
        super(readerIdleTimeSeconds, 0,0);
    }
}
