/*
 * Contract for the device model shared by the request and respond code, with Device as the
 * implementation shown. It covers the connection-state bitmask and its listener, parameter storage
 * and reporting, credentials, supported services, logged events and active alerts. It also
 * includes the version, vendor and product values that Bootloader takes from its header instead.
 */
package kohler.oncue;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kohler.oncue.midtierservice.datacarrier.IDataCarrier;
import kohler.power.request.ParameterChange;
import kohler.power.respondprocessor.DeviceEvent;
import kohler.power.respondprocessor.ParameterFromDevice;

public interface IDevice {
	int getDeviceConnectionState();
  /**
   * In Device, has requires every bit of the state to be set, while not requires none of them to
   * be set.
   */
  Boolean has(Identifiers.DeviceConnectionState state);
  Boolean not(Identifiers.DeviceConnectionState state);
	void addStateChangedListener(IDeviceStateChangedListener listener);

	int getDeviceID();

	Date getLastConnectedDtm();

	Collection<IDataCarrier> getParametersLogToReport();

	public Collection<IDataCarrier> getParametersToReport();

	int parameterCount();
	void setParametersLoaded(boolean isLoaded);
	boolean getParametersLoaded();

	/**
	 * Device returns an empty array for an id with no stored value.
	 */
	byte[] getParameterData(int parameterId);

	byte[] getGenSetSerialNumber();

	boolean hasParameter(int parameterId);

	void unsetDeviceConnectionState(Identifiers.DeviceConnectionState state);

	void setDeviceConnectionState(Identifiers.DeviceConnectionState state);

	void setDeviceID(int deviceId);
	
	String getRemoteAddress();
	
	void updateParameter(ParameterFromDevice parameter);

	void updateParameter(ParameterChange parameter);

	void addSupportedService(short serviceId);

	void addSupportedService(Identifiers.ServiceId service);

	boolean supportService(Identifiers.ServiceId service);

	Iterator<Identifiers.ServiceId> getSupportedServicesIterator();

	void setPublicKey(byte[] key);

	void setPasswordHash(byte[] hash);
	
	byte[] getPasswordHash();
	
	void receivedActiveAlertsSet(List<DeviceEvent> events);
	
	void addActiveAlert(DeviceEvent event);
	
	void addLoggedEvents(List<DeviceEvent> events);
	
	Iterator<DeviceEvent> getLoggedEvents();
	Iterator<DeviceEvent> getActiveAlerts();
	
	void clearLoggedEvents();

	boolean isBootloader();
	Version getVersion();
	short getVendor();
	short getProduct();

	boolean isConnectedViaUSB();
}
