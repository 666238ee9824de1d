/*
 * Sends one or more parameter writes as a single SetParameters message. Each write is a
 * ParameterChange that keeps its caller's request id. Results are fanned back to each caller on
 * success, network failure or cancellation. The reply is first run through
 * SetParametersRespondProcessor via Request.onProcessRespond. onRespondReceived then applies every
 * change to the device before reporting each change's result id.
 */
package kohler.power.request;

import exception.SendRequestException;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kohler.oncue.IDevice;
import kohler.oncue.Identifiers;
import kohler.oncue.MyChannelBuffers;
import kohler.oncue.Respond;
import kohler.oncue.midtierservice.IService;
import kohler.oncue.midtierservice.ServiceRequest;
import kohler.power.respondprocessor.SetParametersRespondProcessor;

public class SetParametersRequest extends Request {

    static final Identifiers.ServiceId SERVICE_ID = Identifiers.ServiceId.SetParameters;
    final List<ParameterChange> parametersToSet = new ArrayList<ParameterChange>();

    /**
     * Single-write form used by Request.create. The request id is shared by the request and its
     * one change.
     */
    public SetParametersRequest(ServiceRequest serviceRequest) throws SendRequestException {
        super(serviceRequest.getRequestId());
        parametersToSet.add(new ParameterChange(serviceRequest.getRequestId(), serviceRequest.getShortParameter(), serviceRequest.getBytesParameter()));
        addRespondProcessor(new SetParametersRespondProcessor());
    }

    /**
     * Batch form. The request itself gets id -1, and each change keeps the id of its own
     * ServiceRequest. A null parameter id in any entry aborts the whole batch.
     */
    public SetParametersRequest(List<ServiceRequest> parametersToSet) throws SendRequestException {
        for (ServiceRequest serviceRequest : parametersToSet) {
            this.parametersToSet.add(new ParameterChange(serviceRequest.getRequestId(), serviceRequest.getShortParameter(), serviceRequest.getBytesParameter()));
        }
        addRespondProcessor(new SetParametersRespondProcessor());
    }

    public Iterator<ParameterChange> getParametersToSetIterator() {
        return this.parametersToSet.iterator();
    }

    /**
     * Layout: 16-bit service id, 32-bit change count, then each change. For example, two changes
     * with 3 and 1 data bytes need 2 + 4 + 9 + 7 = 22 bytes. An empty list encodes a count of 0.
     */
    @Override
    public ByteBuf encode() {
        int size = 0;
        for (ParameterChange parameterChange : parametersToSet) {
            size += parameterChange.getSize();
        }
        ByteBuf buffer = MyChannelBuffers.buffer(2 /* SERVICE ID */
                + 4 /* parameter number */
                + size /* parameters */ );
        buffer.writeShort(SERVICE_ID.getValue());
        buffer.writeInt(this.parametersToSet.size());
        for (ParameterChange parameterChange : parametersToSet) {
            parameterChange.encode(buffer);
        }
        return buffer;
    }

    /**
     * Every change is applied to the device before any result is sent, so the sink sees results
     * only after the device state is updated. A result id never set on a change is reported as 0.
     */
    @Override
    public void onRespondReceived(Respond respond, IService respondSink, IDevice device) throws Exception {
        Iterator<ParameterChange> parameterChangeIterator = this.getParametersToSetIterator();
        while (parameterChangeIterator.hasNext()) {
            device.updateParameter(parameterChangeIterator.next());
        }
        parameterChangeIterator = this.getParametersToSetIterator();
        while (parameterChangeIterator.hasNext()) {
            ParameterChange parameterChange = parameterChangeIterator.next();
            respondSink.setResult(parameterChange.getRequestId(), parameterChange.getResultId());
        }
    }

    /**
     * The base call runs first so the state becomes SendFailed. Then every caller in the batch
     * gets SendRequestFailedByNetwork.
     */
    @Override
    public void onRequestFailed(IService respondSink, Throwable cause) throws Exception {
        super.onRequestFailed(respondSink, cause);
        Iterator<ParameterChange> parameterChangeIterator = this.getParametersToSetIterator();
        while (parameterChangeIterator.hasNext()) {
            ParameterChange parameterChange = parameterChangeIterator.next();
            respondSink.setResult(parameterChange.getRequestId(), Identifiers.HostError.SendRequestFailedByNetwork);
        }
    }

    /**
     * Like the failure path, except the state becomes SendCanceled and each caller gets
     * SendRequestCanceledByNetwork.
     */
    @Override
    public void onRequestCanceled(IService respondSink) throws Exception {
        super.onRequestCanceled(respondSink);
        Iterator<ParameterChange> parameterChangeIterator = this.getParametersToSetIterator();
        while (parameterChangeIterator.hasNext()) {
            ParameterChange parameterChange = parameterChangeIterator.next();
            respondSink.setResult(parameterChange.getRequestId(), Identifiers.HostError.SendRequestCanceledByNetwork);
        }
    }
}
