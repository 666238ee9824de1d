package kohler.power.request;

import exception.SendRequestException;

import io.netty.buffer.ByteBuf;

import kohler.oncue.IDevice;
import kohler.oncue.Identifiers;
import kohler.oncue.MyChannelBuffers;
import kohler.oncue.devicehost.server.ConnectedDevices;
import kohler.oncue.midtierservice.ServiceRequest;

/**
 * Request for sending a firmware image to the device
 */
public class UpdateFirmwareRequest
    extends Request {

    //identifier
    final static Identifiers.ServiceId SERVICE_ID = Identifiers.ServiceId.UpdateFirmware;
    //member data
    byte[] firmware;

    //ctor
    /**
     * Ctor
     * @param sr Service request
     * @throws SendRequestException exception to throw if parameters are invalid
     */
    public UpdateFirmwareRequest(ServiceRequest sr)
        throws SendRequestException {
        //save request id
        super(sr.getRequestId());
        //defaults
        this.expectedRespondCount = 0;
        //did we get a firmware?
        if (null == sr.getBytesParameter()) {
            // A missing firmware image fails construction before any compatibility check is made.
            throw new SendRequestException(Identifiers.HostError.RequestConstructionInvalidBytesParameter);
        }
        //get the bytes
        Firmware fw = new Firmware(sr.getBytesParameter());
        //check compatability
        int deviceId = sr.getDeviceId();
        // The device is looked up through its channel. This expects the device to be connected
        // when the request is built.
        IDevice device = ConnectedDevices.get(ConnectedDevices.getMyChannel(deviceId)).getDevice();

        //validate firmware compatibility
        if (0 != fw.isCompatableWith(device)) {

            // A non-zero result from the compatibility check means the image does not fit this
            // device. That is reported as a bad bytes parameter.
            throw new SendRequestException(Identifiers.HostError.RequestConstructionInvalidBytesParameter);
        }
        //save firmware
        this.firmware = sr.getBytesParameter();
        //if we made it this far we're good to go
    }

    /**
     * Header is a 2-byte service code, a 4-byte zero and a 4-byte length, then the image. That
     * gives a size of 10 + length; for a 1000-byte image, 1010.
     */
    @Override
    public ByteBuf encode() {
        //setup buffer
        ByteBuf cb = MyChannelBuffers.buffer(10 + this.firmware.length, 6);
        cb.writeShort((short) SERVICE_ID.getValue());
        cb.writeInt(0);
        cb.writeInt(this.firmware.length);
        cb.writeBytes(this.firmware);

        //return result
        return cb;
    }
}
