/*
 * Holds the per-channel state for one device connection. It hands out 16-bit transaction ids,
 * writes at most one request at a time, tracks sent requests that still expect responses, and
 * matches incoming responses to them by id. The inbound side sets the response transaction id,
 * result id and content before calling handleRespond, which reads those fields.
 * writeFutureListener reports each write's outcome, moving requestBeingSent into the outstanding
 * map and then clearing it. deviceConnectionStateChanged, attached as the device's state listener,
 * walks the connection handshake, reporting each step to the respond sink behind a state flag it
 * sets.
 */
package kohler.oncue.devicehost.server;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kohler.oncue.IDevice;
import kohler.oncue.IRequest;
import kohler.oncue.Identifiers;
import kohler.oncue.Respond;
import kohler.oncue.midtierservice.IService;
import kohler.power.request.DisconnectRequest;

public class TransactionManager
{

    /**
     * Shared by all writes; it reads requestBeingSent instead of capturing the request, so it
     * depends on only one write being in flight.
     */
    ChannelFutureListener writeFutureListener;

    IService respondSink;


    /**
     * Filled in for the response currently being decoded and consumed by handleRespond.
     */
    private short respondTransactionId;
    
    private Short respondResultId;
    private ByteBuf respondContent;
   
    private IDevice device;



    /**
     * Last id handed out; starting at 0 means the first id is 1, and 0 is never issued, which lets
     * the replace logic use 0 as "nothing found".
     */
    private short requestTransactionId = 0;
    /**
     * getNextRequestTransactionId skips these ids, so a late response carrying one of them finds
     * no request in the map.
     */
    private List<Short> trashedTransactionID;
    private IRequest requestBeingSent;

    /**
     * Outstanding requests by transaction id: added when their write succeeds, removed when their
     * expected response count reaches 0 or a same-class request with the replace flag is sent.
     */
    private Map<Short, IRequest> requestSentAndExpectingRespond = new HashMap();

    
    public void setDevice(IDevice device) {
        this.device = device;
        // Each state change on the device then calls deviceConnectionStateChanged.
        this.device.addStateChangedListener(() -> deviceConnectionStateChanged());
    }
    
    public TransactionManager() {
        trashedTransactionID = new ArrayList<>();
        writeFutureListener = new ChannelFutureListener()
        {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception
            {
                IRequest request = requestBeingSent;
                if (future.isSuccess())
                {
                    // Only requests that expect responses are tracked; the rest just get
                    // onRequestSent.
                    if (0 != request.getExpectedRespondCount())
                    {
                        // The first outstanding request of the same class is dropped and its id
                        // trashed; for example, a second request of that kind sent while id 7
                        // waits leaves 7 out of the map and in trashedTransactionID.
                        if (request.getReplacePreviousServiceRequestIndicator())
                        {
                            short transactionToBeRemoved = 0;

                            for (Map.Entry<Short, IRequest> entry : requestSentAndExpectingRespond.entrySet())
                            {
                                if (entry.getValue().getClass().equals(request.getClass()))
                                {
                                    transactionToBeRemoved = entry.getKey();
                                    break;
                                }
                            }
                            if (0 != transactionToBeRemoved)
                            {
                                requestSentAndExpectingRespond.remove(transactionToBeRemoved);

                                trashedTransactionID.add(transactionToBeRemoved);
                            }
                        }
                        // Still holds the id assigned in sendRequest, since no other send can
                        // start while requestBeingSent is set.
                        requestSentAndExpectingRespond.put(getRequestTransactionId(), request);
                        respondSink.setRequestProcessingProgress(request.getRequestId());
                    }
                    request.onRequestSent(respondSink);
                }
                else if (future.isCancelled())
                {
                    // A positive request id marks a service request, which gets a host error
                    // result; other requests handle the cancellation themselves.
                    if (0 < request.getRequestId())
                    {
                        respondSink.setResult(request.getRequestId(), Identifiers.HostError.SendRequestCanceledByNetwork);
                    }
                    else
                    {
                        request.onRequestCanceled(respondSink);
                    }
                }
                else
                {
                    if (0 < request.getRequestId())
                    {
                        respondSink.setResult(request.getRequestId(), Identifiers.HostError.SendRequestFailedByNetwork);
                    }
                    else
                    {
                        request.onRequestFailed(respondSink, future.cause());
                    }

                }

                // Clearing this lets sendRequest accept the next request.
                requestBeingSent = null;
            }
        };
    }
    public void  setRespondSink(IService respondSink) {
        this.respondSink = respondSink;
    }
    public boolean sendRequest(IRequest request, Channel channel)
    {
        // A disconnect just closes the channel, bypassing the busy checks and id allocation.
        if (request instanceof DisconnectRequest)
        {
            channel.close();
            return true;
        }
        // Refuses while a write is in flight, or while any outstanding request waits for its only
        // remaining response.
        if (null != requestBeingSent)
        {
            return false;
        }
        for (IRequest req : requestSentAndExpectingRespond.values())
        {
            if (1 == req.getExpectedRespondCount())
            {
                return false;
            }
        }

        requestTransactionId = getNextRequestTransactionId();

        // -1 means the ids in use plus trashed ids have filled the range, and the connection is
        // closed since no further request can be numbered.
        if (-1 == requestTransactionId)
        {
            channel.close();
            return false;
        }

        request.onRequestSending(respondSink);

        // Set before writeAndFlush so the listener finds it even if the write completes at once.
        requestBeingSent = request;

        respondSink.setRequestProcessingProgress(request.getRequestId());
        channel.writeAndFlush(request.encode()).addListener(writeFutureListener);
        respondSink.setRequestProcessingProgress(request.getRequestId());
        return true;
    }

