/*
 * Base class for device requests. It tracks one request's state through sending and reply
 * handling, holds respond processors and an expected reply count, and owns a static registry. The
 * registry maps service id values to request classes. create uses that registry to turn a
 * ServiceRequest into the matching request through its public ServiceRequest constructor.
 * Subclasses override encode and onRespondReceived, and some override the failure callbacks to fan
 * results out to several callers.
 */
package kohler.power.request;

import exception.SendRequestException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kohler.oncue.IDevice;
import kohler.oncue.IRequest;
import kohler.oncue.IRespondProcessor;
import kohler.oncue.Identifiers;
import kohler.oncue.Respond;
import kohler.oncue.devicehost.server.TransactionManager;
import kohler.oncue.midtierservice.IService;
import kohler.oncue.midtierservice.ServiceRequest;

public abstract class Request implements IRequest {

    private Identifiers.RequestState requestState = Identifiers.RequestState.None;
    private final int requestId;
    /**
     * Defaults to one reply. -1 is treated as locked by setExpectedRespondCount.
     */
    protected short expectedRespondCount = 1;
    protected final List<IRespondProcessor> respondProcessors = new ArrayList<IRespondProcessor>();
    /**
     * If two classes share a service id value, the later put replaces the earlier one.
     */
    protected static final Map<Integer, Class> serviceHandlers = new HashMap<Integer, Class>();

    static {
        serviceHandlers.put(DisconnectRequest.SERVICE_ID.getValue(), DisconnectRequest.class);
        serviceHandlers.put(OldSubscribeRequest.SERVICE_ID.getValue(), OldSubscribeRequest.class);
        serviceHandlers.put(SubscribeRequest.SERVICE_ID.getValue(), SubscribeRequest.class);
        serviceHandlers.put(SetParametersRequest.SERVICE_ID.getValue(), SetParametersRequest.class);
        serviceHandlers.put(DoActionRequest.SERVICE_ID.getValue(), DoActionRequest.class);
        serviceHandlers.put(SetPasswordRequest.SERVICE_ID.getValue(), SetPasswordRequest.class);
        serviceHandlers.put(ResetRequest.SERVICE_ID.getValue(), ResetRequest.class);
        serviceHandlers.put(UpdateFirmwareRequest.SERVICE_ID.getValue(), UpdateFirmwareRequest.class);
        serviceHandlers.put(UnLockDeviceRequest.SERVICE_ID.getValue(), UnLockDeviceRequest.class);
    }

    /**
     * Unknown service ids fail with InvalidService. Exceptions thrown inside a subclass
     * constructor arrive wrapped in InvocationTargetException, because the object is built through
     * Constructor.newInstance.
     */
    public static IRequest create(ServiceRequest serviceRequest) throws Exception {
        if (serviceHandlers.containsKey(serviceRequest.getServiceId())) {
            return (IRequest) serviceHandlers.get(serviceRequest.getServiceId()).getConstructor(ServiceRequest.class).newInstance(serviceRequest);
        } else {
            throw new SendRequestException(Identifiers.HostError.InvalidService);
        }
    }

    /**
     * Used by requests built without a ServiceRequest; their request id is -1.
     */
    public Request() {
        this.requestId = -1;
    }

    Request(int requestId) {
        this.requestId = requestId;
    }

    @Override
    public boolean getReplacePreviousServiceRequestIndicator() {
        return true;
    }

    @Override
    public short getExpectedRespondCount() {
        return this.expectedRespondCount;
    }

    @Override
    public void setExpectedRespondCount(short expectedRespondCount) {
        // Once the count is -1, later calls leave it unchanged.
        if (-1 != this.expectedRespondCount) {
            this.expectedRespondCount = expectedRespondCount;
        }
    }

    @Override
    public void addRespondProcessor(IRespondProcessor respondProcessor) {
        this.respondProcessors.add(respondProcessor);
    }

    /**
     * Processors run in the order they were added. The state is RespondReceived while they run and
     * becomes RespondProcessed only after all of them return.
     */
    @Override
    public void onProcessRespond(Respond respond, TransactionManager transactionManager, IDevice device) {
        this.requestState = Identifiers.RequestState.RespondReceived;
        for (Iterator<IRespondProcessor> it = this.respondProcessors.listIterator(); it.hasNext();) {
            it.next().process(this, respond, transactionManager, device);
        }
        this.requestState = Identifiers.RequestState.RespondProcessed;
    }

    /**
     * Default handling reports the reply's result id for this request id. Subclasses with several
     * callers override this.
     */
    @Override
    public void onRespondReceived(Respond respond, IService respondSink, IDevice device) throws Exception {
        respondSink.setResult(this.getRequestId(), respond.getResultId().shortValue());
    }

    @Override
    public Identifiers.RequestState getState() {
        return requestState;
    }

    @Override
    public void onRequestSending(IService respondSink) {
        this.requestState = Identifiers.RequestState.Sending;
    }

    @Override
    public void onRequestSent(IService respondSink) {
        this.requestState = Identifiers.RequestState.Sent;
    }

    @Override
    public void onRequestFailed(IService respondSink, Throwable cause) throws Exception {
        this.requestState = Identifiers.RequestState.SendFailed;
    }

    @Override
    public void onRequestCanceled(IService respondSink) throws Exception {
        this.requestState = Identifiers.RequestState.SendCanceled;
    }

    @Override
    public void onDeviceNotConnected(IService respondSink, IRequest me) {
        this.requestState = Identifiers.RequestState.CanNotSend;
    }

    @Override
    public int getRequestId() {
        return this.requestId;
    }
}
