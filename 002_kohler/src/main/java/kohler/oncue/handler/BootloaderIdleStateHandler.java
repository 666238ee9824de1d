/*
 * Idle-state handler with a zero reader timeout, which disables read-idle detection.
 */
package kohler.oncue.handler;

public class BootloaderIdleStateHandler extends MyIdleStateHandler {

    public BootloaderIdleStateHandler() {
        super(0);
    }

}
