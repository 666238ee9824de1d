/*
 * Contract for an outgoing request. encode produces the wire buffer, and the expected respond
 * count says how many responds to wait for. Callbacks report sending, sent, failure, cancellation,
 * a missing device and each respond, and added respond processors handle the reply.
 */
package kohler.oncue;

import io.netty.buffer.ByteBuf;

import kohler.oncue.devicehost.server.TransactionManager;
import kohler.oncue.midtierservice.IService;

public interface IRequest {
	ByteBuf encode();

	short getExpectedRespondCount();
	void setExpectedRespondCount(short count);

	boolean getReplacePreviousServiceRequestIndicator();
	void addRespondProcessor(IRespondProcessor p);
	void onProcessRespond(Respond respond, TransactionManager server, IDevice device);

	void onRespondReceived(Respond respond, IService service, IDevice device) throws Exception;
	Identifiers.RequestState getState();

	void onRequestSending(IService service);
	void onRequestSent(IService service);
	void onRequestFailed(IService service, Throwable cause) throws Exception;
	void onRequestCanceled(IService service) throws Exception;
	void onDeviceNotConnected(IService service, IRequest r);
	int getRequestId();	
}