    /**
     * Ids run from 1 to 32764, wrapping to 1 on reaching 32765, and taken or trashed ids are
     * skipped by recursing. For example, after 32764 with id 1 outstanding, the call wraps to 1,
     * finds it taken and returns 2. When outstanding plus trashed ids reach 32764 it returns -1
     * instead.
     */
    short getNextRequestTransactionId()
    {
        requestTransactionId++;

        if (requestTransactionId >= 32765)
        {
            requestTransactionId = 1;
        }

        if (requestSentAndExpectingRespond.containsKey(requestTransactionId)
                || trashedTransactionID.contains(requestTransactionId))
        {
            if (requestSentAndExpectingRespond.size() + trashedTransactionID.size() >= 32764)
            {
                return -1;
            }

            return getNextRequestTransactionId();
        }

        return requestTransactionId;
    }
    
    public IDevice getDevice() {
        return device;
    }
    
    public int getDeviceID() {
        // A manager without a device reports -1.
        if(null == device)
            return -1;
        
        return device.getDeviceID();
    }
    
    
    
    public void setRespondTransactionId(short respondTransactionId)
    {
        this.respondTransactionId = respondTransactionId;
    }

    
    public void setRespondContent(ByteBuf buffer) {
        this.respondContent = buffer;
    }
    
    public void setRespondResultId(short resultId)
    {
        this.respondResultId = resultId;
    }

    /**
     * A response whose id matches no outstanding request (unknown, trashed or already complete) is
     * ignored, and its buffer is not released here.
     */
    public void handleRespond() throws Exception
    {
        IRequest request = requestSentAndExpectingRespond.get(respondTransactionId);

        if (null != request)
        {
 
            boolean canUnderstandRespond = true;
            Respond respond = new Respond(respondResultId, respondContent);
            // Decremented before processing, so onProcessRespond sees the count left after this
            // response; for example, a request expecting 3 responses is removed after the third.
            request.setExpectedRespondCount((short) (request.getExpectedRespondCount() - 1));
            try
            {
                request.onProcessRespond(respond, this, device);
            }
            catch (AssertionError ae)
            {
                logProtocolFault(request, respond, ae);
                canUnderstandRespond = false;
                Logger.getLogger(TransactionManager.class.getName()).log(Level.SEVERE, null, ae);
            }

            if (canUnderstandRespond)
            {
                if (0 == request.getExpectedRespondCount())
                {
                    requestSentAndExpectingRespond.remove(respondTransactionId);
                }

                request.onRespondReceived(respond, respondSink, device);
            }
            // Released whether or not the response was understood.
            respond.getBuffer().release();
        }
    }

