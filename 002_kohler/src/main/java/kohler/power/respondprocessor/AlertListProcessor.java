package kohler.power.respondprocessor;

import java.util.ArrayList;
import java.util.List;

import kohler.oncue.IDevice;
import kohler.oncue.IRequest;
import kohler.oncue.IRespondProcessor;
import kohler.oncue.Respond;
import kohler.oncue.devicehost.server.TransactionManager;

/**
 * Respond processor for active alert lists
 * <p> 
 * When processing the respond the alert list is translated to a {@link List} of {@link DeviceEvent}'s
 */
public class AlertListProcessor implements IRespondProcessor {

    /**
     * The device-side active alert set is replaced by this list, which is how cleared alerts are
     * found. Events are decoded with onCueActiveAlert set to true.
     */
    @Override
    public void process(IRequest request, Respond respond, TransactionManager tm, IDevice device) {

        //read the length of the list
        int arrayLength = respond.getBuffer().readInt();
        //setup list
        List<DeviceEvent> alertsReceived = new ArrayList<>(Math.max(0, Math.min(arrayLength, respond.getBuffer().readableBytes())));
        //fill the list
        while (arrayLength-- > 0) {
            //get the next alert and add to list
            alertsReceived.add(DeviceEvent.decode(respond.getBuffer(), device, true, respond.getRespondReceiveDateTime()));
        }

        //Determine what alerts have cleared
        device.receivedActiveAlertsSet(alertsReceived);

        //notify of the alert change
        tm.alertChanged();
    }
}
