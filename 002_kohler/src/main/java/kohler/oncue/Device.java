/*
 * Models one connected unit: its raw header, credentials, supported services, latest parameter
 * values, logged events, active alerts and a bitmask of connection states. Parameter values arrive
 * through updateParameter and are read back through getParameterData, which the version, vendor
 * and product getters decode as little-endian fields. Setting a connection-state bit notifies the
 * single registered listener. The serial-number and product-id parameters also set state bits as
 * they arrive. Most methods that touch the parameter map synchronize on the device; the service,
 * alert and event lists are not synchronized.
 */
package kohler.oncue;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kohler.oncue.midtierservice.datacarrier.IDataCarrier;
import kohler.oncue.parameter.ParameterMap;
import kohler.power.request.ParameterChange;
import kohler.power.respondprocessor.DeviceEvent;
import kohler.power.respondprocessor.ParameterFromDevice;

public class Device implements IDevice {

	/**
	 * The first value reported for this id sets GenSetSerialNumberObtained. Later values are
	 * stored only once DeviceIdObtained is set.
	 */
	public static final Integer GENSET_SERIAL_NUMBER = 1421;
	/**
	 * This is the same id as Identifiers.ParameterIdForProduct, and every update with it sets
	 * ProductIdObtained.
	 */
	public static final Integer PRODUCT_ID = 1001;

	/**
	 * The raw connection header is kept for isConnectedViaUSB, which reads bytes 64 to 83 of it.
	 */
	private final byte[] header;
	private byte[] passwordHash;
	private byte[] publicKey;
	private List<Identifiers.ServiceId> supportedServices;
	private ParameterMap latestParameterValues;
	private EventLog eventlog;
	/**
	 * Bits are added by setDeviceConnectionState and removed by unsetDeviceConnectionState, so
	 * several states can hold at once.
	 */
	private int deviceConnectionState;
	private Date lastConnectedDtm;
	private final SocketAddress remoteAddress;
	/**
	 * Only one listener is kept, and addStateChangedListener replaces any earlier one.
	 */
	private IDeviceStateChangedListener stateChangedListener;
	private List<DeviceEvent> activeAlerts;
	private String remoteAddressString;
	private boolean parametersLoaded;
	/**
	 * Stays -1 until setDeviceID is called.
	 */
	private int deviceID = -1;

	/**
	 * Hashes the four bytes of "KPDP" followed by the password, producing a 20-byte SHA-1 digest.
	 * That is the same size HeaderProcessor reads as a password hash.
	 */
	public static byte[] computeSHA1(byte[] password) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");

		ByteBuffer key = ByteBuffer.allocate(4 + password.length);
		key.put("KPDP".getBytes());
		key.put(password);

