/*
 * Sends requests over a channel one write at a time and gives each a short transaction id.
 * Requests that expect responses are kept in a map under that id until their last response
 * arrives. A response is delivered in pieces: setRespondTransactionId, setRespondResultId and
 * setRespondContent must be called before handleRespond matches it to its request. Device state
 * changes, received through the listener registered in setDevice, drive a staged connection
 * sequence whose steps are reported to the IService sink. The sink must therefore be set before
 * requests are sent or the device changes state.
 */
package kohler.oncue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kohler.oncue.Identifiers.DeviceConnectionState;
import kohler.oncue.Identifiers.HostError;
import kohler.oncue.midtierservice.IService;
import kohler.power.request.DisconnectRequest;

import io.netty.buffer.Unpooled;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

public class TransactionManager {
    ChannelFutureListener writeFutureListener;
    IService respondSink;
    /**
     * Read by handleRespond to find the pending request a response belongs to.
     */
    private short respondTransactionId;
   private Short respondResultId;
    private ChannelBuffer respondContent;
    private IDevice device;
    /**
     * From now on every state change of the device runs deviceConnectionStateChanged, which uses
     * respondSink.
     */
    public void setDevice(IDevice device) { 
        this.device=device;
        this.device.addStateChangedListener(new IDeviceStateChangedListener(){
            @Override
            public void stateChanged(
                    ) {
                deviceConnectionStateChanged();
                
            }
        });
    } 
    /**
     * Last id issued. It starts at 0 and wraps to 1, so 0 is never issued and the write listener
     * can use 0 to mean that nothing was found.
     */
    private short requestTransactionId=0;
    /**
     * Ids of superseded requests. getNextRequestTransactionId skips them, and nothing in this
     * class removes them.
     */
    private List<Short> trashedTransactionID;
   
    /**
     * Non-null while a write is in progress, and sendRequest refuses new requests until the write
     * listener clears it.
     */
    private IRequest requestBeingSent;
    private Map<Short,IRequest> requestSentAndExpectingRespond=new HashMap<Short,IRequest>();
    
    public TransactionManager() {
        trashedTransactionID=new ArrayList<Short>();
        writeFutureListener=
            new ChannelFutureListener() {
                // The request is taken from requestBeingSent rather than from the future, which
                // holds because sendRequest allows only one outstanding write.
                public void operationComplete(ChannelFuture future) throws Exception {
                    IRequest request=requestBeingSent;
                    if (future.isSuccess()) {
                        // A request expecting no response is never recorded; it only gets
                        // onRequestSent.
                        if (0!=request.getExpectedRespondCount()) {
                            // A replacing request drops the first pending request of the same
                            // class and trashes its id, so a late response to that id finds
                            // nothing in handleRespond and is ignored.
                            if(request.getReplacePreviousServiceRequestIndicator()) {
                                short transactionToBeRemoved=0;
                                for (Map.Entry<Short,IRequest> entry:requestSentAndExpectingRespond.entrySet()) {
                                   if (entry.getValue().getClass().equals(request.getClass()))  {
                                        transactionToBeRemoved= entry.getKey();
                                        break;
                                    }
                                }
                                if (0!=transactionToBeRemoved) {
                                    requestSentAndExpectingRespond.remove(transactionToBeRemoved);
                                    trashedTransactionID.add(transactionToBeRemoved);
                                }
                            }
                            // requestTransactionId still holds the id assigned in sendRequest,
                            // because no other send can assign one until this listener clears
                            // requestBeingSent.
                            requestSentAndExpectingRespond.put(getRequestTransactionId(),request);
                            respondSink.setRequestProcessingProgress(request.getRequestId());
                        }
                        request.onRequestSent(respondSink);
                    }else if (future.isCancelled()) {
                        // Requests with a positive id get their error through the sink's result.
                        // Others are told through their own cancel or failure callback.
                        if(0<request.getRequestId()) {
                            respondSink.setResult(request.getRequestId(),HostError.SendRequestCanceledByNetwork);
                        }else {
                            request.onRequestCanceled(respondSink);
                        }
                    } else {
                        if(0<request.getRequestId()) {
                            respondSink.setResult(request.getRequestId(),HostError.SendRequestFailedByNetwork);
                        }else {
                            request.onRequestFailed(respondSink,future.getCause());
                        }
                    }
                    // Clearing this lets the next sendRequest go ahead.
                    requestBeingSent=null;                    
                }

           };

    }
    public void setRespondSink(IService respondSink) {
        this.respondSink=respondSink;
    }
    public boolean sendRequest(IRequest request,Channel channel) {
	// A disconnect request closes the channel directly, with no transaction id and no write.
	if (request instanceof DisconnectRequest) {
    	    channel.close();
    	    return true;
    	}
    	if (null != requestBeingSent) return false;
        // While any pending request expects exactly one more response, no new request is sent.
        for (IRequest req:requestSentAndExpectingRespond.values()) {
            if (1==req.getExpectedRespondCount()){
                 return false;
            }
        }
        
        requestTransactionId=getNextRequestTransactionId();
        // -1 means every id is in use, and the channel is closed instead of reusing an id.
        if (-1==requestTransactionId) {
            channel.close();
            return false;
        }
        // The request is told before its bytes are encoded and written.
        request.onRequestSending(respondSink);
    
        requestBeingSent=request;
        
        respondSink.setRequestProcessingProgress(request.getRequestId());
        
        channel.write(request.encode()).addListener(writeFutureListener);
        respondSink.setRequestProcessingProgress(request.getRequestId());
        
        return true;
    }
    
