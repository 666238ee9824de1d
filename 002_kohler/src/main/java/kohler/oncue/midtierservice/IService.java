/*
 * Declares the operations a service offers to the device-connection code and to request handling.
 * Device lifecycle callbacks take the IDevice itself. Request-status updates key on an int request
 * id. Callers that want request notifications register with addRequestListener. Only start, the
 * two receivedXFromDevice methods and logProtocalFault declare checked exceptions, so callers of
 * the other methods need not catch any.
 */
package kohler.oncue.midtierservice;

import java.util.Date;
import java.util.List;

import kohler.oncue.IDevice;
import kohler.oncue.Identifiers;
import kohler.power.respondprocessor.DeviceEvent;
import kohler.power.respondprocessor.ParameterFromDevice;

public interface IService {
    
    public void bindToHostFailed();
    public void addRequestListener(IRequestListener listener);
    public void removeRequestListener(IRequestListener listener);
    public void start() throws Exception;
    public Date getLastConnectedDateTime(int deviceId);
    public void headerReceived(IDevice device);
    public void deviceConnected(IDevice device);
    public void updateParameterSnapShot(IDevice device);
    public void updateEventLog(IDevice device);
    public void updateActiveAlert(IDevice device);
    public void initialSubscribeCompleted(IDevice device);
    public void subscribeRIAMessage(IDevice device);
    public void deviceDisconnected(IDevice device);
    public void abortConnecting(IDevice device);
    public void receivedSupportedServicesFromDevice(int deviceId, List<Integer> supportedServiceList);
    public void receivedEventsFromDevice(IDevice device, List<DeviceEvent> events)throws Exception;
    public void receivedParametersFromDevice(IDevice device, List<ParameterFromDevice> parameters)throws Exception;
    public void setRequestProcessingProgress(int requestId);
    public void rollbackRequestProcessing(int requestId);
    public void setResult(int requestId, short resultId);
    /**
     * Overload of setResult that takes a host-side error code instead of a raw short result id.
     */
    public void setResult(int requestId, Identifiers.HostError error);
    /**
     * requestId and respondResultId are boxed, so callers can pass null when a fault has no
     * request or result to attach.
     */
    public void logProtocalFault(int deviceId, Integer requestId, Short respondResultId, byte[] respondContent, String error)throws Exception;
    public void shuttingDown();
}
