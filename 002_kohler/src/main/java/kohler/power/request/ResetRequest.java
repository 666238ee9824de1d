/*
 * Encodes a Reset command. The option comes from the service request's short parameter. The
 * expected respond count is 0, so no reply is awaited.
 */
package kohler.power.request;

import exception.SendRequestException;

import io.netty.buffer.ByteBuf;

import kohler.oncue.Identifiers;
import kohler.oncue.MyChannelBuffers;
import kohler.oncue.midtierservice.ServiceRequest;

public class ResetRequest extends Request {
    static final Identifiers.ServiceId SERVICE_ID = Identifiers.ServiceId.Reset;
    final short option;

    public ResetRequest(ServiceRequest serviceRequest) throws SendRequestException {
        super(serviceRequest.getRequestId());
        this.expectedRespondCount = 0;
        // A null short parameter aborts construction with
        // RequestConstructionInvalidShortParameter.
        if (null == serviceRequest.getShortParameter()) {
            throw new SendRequestException(Identifiers.HostError.RequestConstructionInvalidShortParameter);
        }
        this.option = serviceRequest.getShortParameter();
    }

    @Override
    public ByteBuf encode() {
        // Writes the 16-bit service id followed by the 16-bit option.
        ByteBuf buffer = MyChannelBuffers.buffer(6);
        buffer.writeShort(SERVICE_ID.getValue());
        buffer.writeShort(this.option);
        return buffer;
    }
}
