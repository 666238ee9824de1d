/*
 * IRequest implementation registered in Request.serviceHandlers under the Unknown service id.
 * Request.create therefore builds it through its ServiceRequest constructor when that id arrives.
 * The constructor ignores its argument and stores nothing. Every interface method throws
 * UnsupportedOperationException, including the send-lifecycle callbacks and getRequestId. The
 * class does not extend Request, so it has no request state, respond processors or expected-count
 * logic.
 */
package kohler.power.request;

import exception.SendRequestException;

import io.netty.buffer.ByteBuf;

import kohler.oncue.IDevice;
import kohler.oncue.IRequest;
import kohler.oncue.IRespondProcessor;
import kohler.oncue.Identifiers;
import kohler.oncue.Respond;
import kohler.oncue.devicehost.server.TransactionManager;
import kohler.oncue.midtierservice.IService;
import kohler.oncue.midtierservice.ServiceRequest;

public class DisconnectRequest implements IRequest {
    /**
     * Used as the lookup key in Request's static registry.
     */
    static final Identifiers.ServiceId SERVICE_ID = Identifiers.ServiceId.Unknown;

    /**
     * Must stay public with this exact signature, because Request.create finds it by reflection
     * through getConstructor(ServiceRequest.class).
     */
    public DisconnectRequest(ServiceRequest serviceRequest) throws SendRequestException {

    }

    @Override
    public ByteBuf encode() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public short getExpectedRespondCount() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setExpectedRespondCount(short expectedRespondCount) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean getReplacePreviousServiceRequestIndicator() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void addRespondProcessor(IRespondProcessor respondProcessor) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onProcessRespond(Respond respond, TransactionManager transactionManager, IDevice device) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Identifiers.RequestState getState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onRespondReceived(Respond respond, IService respondSink, IDevice device) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public void onRequestSending(IService respondSink) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public void onRequestSent(IService respondSink) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public void onRequestFailed(IService respondSink, Throwable cause) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public void onRequestCanceled(IService respondSink) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public void onDeviceNotConnected(IService respondSink, IRequest me) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public int getRequestId() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
