/*
 * Handles the supported-services reply from a device. It is not in Request.serviceHandlers;
 * OldSubscribeRequest creates it to process hitchhiked replies whose decoded payload is an
 * Iterator.
 */
package kohler.power.request;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kohler.oncue.IDevice;
import kohler.oncue.Identifiers;
import kohler.oncue.Respond;
import kohler.oncue.midtierservice.IService;

public class GetSupportedServiceRequest extends Request {

    @Override
    public ByteBuf encode() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public void onRespondReceived(Respond respond, IService respondSink, IDevice device) {
        // Turns each ServiceId into its numeric value before handing the list, keyed by device id,
        // to the sink.
        Iterator<Identifiers.ServiceId> serviceIterator = (Iterator<Identifiers.ServiceId>) respond.getDecodedRespond();
        List<Integer> services = new ArrayList<Integer>();

        while (serviceIterator.hasNext()) {
            services.add(serviceIterator.next().getValue());
        }
        respondSink.receivedSupportedServicesFromDevice(device.getDeviceID(), services);
    }

}
