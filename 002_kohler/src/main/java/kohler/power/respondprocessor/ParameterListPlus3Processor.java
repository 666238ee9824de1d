package kohler.power.respondprocessor;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import kohler.oncue.IDevice;
import kohler.oncue.IRequest;
import kohler.oncue.IRespondProcessor;
import kohler.oncue.Respond;
import kohler.oncue.devicehost.server.TransactionManager;

/**
 * Respond process implementation for {@link SubscribeRequest}
 * <p> 
 * When processing the respond the parameter list is translated to a {@link List} of {@link ParameterFromDevice}'s
 * <p> 
 * The request will extract select parameters: ActiveServices, TotalAlerts, TotalEvents, ActiveAlerts, EventLog
 */
public class ParameterListPlus3Processor
    implements IRespondProcessor {

    @Override
    public void process(IRequest request, Respond response, TransactionManager tm, IDevice device) {
        //sanity check
        assert (4 <= response.getBuffer().readableBytes());
        //read the length of the list
        int parameterArrayLength = response.getBuffer().readInt();
        //setup list, which will have all parameter minus ActiveServices, TotalAlerts, TotalEvents, ActiveAlerts, EventLog
        List<ParameterFromDevice> parametersReceived = new ArrayList<>(Math.max(0, Math.min(parameterArrayLength, response.getBuffer().readableBytes())));
        ParameterFromDevice parameter;
        Respond respondToProcess;
        short firstParameterId;

        //fill the responds and list
        while (0 < parameterArrayLength--) {
            //sanity check
            assert (10 <= response.getBuffer().readableBytes());
            //we need to remove some parameters
            firstParameterId = peakParameterId(response.getBuffer());
            //is is a parameter we need to remove from the list
            switch (firstParameterId) {
                // 10001, 10004 and 10005 are decoded in place as separate hitchhiked responds.
                // They share this buffer, so the sub-processor must consume exactly its own bytes.
                case 10001: //ActiveServices
                    advanceReaderIndexToValue(response.getBuffer());
                    respondToProcess = new Respond(response.getResultId(), response.getBuffer());
                    new SupportedServiceProcessor().process(request, respondToProcess, tm, device);
                    response.addHitchhikedRespond(respondToProcess);
                    break;
                // Totals are read only to move past them. They are neither listed nor forwarded.
                case 10002: //TotalAlerts
                case 10003: { //TotalEvents
                    //read and discard
                    ParameterFromDevice.decode(response.getBuffer());
                    break;
                }
                case 10004: //ActiveAlerts
                    advanceReaderIndexToValue(response.getBuffer());
                    respondToProcess = new Respond(response.getResultId(), response.getBuffer());
                    new AlertListProcessor().process(request, respondToProcess, tm, device);

                    //HitchHike the responderProcessor data onto the current respond
                    response.addHitchhikedRespond(respondToProcess);
                    break;

                case 10005: //EventLog
                    advanceReaderIndexToValue(response.getBuffer());
                    respondToProcess = new Respond(response.getResultId(), response.getBuffer());
                    new EventListProcessor().process(request, respondToProcess, tm, device);

                    //HitchHike the requestProcessor data onto the current respond
                    response.addHitchhikedRespond(respondToProcess);
                    break;
                // Only ordinary parameters reach the list that SubscribeRequest hands to the
                // device and host.
                default:
                    //read value and add to list
                    parameter = ParameterFromDevice.decode(response.getBuffer());
                    parametersReceived.add(parameter);
                    break;
            }
        }

        //save list to respond
        response.setDecodedRespond(parametersReceived);

        //sanity check
        assert response.getBuffer().readerIndex() + 2 == response.getBuffer().writerIndex();
    }

    //private methods
    /**
     * peaks at the parameter Id of the next parameter
     *
     * @param cb channel buffer
     * @return parameter id
     */
    private short peakParameterId(ByteBuf cb) {
        //get the parameter id
        return cb.getShort(cb.readerIndex() + 2);
    }

    /**
     * We don't process some parameters and need to advance the reader index to ignore parameters
     *
     * @param cb channel buffer
     *
     */
    private void advanceReaderIndexToValue(ByteBuf cb) {
        // Skips the 10-byte entry header: object id (2), parameter id (2), quality (2) and length
        // (4). The reader then sits on the nested list.
        cb.readerIndex(cb.readerIndex() + 10);
    }
}
