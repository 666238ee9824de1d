/*
 * Implements the host-side service callbacks for one local connection: it records the current
 * device, advances the device's connection states and reports them to one subscribed listener.
 * Requests built for Device are numbered by a static counter and handed to every registered
 * request listener. A bootloader device is reported connected as soon as its header arrives. A
 * normal device is reported connecting at the header and connected only after its parameter
 * snapshot. Most other callbacks do nothing.
 */
package localService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kohler.oncue.IDevice;
import kohler.oncue.Identifiers;
import kohler.oncue.MyChannelBuffers;
import kohler.oncue.midtierservice.IRequestListener;
import kohler.oncue.midtierservice.IService;
import kohler.oncue.midtierservice.ServiceRequest;
import kohler.power.respondprocessor.DeviceEvent;
import kohler.power.respondprocessor.ParameterFromDevice;

/**
 * Local service for accessing a device through the client API.
 * Data received from the device is not stored; connection state changes
 * and request results are passed back to the user of the API.
 */
public class LocalService implements IService {
    
    final List<IRequestListener> requestListeners = Collections.synchronizedList(new ArrayList<IRequestListener>());

    /**
     * Static, so ids rise across all LocalService instances.
     */
    static Integer requestId = 0;
    IDevice device;
    /**
     * Only one listener is held, and a later subscribe replaces it. It must be set before the host
     * calls back, since the callbacks call it without a null check.
     */
    IConnectionStateListener connectionStateListener;

    public LocalService() {
    }

    public void subscribeConnectionState(IConnectionStateListener connectionStateListener) {
        this.connectionStateListener = connectionStateListener;
    }

    public Boolean isBootloaderMode() {
        // Returns null rather than false when no device is attached, so callers can tell that case
        // apart.
        if (null == device) return null;
        return device.isBootloader();
    }
    
    public IDevice getDevice() {
        return device;
    }

    // -- request helpers for the client API-------------------------
    void onRequestReceived(ServiceRequest serviceRequest) {
        for (IRequestListener requestListener : requestListeners) {
            requestListener.requestReceived(serviceRequest);
        }
    }
    
    ServiceRequest createRequest(int service, Short shortParam, Integer intParam, Long longParam, byte[] data) {
        // Every request is built with 1 as its second argument and a fresh id from the shared
        // counter.
        return new ServiceRequest(
                ++requestId,
                1,
                service,
                shortParam,
                intParam,
                longParam,
                data);
    }
    
    
    // -- IService -------------------------------------------------------------------
    @Override
    public void bindToHostFailed() {
        connectionStateListener.bindToHostFailed();
    }

    @Override
    public void addRequestListener(IRequestListener requestListener) {
        requestListeners.add(requestListener);
    }

    @Override
    public void removeRequestListener(IRequestListener requestListener) {
    }

    @Override
    public void start() throws Exception {
    }

    @Override
    public Date getLastConnectedDateTime(int deviceId) {
        return null;
    }

    @Override
    public void headerReceived(IDevice device) {
       this.device = device;
       // A bootloader device gets id 1 and counts as connected right away, since
       // updateParameterSnapShot does not report it again.
       if (device.isBootloader()) {
           device.setDeviceID(1);
           connectionStateListener.connected();
       }
       else {
           connectionStateListener.connecting();
       }
    }

    @Override
    public void deviceConnected(IDevice device) {
        // set the device Id
        device.setDeviceID(1);
        // Every device gets id 1, so only one device is handled at a time.
        device.setDeviceConnectionState(Identifiers.DeviceConnectionState.DeviceIdObtained);
    }

    @Override
    public void updateParameterSnapShot(IDevice device) {
        device.setDeviceConnectionState(Identifiers.DeviceConnectionState.ConnectedNormally);
        // Skips bootloader devices because headerReceived already reported them connected.
        if (!device.isBootloader()) {
            connectionStateListener.connected();
        }
    }

    @Override
    public void updateEventLog(IDevice device) {
        device.setDeviceConnectionState(Identifiers.DeviceConnectionState.EventLogSet);
    }

    @Override
    public void updateActiveAlert(IDevice device) {
    }

    @Override
    public void initialSubscribeCompleted(IDevice device) {
    }

    @Override
    public void subscribeRIAMessage(IDevice device) {
    }

    @Override
    public void deviceDisconnected(IDevice device) {
        // Uses the argument, so a connection lost before its header was reported is told too.
        if (device.has(Identifiers.DeviceConnectionState.ReadTimeOut)) {
            connectionStateListener.readTimeOut();
        }
        else {
            connectionStateListener.disconnected();
        }
        // Cleared so getDevice and isBootloaderMode return null until the next header arrives.
        this.device = null;

    }

    @Override
    public void abortConnecting(IDevice device) {
        // An aborted connection is reported exactly like a disconnect.
        deviceDisconnected(device);
    }

    @Override
    public void receivedSupportedServicesFromDevice(int deviceId, List<Integer> supportedServices) {
    }

    @Override
    public void receivedEventsFromDevice(IDevice device, List<DeviceEvent> eventsReceived) throws Exception {
    }

    @Override
    public void receivedParametersFromDevice(IDevice device, List<ParameterFromDevice> parametersReceived) throws Exception {
    }

    @Override
    public void setRequestProcessingProgress(int requestId) {
    }

    @Override
    public void rollbackRequestProcessing(int requestId) {
    }

    @Override
    public void setResult(int requestId, short resultId) {
        // pass the request id and the return value back to the user of the Device.
        connectionStateListener.serviceRespond(requestId, resultId, MyChannelBuffers.buffer(2, 0).writeShort(resultId));
    }

    @Override
    public void setResult(int requestId, Identifiers.HostError errorCode) {
    }

    @Override
    public void logProtocalFault(int deviceId, Integer requestId, Short respondResultId, byte[] respondContent, String error) throws Exception {
    }

    @Override
    public void shuttingDown() {
        // Shutdown reaches the client as a bindToHostFailed call, since the listener has no
        // separate callback for it.
        connectionStateListener.bindToHostFailed();
    }
  
}
