/*
 * Encodes a DoAction command. The action code is taken from the service request's short parameter
 * when the object is built.
 */
package kohler.power.request;

import io.netty.buffer.ByteBuf;

import kohler.oncue.Identifiers;
import kohler.oncue.MyChannelBuffers;
import kohler.oncue.midtierservice.ServiceRequest;

public class DoActionRequest extends Request {
    static final Identifiers.ServiceId SERVICE_ID = Identifiers.ServiceId.DoAction;
    final short action;

    public DoActionRequest(ServiceRequest serviceRequest) {
        super(serviceRequest.getRequestId());
        this.action = serviceRequest.getShortParameter();
    }

    @Override
    public ByteBuf encode() {
        // Six bytes: the service id, an option word that is always 0, and the action, each a
        // 16-bit value.
        ByteBuf buffer = MyChannelBuffers.buffer(2 /* SERVICE ID */
                + 2 /* option */
                + 2 /* action */);
        buffer.writeShort(SERVICE_ID.getValue());
        buffer.writeShort(0);
        buffer.writeShort(this.action);
        return buffer;
    }

}