    // skips ids still pending or trashed; -1 when no id is free
    short getNextRequestTransactionId() {
        requestTransactionId++;
        // The ids run from 1 to 0x7ffc. For example, 0x7ffc plus 1 gives 0x7ffd, which resets to
        // 1.
        if (requestTransactionId >= 0x7ffd) {
            requestTransactionId=1;
        }
        if (requestSentAndExpectingRespond.containsKey(requestTransactionId) || trashedTransactionID.contains(requestTransactionId)) {
            // There are 0x7ffc usable ids, so once pending and trashed ids reach that count, none
            // is free.
            if (requestSentAndExpectingRespond.size()+trashedTransactionID.size()>=0x7ffc) return -1;
            return getNextRequestTransactionId();
        }
        
        return requestTransactionId;
    }
    public IDevice getDevice() {
        return device;
    }
    public int getDeviceID() {
    	// With no device set, -1 is returned.
    	if (null==device) return -1;
        return device.getDeviceID();
    }
    
    public void setRespondTransactionId(short respondTransactionId) {
    	this.respondTransactionId=respondTransactionId;
    }
    public void setRespondContent(ChannelBuffer buffer) {
    	respondContent=buffer;
    }
    public void setRespondResultId(short resultId) {
    	respondResultId=resultId;
    }
    
    public void handleRespond() throws Exception {
        // An unknown or trashed id ends handling silently.
        IRequest request=requestSentAndExpectingRespond.get(this.respondTransactionId);
        if (null==request) return;
    	boolean canUnderstandRespond=true;
    	Respond respond = new Respond(respondResultId,Unpooled.wrappedBuffer(this.respondContent.toByteBuffer()));
        // The count drops before processing, so a response that cannot be understood still uses up
        // one expected slot.
        request.setExpectedRespondCount((short) (request.getExpectedRespondCount()-1));
        try {
            request.onProcessRespond(respond,this,device);
        } catch(AssertionError ae ) {
            /*pack is not understandable*/
        	logProtocalFault(request,respond,ae);
            canUnderstandRespond=false;
        }
    	if (canUnderstandRespond) {
    		// The entry is removed only after its last expected response, so multi-response
    		// requests stay matched by the same id.
    		if (0==request.getExpectedRespondCount()) {
    			requestSentAndExpectingRespond.remove(this.respondTransactionId);
    		}
    		request.onRespondReceived(respond,respondSink,device);
    	}
    }

