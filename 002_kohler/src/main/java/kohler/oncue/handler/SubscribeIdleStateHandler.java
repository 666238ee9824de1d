package kohler.oncue.handler;

/**
 * Idle handler used for subscribed devices, with the read timeout set from configuration.
 */
public class SubscribeIdleStateHandler extends MyIdleStateHandler {

    public SubscribeIdleStateHandler (int readIdleTimeout) {
        super(readIdleTimeout);
    }

}