		return md.digest(key.array());

	}

    @Override
	public Date getLastConnectedDtm() {
		return lastConnectedDtm;
	}

    @Override
	public Collection<IDataCarrier> getParametersLogToReport() {
		return null;
	}

	public void setLastConnectedDtm(Date lastConnectedDtm) {
		this.lastConnectedDtm = lastConnectedDtm;
	}

    @Override
    public void receivedActiveAlertsSet(List<DeviceEvent> events) {
		// Replaces the whole set: the old alerts are dropped before the new ones are added.
		activeAlerts.clear();
		activeAlerts.addAll(events);
	}

	@Override
	public int parameterCount(){
		return latestParameterValues.parameterCount();
	}

    @Override
	public void setParametersLoaded(boolean isLoaded){
		this.parametersLoaded = isLoaded;
	}

    @Override
	public boolean getParametersLoaded(){
		return this.parametersLoaded;
	}

	@Override
  public void addActiveAlert(DeviceEvent event) {
		this.activeAlerts.add(event);
	}

	@Override
  public String getRemoteAddress() {
    return remoteAddressString;
  }

	@Override
	public void addStateChangedListener(IDeviceStateChangedListener listener){
		stateChangedListener = listener;
	}

	@Override
  public void addLoggedEvents(List<DeviceEvent> events) {
		eventlog.addAll(events);
  }

	@Override
	public Iterator<DeviceEvent> getLoggedEvents(){
		return this.eventlog.iterator();
	}

	@Override
  public void clearLoggedEvents() {
		eventlog.Clear();
  }

    public boolean isBootloader() {
        return false;
    }

    public Version getVersion() {
        // A missing parameter comes back as an empty array, which fails the length check and
        // yields null. Otherwise two bytes and a little-endian short are read.
        byte[] bytes = getParameterData(Identifiers.ParameterIdForFirmwareVersion);
        if (null == bytes || bytes.length < 4)
            return null;
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        return new Version(buffer.get(), buffer.get(), buffer.getShort());
    }

    public short getVendor() {
        // Reads a little-endian short: for example, {0x30, 0x1e} gives 0x1e30. Fewer than two
        // bytes, including a missing parameter, give 0.
        byte[] bytes = getParameterData(Identifiers.ParameterIdForVendor);
        if (null == bytes || bytes.length < 2)
            return 0;
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getShort();
    }

    public short getProduct() {
        // Uses the same decoding as getVendor, applied to parameter 1001.
        byte[] bytes = getParameterData(Identifiers.ParameterIdForProduct);
        if (null == bytes || bytes.length < 2)
            return 0;
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getShort();
    }

    public boolean isConnectedViaUSB(){
    	// Returns true only when the 20 header bytes starting at offset 64 are all zero.
    	final byte[] passwordInHeader = new byte[20];
    	System.arraycopy(header, 64, passwordInHeader, 0, 20);
    	return Arrays.equals(passwordInHeader, new byte[20]);
    }

	public Device(SocketAddress remoteAddress, byte[] header) {
		this.deviceConnectionState = Identifiers.DeviceConnectionState.None.get();
		this.latestParameterValues = new ParameterMap(450);
		this.eventlog = new EventLog();
		this.supportedServices = new ArrayList<Identifiers.ServiceId>();
		this.remoteAddress = remoteAddress;
		// Drops the first character of the address's string form.
		this.remoteAddressString = remoteAddress.toString().substring(1);
		this.activeAlerts = new ArrayList<DeviceEvent>();
		this.header = header;
		this.parametersLoaded = false;

	}

	@Override
	public synchronized byte[] getParameterData(int parameterId) {
		// Returns the value of the last entry stored for the id, or an empty array when the id has
		// no entry.
		if (latestParameterValues.containsKey(parameterId)) {
			return latestParameterValues.get(parameterId).getLast().getValue();
		}

		return new byte[0];
	}

	@Override
	synchronized public boolean hasParameter(int parameterId) {
		return latestParameterValues.containsKey(parameterId);
	}

	@Override
	public int getDeviceConnectionState() {
		return this.deviceConnectionState;
	}

	@Override
	public void unsetDeviceConnectionState(
			Identifiers.DeviceConnectionState deviceConnectionState) {
		// Clears only the given bits and, unlike setDeviceConnectionState, does not notify the
		// listener.
		this.deviceConnectionState &= ~deviceConnectionState.get();
	}

	@Override
	public void setDeviceConnectionState(
			Identifiers.DeviceConnectionState deviceConnectionState) {
		// ORs the bits in, so states accumulate. The listener fires on every call, even when the
		// bit was already set.
		this.deviceConnectionState |= deviceConnectionState.get();
    if (null != stateChangedListener)
    	stateChangedListener.stateChanged();
	}

	public int getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(int deviceID) {
		this.deviceID = deviceID;
	}

	@Override
	synchronized public Collection<IDataCarrier> getParametersToReport() {
		return this.latestParameterValues.getParametersToReport(this);
	}

	@Override
	synchronized public void updateParameter(ParameterFromDevice parameter) {
		// The serial number is stored on first arrival, after its state bit has been set and the
		// listener notified. A later value is stored only once DeviceIdObtained is set; otherwise
		// it is dropped.
		if (GENSET_SERIAL_NUMBER == parameter.getParameterId()) {
			if(not(Identifiers.DeviceConnectionState.GenSetSerialNumberObtained)){
				setDeviceConnectionState(Identifiers.DeviceConnectionState.GenSetSerialNumberObtained);
				this.latestParameterValues.update(parameter);
			}else if(has(Identifiers.DeviceConnectionState.DeviceIdObtained)){
				this.latestParameterValues.update(parameter);
			}
		}
		else if(PRODUCT_ID == parameter.getParameterId()){
			// Stored on every arrival, and ProductIdObtained is set each time, so the listener
			// fires for each product-id update.
			this.latestParameterValues.update(parameter);
			this.setDeviceConnectionState(Identifiers.DeviceConnectionState.ProductIdObtained);
		}else{
			this.latestParameterValues.update(parameter);
		}
	}

	@Override
	synchronized public void updateParameter(ParameterChange change) {
		// Only a change with result id 0 is applied. It is stored as if the device had reported
		// the new data, with -1 as the second argument.
		if (0 == change.getResultId()) {
			latestParameterValues.update(new ParameterFromDevice(change.getParameterId(), (short)-1, change.getData()));
		}
	}

	@Override
	public void addSupportedService(Identifiers.ServiceId service) {
		// Keeps the list free of duplicates.
		if (!this.supportedServices.contains(service))
			this.supportedServices.add(service);
	}

	@Override
	public void addSupportedService(short service) {
		// Ids outside 0 to 9 convert to Unknown, which is still added once. The assert only takes
		// effect when assertions are enabled.
		Identifiers.ServiceId id = Identifiers.ServiceId.convert(service);
		if (!this.supportedServices.contains(id))
			this.supportedServices.add(id);
		assert Identifiers.ServiceId.Unknown != id;
	}

	@Override
	public boolean supportService(Identifiers.ServiceId service) {
		return this.supportedServices.contains(service);
	}

	@Override
	public Iterator<Identifiers.ServiceId> getSupportedServicesIterator() {
		return this.supportedServices.iterator();
	}

	public byte[] getPublicKey() {
		// Returns a copy, so callers cannot change the stored key; setPublicKey, by contrast,
		// stores the array it is given.
		return publicKey.clone();
	}

	@Override
	public void setPublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}

	@Override
	public byte[] getPasswordHash() {
		return passwordHash;
	}

	@Override
	public void setPasswordHash(byte[] passwordHash) {
		this.passwordHash = passwordHash;
	}

	@Override
	synchronized public byte[] getGenSetSerialNumber() {
		// Precondition: the serial number must already be stored, because there is no empty-array
		// fallback as in getParameterData.
		return this.latestParameterValues.get(GENSET_SERIAL_NUMBER).getLast()
				.getValue();
	}

	@Override
	public Boolean has(Identifiers.DeviceConnectionState state) {
		// True only when every bit of the state is set.
		return state.get() == (this.deviceConnectionState & state.get());
	}

	@Override
	public Boolean not(Identifiers.DeviceConnectionState state) {
		// Returns true when none of the state's bits are set. For example, with state 5,
		// not(Subscribing) is true and not(ProductIdObtained) is false. For None, whose value is
		// 0, both has and not return true.
		return 0 == (this.deviceConnectionState & state.get());
	}

	@Override
	public Iterator<DeviceEvent> getActiveAlerts() {
		return this.activeAlerts.iterator();
	}

}