    public void logProtocalFault(IRequest request, Respond respond, Error ae) throws Exception {
        // Each stack frame is joined with CRLF into one string for the sink.
        String stackTrace="";
        for (StackTraceElement st:ae.getStackTrace()) {
            stackTrace +=st.toString()+"\r\n";
        }
        respondSink.logProtocalFault(this.getDeviceID(),request.getRequestId(),
                respond.getResultId(),
                respond.getBuffer().array(),
                stackTrace);
    }

   
    public short getRequestTransactionId() {
        return requestTransactionId;
    }

	/**
	 * Checks run in a fixed order. A device id of 0 after it was obtained closes the connection. A
	 * received header flag is cleared and reported on its own. Otherwise each stage fires once,
	 * guarded by the state flag it sets.
	 */
	void deviceConnectionStateChanged() {
		if (device.has(DeviceConnectionState.DeviceIdObtained)&&0 == device.getDeviceID()) {
			handleInvalidConnection();
			return;
		}
		if (device.has(DeviceConnectionState.HeaderRecieved)) {
			device.unsetDeviceConnectionState(DeviceConnectionState.HeaderRecieved);
			respondSink.headerReceived(device);
			return;
		} 
		
		if (device.not(DeviceConnectionState.Disconnected)) {
			// First stage: with product id and serial number known, the sink is told the device
			// connected.
			if (device.has(DeviceConnectionState.ProductIdObtained)&&device.has(DeviceConnectionState.GenSetSerialNumberObtained)&&device.not(DeviceConnectionState.ObtainingDeviceId)) {
				device.setDeviceConnectionState(DeviceConnectionState.ObtainingDeviceId);
				respondSink.deviceConnected(device);
			} 
			// Once the initial data is read and a device id exists, the event log, active alerts
			// and parameter snapshot are pushed.
			if (device.has(DeviceConnectionState.ReadingInitialDataComplete)&&device.not(DeviceConnectionState.SettingInitialData)&&device.has(DeviceConnectionState.DeviceIdObtained)) {
				device.setDeviceConnectionState(DeviceConnectionState.SettingInitialData);
				respondSink.updateEventLog(device);
				respondSink.updateActiveAlert(device);
				respondSink.updateParameterSnapShot(device);
			}
			if (device.has(DeviceConnectionState.InitialParameterSet)&&device.has(DeviceConnectionState.EventLogSet)&&device.not(DeviceConnectionState.CompletingConnection)) {
				device.setDeviceConnectionState(DeviceConnectionState.CompletingConnection);
				respondSink.initialSubscribeCompleted(device);
			}
			if (device.has(DeviceConnectionState.ConnectedNormally)&&device.not(DeviceConnectionState.SubscribingMessages)) {
				device.setDeviceConnectionState(DeviceConnectionState.SubscribingMessages);
				respondSink.subscribeRIAMessage(device);
			} 
		} else if(device.not(DeviceConnectionState.Disconnecting)){
			device.setDeviceConnectionState(DeviceConnectionState.Disconnecting);
			// Only a connection that reached CompletingConnection is reported as disconnected;
			// earlier ones are aborted.
			if (device.has(DeviceConnectionState.CompletingConnection)) {
				respondSink.deviceDisconnected(device);
			}else {
				respondSink.abortConnecting(device);
			}
		}
	}
   

	public void alertChanged() {
		// Alert updates are forwarded only once the connection is normal.
		if (device.has(DeviceConnectionState.ConnectedNormally)) {
			respondSink.updateActiveAlert(device);
		}
		
	}

    

	private void handleInvalidConnection() {
		// The flag keeps repeated calls from closing the channel twice.
		if (!device.has(DeviceConnectionState.Disconnecting)){
			device.setDeviceConnectionState(DeviceConnectionState.Disconnecting);
			ConnectedDevices.getMyChannel(this).close();
		}
	}
}
