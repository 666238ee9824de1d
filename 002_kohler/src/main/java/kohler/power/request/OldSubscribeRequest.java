/*
 * Builds and handles an old-style subscription. Its reply carries parameter values and may carry
 * hitchhiked event or supported-service replies. Replies update the device's parameters first.
 * They are forwarded to the sink only once the device has its initial parameter set. A result id
 * of 1 marks initial reading complete. The expected respond count of -1 locks the count, because
 * Request.setExpectedRespondCount ignores changes once it is -1.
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

public class OldSubscribeRequest extends Request {

    static final Identifiers.ServiceId SERVICE_ID = Identifiers.ServiceId.SubscribeOld;
    final Identifiers.SubscribeOptions subscribeOption;

    /**
     * Entry point for Request.create. The option comes from the integer parameter, and an
     * unrecognised value makes construction fail with RequestConstructionInvalidIntegerParameter.
     */
    public OldSubscribeRequest(ServiceRequest serviceRequest) throws SendRequestException {
        super(serviceRequest.getRequestId());
        this.subscribeOption = Identifiers.SubscribeOptions.convert(serviceRequest.getIntegerParameter());
        this.expectedRespondCount = -1;
        this.addRespondProcessor(new ParameterListPlus3Processor());
        if (Identifiers.SubscribeOptions.Unknown.equals(this.subscribeOption)) {
            throw new SendRequestException(Identifiers.HostError.RequestConstructionInvalidIntegerParameter);
        }
        
    }

    /**
     * Internal constructor with request id -1. It takes an option directly and skips validation.
     */
    public OldSubscribeRequest(Identifiers.SubscribeOptions subscribeOption) {
        super(-1);
        this.subscribeOption = subscribeOption;
        this.expectedRespondCount = -1;
        this.addRespondProcessor(new ParameterListPlus3Processor());
    }

    @Override
    public ByteBuf encode() {
        ByteBuf buffer = MyChannelBuffers.buffer(2 /* SERVICE ID */
                + 4 /* option */
                + 4/* result timer */
                + 20 /* argument for unknown use */);
        buffer.writeShort(SERVICE_ID.getValue());
        buffer.writeInt(this.subscribeOption.getValue());
        // Result timer value sent to the device, according to the layout comment above.
        buffer.writeInt(1000);
        buffer.writeInt(0);
        return buffer;
    }

    /**
     * The decoded respond is cast to a parameter list without checking, so it relies on the reply
     * having been decoded into that shape.
     */
    @Override
    public void onRespondReceived(Respond respond, IService respondSink, IDevice device) throws Exception {
        List<ParameterFromDevice> parameters = (List<ParameterFromDevice>) respond.getDecodedRespond();
        for (ParameterFromDevice parameter : parameters) {
            device.updateParameter(parameter);
        }
        // During initial loading the parameters are stored on the device but not pushed to the
        // sink.
        if (device.has(Identifiers.DeviceConnectionState.InitialParameterSet)) {
            respondSink.receivedParametersFromDevice(device, parameters);
        }
        //may contain events or supported services
        Iterator<Respond> hitchhiker = respond.getHitchhikedRespondIterator();
        while (hitchhiker.hasNext()) {
            Respond hitchhikerRes = hitchhiker.next();
            // Hitchhiked replies are routed by decoded type: a List goes to the event handler and
            // an Iterator to the supported-service handler. Any other type is ignored.
            if (hitchhikerRes.getDecodedRespond() instanceof List) {
                (new SubscribeEventRequest()).onRespondReceived(hitchhikerRes, respondSink, device);
            } else if (hitchhikerRes.getDecodedRespond() instanceof Iterator) {
                (new GetSupportedServiceRequest()).onRespondReceived(hitchhikerRes, respondSink, device);
            }
        }
        // Result id 1 moves the device to ReadingInitialDataComplete. It is checked after all
        // parameters and hitchhiked replies have been applied.
        if (1 == respond.getResultId().shortValue()) {
            device.setDeviceConnectionState(Identifiers.DeviceConnectionState.ReadingInitialDataComplete);
        }
    }
}
