/*
 * Request type for the AttachDevice service id. It only passes a request id to Request, and encode
 * throws UnsupportedOperationException.
 */
package kohler.power.request;

import io.netty.buffer.ByteBuf;

import kohler.oncue.Identifiers;

public class AttachDeviceRequest extends Request {
    static final Identifiers.ServiceId SERVICE_ID = Identifiers.ServiceId.AttachDevice;

    public AttachDeviceRequest(int requestId){
        super(requestId);
    }

    @Override
    public ByteBuf encode() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
