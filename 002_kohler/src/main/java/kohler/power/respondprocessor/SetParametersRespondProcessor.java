package kohler.power.respondprocessor;

import java.util.Iterator;

import kohler.oncue.IDevice;
import kohler.oncue.IRequest;
import kohler.oncue.IRespondProcessor;
import kohler.oncue.Respond;
import kohler.oncue.devicehost.server.TransactionManager;
import kohler.power.request.ParameterChange;
import kohler.power.request.SetParametersRequest;

/**
 * Respond processor implimentation of SetParametersRespondProcessor
 * 
 */
public class SetParametersRespondProcessor
    implements IRespondProcessor {
		
	/**
	 * Results are matched to the requested parameters by position. The respond must list one
	 * 2-byte result per parameter, in request order.
	 */
	@Override
	public void process(IRequest request, Respond response, TransactionManager tm, IDevice device)
		{
		//cast the request
		SetParametersRequest spr = (SetParametersRequest)request;

		//sanity check
		assert(4 <= response.getBuffer().readableBytes());
		//read the length of the list
		int respondArrayLength = response.getBuffer().readInt();
		//sanity check
		assert(2 * respondArrayLength == (response.getBuffer().readableBytes() - 2));
		//itterate over the list
		Iterator<ParameterChange> iterator = spr.getParametersToSetIterator();
		//as long as there are parameters
		while(iterator.hasNext())
			{
			//sanity check
			assert(0 <= --respondArrayLength);
			//get result for parameter
			iterator.next().setResultId(response.getBuffer().readShort());
			}
		//sanity check - should match
		assert(0 == respondArrayLength);
		}
	}
