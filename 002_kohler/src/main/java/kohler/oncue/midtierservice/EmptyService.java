/*
 * Implementation of the service interface that ignores every notification: each method has an
 * empty body except getLastConnectedDateTime, which returns null, so it can stand where a service
 * is required but nothing should be queued, stored or logged.
 */
package kohler.oncue.midtierservice;

import java.util.Date;
import java.util.List;

import kohler.oncue.IDevice;
import kohler.oncue.Identifiers;
import kohler.power.respondprocessor.DeviceEvent;
import kohler.power.respondprocessor.ParameterFromDevice;

public class EmptyService implements IService {

  public void bindToHostFailed() {
  }

  public void addRequestListener(IRequestListener requestListener) {
  }

  public void removeRequestListener(IRequestListener requestListener) {

  }

  public void start() throws Exception {
  }

  /**
   * Returns null, whereas DataTransmitQueue returns the current time; callers using this service
   * must accept a null date.
   */
  public Date getLastConnectedDateTime(int deviceId) {
    return null;
  }

  public void headerReceived(IDevice device) {
  }

  public void deviceConnected(IDevice device) {
  }

  public void updateParameterSnapShot(IDevice device) {
  }
  public void updateEventLog(IDevice device){
  }
  public void updateActiveAlert(IDevice device){
  }
  
  public void initialSubscribeCompleted(IDevice device) {
  }

  public void subscribeRIAMessage(IDevice device) {
  }

  public void deviceDisconnected(IDevice device) {
  }

  public void abortConnecting(IDevice device) {
  }

  public void receivedSupportedServicesFromDevice(int deviceId, List<Integer> supportedServiceList) {
  }

  /**
   * Events are dropped without queuing, so no "event queue full" exception ever comes from here.
   */
  public void receivedEventsFromDevice(IDevice device, List<DeviceEvent> events) throws Exception {
  }

  @Override
  public void receivedParametersFromDevice(IDevice device, List<ParameterFromDevice> parameters) throws Exception {
  }

  @Override
  public void setRequestProcessingProgress(int requestId) {
  }

  @Override
  public void rollbackRequestProcessing(int requestId) {
  }

  @Override
  public void setResult(int requestId, short resultId) {
  }

  @Override
  public void setResult(int requestId, Identifiers.HostError errorCode) {
  }

  @Override
  public void logProtocalFault(int deviceId, Integer requestId, Short respondResultId, byte[] respondContent, String error) throws Exception {
  }

  /**
   * Nothing is unsubscribed or written to the database on shutdown.
   */
  @Override
  public void shuttingDown() {
  }
}
