/*
 * Encodes a subscribe message and handles its responds, with an expected respond count of -1.
 * ParameterListPlus3Processor decodes each respond into a parameter list and attaches alert,
 * event-log and supported-service sub-responds as hitchhikers. onRespondReceived stores the
 * parameters on the device and replays each hitchhiker through the request type that matches it.
 * When the result ID is 1, it marks initial reading as complete.
 */
package kohler.power.request;

import exception.SendRequestException;

import io.netty.buffer.ByteBuf;

import java.util.Iterator;
import java.util.List;

import kohler.oncue.IDevice;
import kohler.oncue.Identifiers;
import kohler.oncue.MyChannelBuffers;
import kohler.oncue.Respond;
import kohler.oncue.midtierservice.IService;
import kohler.oncue.midtierservice.ServiceRequest;
import kohler.power.respondprocessor.ParameterFromDevice;
import kohler.power.respondprocessor.ParameterListPlus3Processor;

/**
 * Subscribe  request
 * 
 */
public class SubscribeRequest
    extends Request {

    //identifier
    static final Identifiers.ServiceId SERVICE_ID = Identifiers.ServiceId.Subscribe;
    //member data
    final Identifiers.SubscribeOptions subscribeOption;

    //Ctor
    /**
     * Ctor
     * @param sr Service request
     * @throws SendRequestException exception to throw if parameters are invalid
     */
    public SubscribeRequest(ServiceRequest sr)
        throws SendRequestException {
        //save request id
        super(sr.getRequestId());
        // The option is converted first so that the check below can reject the Unknown option.
        this.subscribeOption = Identifiers.SubscribeOptions.convert(sr.getIntegerParameter());
        this.expectedRespondCount = -1;
        this.addRespondProcessor(new ParameterListPlus3Processor());
        //Validate subscribe option
        if (Identifiers.SubscribeOptions.Unknown.equals(this.subscribeOption)) {
            throw new SendRequestException(Identifiers.HostError.RequestConstructionInvalidIntegerParameter);
        }
    }

    /**
     * This constructor has no service request, so the request id is -1. The option is not
     * validated here, so the caller must pass a known one.
     */
    public SubscribeRequest(Identifiers.SubscribeOptions option) {
        //no request id
        super(-1);
        this.subscribeOption = option;
        this.expectedRespondCount = -1;
        this.addRespondProcessor(new ParameterListPlus3Processor());
    }

    @Override
    public ByteBuf encode() {
        //setup buffer
        ByteBuf cb = MyChannelBuffers.buffer(30);
        // The layout is a 2-byte service code followed by seven 4-byte ints: the option plus six
        // fixed values. That is 2 + 28 = 30 bytes, which matches the buffer size.
        cb.writeShort((short) SERVICE_ID.getValue());
        cb.writeInt(this.subscribeOption.getValue());
        cb.writeInt(1000);
        cb.writeInt(10000);
        cb.writeInt(60000);
        cb.writeInt(600);
        cb.writeInt(15000);
        cb.writeInt(0);
        //return result
        return cb;
    }

    @Override
    public void onRespondReceived(Respond response, IService callback, IDevice device)
        throws Exception {


        // The cast works because both constructors register ParameterListPlus3Processor, which
        // stores a List of ParameterFromDevice as the decoded respond.
        List<ParameterFromDevice> parameters = (List<ParameterFromDevice>)response.getDecodedRespond();

        //save new parameters to device
        for (ParameterFromDevice parameterFromDevice : parameters) {

            //update the device with this parameter
            device.updateParameter(parameterFromDevice);
        }

        //send parameters to host
        if (device.has(Identifiers.DeviceConnectionState.InitialParameterSet)) {
            // Every parameter is written to the device, but the service hears about them only
            // after InitialParameterSet is reached.
            callback.receivedParametersFromDevice(device, parameters);
        }

        //Process hitchhiked responds

        for (Iterator<Respond> hitchHikersIterator = response.getHitchhikedRespondIterator(); hitchHikersIterator.hasNext();) {
            Respond decodedRespond = hitchHikersIterator.next();

            // A hitchhiker whose decoded respond is a List, as EventListProcessor sets it, goes to
            // SubscribeEventRequest. An Iterator goes to GetSupportedServiceRequest, and any other
            // type is skipped.
            if (decodedRespond.getDecodedRespond() instanceof List) {
                SubscribeEventRequest seReq = new SubscribeEventRequest();
                seReq.onRespondReceived(decodedRespond, callback, device);
            } else if (decodedRespond.getDecodedRespond() instanceof Iterator) {
                GetSupportedServiceRequest ssReq = new GetSupportedServiceRequest();
                ssReq.onRespondReceived(decodedRespond, callback, device);
            }
        }

        //answer is in result ID
        if (1 == response.getResultId().shortValue()) {
            //Need to update the connection state
            device.setDeviceConnectionState(Identifiers.DeviceConnectionState.ReadingInitialDataComplete);
        }
    }
}
