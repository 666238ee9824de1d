package exception;

import kohler.oncue.Identifiers;

/**
 * Thrown when a request can't be built or sent; the reason is the host error reported as the
 * request's result.
 */
public class SendRequestException extends Exception {

    private final Identifiers.HostError reason;

    public SendRequestException(Identifiers.HostError reason) {
        super(reason.name());
        this.reason = reason;
    }

    public Identifiers.HostError getReason() {
        return reason;
    }
}
