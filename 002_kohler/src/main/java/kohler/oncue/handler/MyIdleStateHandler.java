/*
 * Base idle handler tracking only reader idleness, with writer and all-idle times at zero. One
 * HashedWheelTimer is shared by every instance.
 */
package kohler.oncue.handler;

import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;

public class MyIdleStateHandler extends IdleStateHandler {

    static Timer timer = new HashedWheelTimer();

    protected MyIdleStateHandler(int readerIdleTimeSeconds) {
        super(timer, readerIdleTimeSeconds, 0, 0);
    }

}
