package kohler.power.respondprocessor;

import java.util.ArrayList;
import java.util.List;

import kohler.oncue.IDevice;
import kohler.oncue.IRequest;
import kohler.oncue.IRespondProcessor;
import kohler.oncue.Respond;
import kohler.oncue.devicehost.server.TransactionManager;

/**
 * Respond processor for event lists
 * <p>
 * When processing the respond the event list is translated to a {@link List} of {@link DeviceEvent}'s
 * */
public class EventListProcessor implements IRespondProcessor
	{	
	/**
	 * Events are decoded as archived events (onCueActiveAlert false). The count is capped by the
	 * readable bytes, as for alerts.
	 */
	@Override
	public void process(IRequest request, Respond response, TransactionManager tm, IDevice device)
		{		
		//read the length of the list
		int arrayLength  = response.getBuffer().readInt();
		//setup list
		List<DeviceEvent> eventsReceived = new ArrayList<>(Math.max(0, Math.min(arrayLength, response.getBuffer().readableBytes())));
		//fill the list
		while (0 < arrayLength--)
			{
			//get the next event and add to list
			eventsReceived.add(DeviceEvent.decode(response.getBuffer(), device, false, response.getRespondReceiveDateTime()));
			}
            
		//save list to respond
		response.setDecodedRespond(eventsReceived);
		}
	}
