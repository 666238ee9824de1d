/*
 * Turns a service request into a DoActionWithArguments message carrying a byte payload. The
 * constructor takes the option value and payload bytes from the service request and rejects one
 * without bytes. encode then lays out the service id, a zero short, the option value and the
 * payload, in that order.
 */
package kohler.power.request;

import exception.SendRequestException;

import io.netty.buffer.ByteBuf;

import java.security.NoSuchAlgorithmException;

import kohler.oncue.IDevice;
import kohler.oncue.Identifiers;
import kohler.oncue.MyChannelBuffers;
import kohler.oncue.Respond;
import kohler.oncue.midtierservice.IService;
import kohler.oncue.midtierservice.ServiceRequest;

public class UnLockDeviceRequest extends Request {
    static final Identifiers.ServiceId SERVICE_ID = Identifiers.ServiceId.DoActionWithArguments;
    final byte[] unlockCode; 
    final int requestId;
    final Identifiers.DoActionWithArgumentsOptions doActionWithArgumentsOptions;

    public UnLockDeviceRequest(ServiceRequest serviceRequest) throws SendRequestException, NoSuchAlgorithmException {
        super(serviceRequest.getRequestId());
        // A missing payload fails construction here, so encode never runs on a null unlockCode.
        if (null == serviceRequest.getBytesParameter()) {
            throw new SendRequestException(Identifiers.HostError.RequestConstructionInvalidBytesParameter);
        }
        doActionWithArgumentsOptions = Identifiers.DoActionWithArgumentsOptions.convert(serviceRequest.getIntegerParameter());
        unlockCode = serviceRequest.getBytesParameter();
        requestId = serviceRequest.getRequestId();
    }

   @Override
    public ByteBuf encode() {
        // The three shorts take 6 of these 10 bytes, leaving 4 for the payload.
        ByteBuf buffer = MyChannelBuffers.buffer(10);
        buffer.writeShort(SERVICE_ID.getValue());
        buffer.writeShort(0);
        buffer.writeShort(doActionWithArgumentsOptions.getValue());
        // The whole payload is appended after the option value.
        buffer.writeBytes(unlockCode);
        return buffer;     
    }

    @Override
    public void onRespondReceived(Respond respond, IService respondSink, IDevice device) throws Exception {
        // Responses get the base class handling unchanged.
        super.onRespondReceived(respond, respondSink, device);
    }

}