    /**
     * Joins the stack trace into CRLF-separated lines and sends it with the raw response bytes;
     * ByteBuf.array only works on a buffer with an accessible backing array.
     */
    public void logProtocolFault(IRequest request, Respond respond, Error ae) throws Exception
    {
        String stackTrace = "";
        for (StackTraceElement st : ae.getStackTrace())
        {
            stackTrace += (st.toString() + "\r\n");
        }
        respondSink.logProtocalFault(getDeviceID(), request.getRequestId(), respond.getResultId(), respond.getBuffer().array(), stackTrace);
    }

    public short getRequestTransactionId()
    {
        return requestTransactionId;
    }

   /**
    * A device whose obtained id is 0 is closed. A received header is consumed and reported on its
    * own. Otherwise, while connected, each handshake step fires once behind the flag it sets, and
    * the first pass after disconnection reports either a disconnect or an aborted connection.
    */
   void deviceConnectionStateChanged() {
        if(device.has(Identifiers.DeviceConnectionState.DeviceIdObtained) && 0 == device.getDeviceID()) {
                        //invalid connection
            handleInvalidConnection();
            return;
        }
        
        if(device.has(Identifiers.DeviceConnectionState.HeaderRecieved)) {
            // Unset before notifying, so the header is reported once and later changes fall
            // through to the checks below.
            device.unsetDeviceConnectionState(Identifiers.DeviceConnectionState.HeaderRecieved);
            respondSink.headerReceived(device);
            return;
        }
        
        if(device.not(Identifiers.DeviceConnectionState.Disconnected)) {
            if(device.has(Identifiers.DeviceConnectionState.ProductIdObtained)
                   && device.has(Identifiers.DeviceConnectionState.GenSetSerialNumberObtained)
                   && device.not( Identifiers.DeviceConnectionState.ObtainingDeviceId)) {
                
                
                device.setDeviceConnectionState(Identifiers.DeviceConnectionState.ObtainingDeviceId);
                respondSink.deviceConnected(device);
            }
            if(device.has(Identifiers.DeviceConnectionState.ReadingInitialDataComplete)
                   && device.not(Identifiers.DeviceConnectionState.SettingInitialData)
                   && device.has(Identifiers.DeviceConnectionState.DeviceIdObtained)) {
                device.setDeviceConnectionState(Identifiers.DeviceConnectionState.SettingInitialData);
                
                respondSink.updateEventLog(device);
                respondSink.updateActiveAlert(device);
                respondSink.updateParameterSnapShot(device);
            }
            
            if(device.has(Identifiers.DeviceConnectionState.InitialParameterSet)
                   && device.has(Identifiers.DeviceConnectionState.EventLogSet)
                   && device.not(Identifiers.DeviceConnectionState.CompletingConnection)) {
                device.setDeviceConnectionState(Identifiers.DeviceConnectionState.CompletingConnection);
                respondSink.initialSubscribeCompleted(device);
            }
            if(device.has(Identifiers.DeviceConnectionState.ConnectedNormally)
                   && device.not(Identifiers.DeviceConnectionState.SubscribingMessages)) {
                device.setDeviceConnectionState(Identifiers.DeviceConnectionState.SubscribingMessages);
                respondSink.subscribeRIAMessage(device);
            }
            
        }
        else if(device.not(Identifiers.DeviceConnectionState.Disconnecting)){
            // Set first, so later notifications after the disconnect report nothing;
            // CompletingConnection decides whether the handshake got far enough to count as a
            // disconnect instead of an abort.
            device.setDeviceConnectionState(Identifiers.DeviceConnectionState.Disconnecting);
            if(device.has(Identifiers.DeviceConnectionState.CompletingConnection)) {
                
                respondSink.deviceDisconnected(device);
            }
            else {
                respondSink.abortConnecting(device);
            }
        }
    }

    public void alertChanged() {

        // Alerts are forwarded only after the device reaches ConnectedNormally.
        if(device.has(Identifiers.DeviceConnectionState.ConnectedNormally))
            respondSink.updateActiveAlert(device);
    }

    private void handleInvalidConnection()
    {
        // The Disconnecting flag lets the channel be closed only once; getMyChannel(this) needs
        // this manager registered in ConnectedDevices and returns null otherwise.
        if(!device.has(Identifiers.DeviceConnectionState.Disconnecting)) {

                    
            device.setDeviceConnectionState(Identifiers.DeviceConnectionState.Disconnecting);
            ConnectedDevices.getMyChannel(this).close();
        }
    }

   
}
