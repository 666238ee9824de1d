/*
 * Hands a decoded list of logged events to the service, but only once the device has the
 * EventLogSet state.
 */
package kohler.power.request;

import io.netty.buffer.ByteBuf;

import java.util.List;

import kohler.oncue.IDevice;
import kohler.oncue.Identifiers;
import kohler.oncue.Respond;
import kohler.oncue.midtierservice.IService;

/**
 * Logged events specific subscribe respond processor implementation 
 */
public class SubscribeEventRequest extends Request {

    @Override
    public ByteBuf encode() {

        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onRespondReceived(Respond response, IService callback, IDevice device) throws Exception {

        //We already know we have a list
        List events = (List) response.getDecodedRespond();
        if (device.has(Identifiers.DeviceConnectionState.EventLogSet)) {
            callback.receivedEventsFromDevice(device, events);
        }

        // The events are stored on the device whether or not the service was notified.
        device.addLoggedEvents(events);
    }
}
