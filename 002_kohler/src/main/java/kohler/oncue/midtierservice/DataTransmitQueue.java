/*
 * Implements the service interface by turning device notifications into queued work handled on
 * background threads. Device state changes and request results become QueuedCommand objects on a
 * bounded command queue, device events become EventCarrier objects on a bounded event queue, and
 * subscriptions go straight to the RequestPump. start must run first: it resets this host's device
 * rows, writes a start marker, launches the four pump threads and logs the host state.
 * shuttingDown clears connected devices' rows, logs, writes a shutdown marker and unsubscribes
 * everything.
 */
package kohler.oncue.midtierservice;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import kohler.oncue.IDevice;
import kohler.oncue.Identifiers;
import kohler.oncue.devicehost.server.ConnectedDevices;
import kohler.oncue.midtierservice.command.DeviceConnected;
import kohler.oncue.midtierservice.command.DeviceDisconnected;
import kohler.oncue.midtierservice.command.QueuedCommand;
import kohler.oncue.midtierservice.command.RollbackRequestProcessing;
import kohler.oncue.midtierservice.command.SetRequestProcessingProgress;
import kohler.oncue.midtierservice.command.SetResult;
import kohler.oncue.midtierservice.command.SubscribeComplete;
import kohler.oncue.midtierservice.command.UpdateDeviceActiveAlertsSnapShot;
import kohler.oncue.midtierservice.command.UpdateDeviceEventLog;
import kohler.oncue.midtierservice.command.UpdateDeviceParametersSnapShot;
import kohler.oncue.midtierservice.datacarrier.EventCarrier;
import kohler.oncue.midtierservice.datacarrier.IDataCarrier;
import kohler.oncue.midtierservice.pump.CommandPump;
import kohler.oncue.midtierservice.pump.EventPump;
import kohler.oncue.midtierservice.pump.ParameterPump;
import kohler.oncue.midtierservice.pump.RequestPump;
import kohler.power.respondprocessor.DeviceEvent;
import kohler.power.respondprocessor.ParameterFromDevice;

public class DataTransmitQueue implements IService {

	/**
	 * Bounded to 20000 items; filled by receivedEventsFromDevice and drained by the EventPump
	 * thread.
	 */
	LinkedBlockingQueue<IDataCarrier> eventQueue;
	/**
	 * Bounded to 50000 commands; add throws IllegalStateException when full, so a full queue
	 * surfaces in the caller.
	 */
	LinkedBlockingQueue<QueuedCommand> commandQueue;
	/**
	 * Synchronized list handed to RequestPump, so listeners added after construction are seen by
	 * the pump.
	 */
	final List<IRequestListener> requestListeners;
	RequestPump requestPump;
	/**
	 * Host name written to the devices table and connection log; it identifies which rows belong
	 * to this host.
	 */
	String localhostName;

	public DataTransmitQueue() {
		this.requestListeners = Collections.synchronizedList(new ArrayList<>());
		this.eventQueue = new LinkedBlockingQueue<IDataCarrier>(20000);
		this.commandQueue = new LinkedBlockingQueue<QueuedCommand>(50000);
		this.requestPump = new RequestPump(this.requestListeners, this);

		try {
			this.localhostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			// With the fallback name, start and the log rows use "failed to get" as the host name.
			this.localhostName = "failed to get";

			Logger.getLogger(DataTransmitQueue.class.getName()).log(Level.SEVERE, null, e);
		}

	}

	public void bindToHostFailed() {
	}

	public void addRequestListener(IRequestListener requestListener) {
		this.requestListeners.add(requestListener);
	}

	public void removeRequestListener(IRequestListener requestListener) {

	}

	@Override
	public void start() {
		// Clears address and host name on every device row still marked with this host, for
		// example rows left from an earlier run.
		String statement = "update devices set ipaddress = null, hostname = null WHERE hostname = '" + this.localhostName + "'";
		// Device id -999 with count 0 marks a startup in the connection log.
		String statement2 = "insert into deviceconnectionlog (device_id, connection_count, hostname) values (-999, 0,\"" + this.localhostName + "\")";

		// Both statements share one connection from getOneTimeConnection, closed with them.
		try (Connection connection = ADataBaseConnection.getOneTimeConnection();
				Statement stmt = connection.createStatement();
				Statement stmt2 = connection.createStatement();) {
			stmt.execute(statement);
			stmt2.execute(statement2);
		} catch (Exception ex) {
			Logger.getLogger(DataTransmitQueue.class.getName()).log(Level.SEVERE, null, ex);
		}

		// Threads are started without keeping references; each pump receives the queue it drains.
		new Thread(new ParameterPump()).start();
		new Thread(new EventPump(this.eventQueue)).start();
		new Thread(new CommandPump(this.commandQueue)).start();
		new Thread(this.requestPump).start();
		// Logged only after all four pumps are started.
		this.LogHostState("start up");
	}

	public Date getLastConnectedDateTime(int deviceId) {
		return new Date();
	}

	public void headerReceived(IDevice device) {
	}

	public void deviceConnected(IDevice device) {
		this.commandQueue.add(new DeviceConnected(device));
	}

	public void updateParameterSnapShot(IDevice device) {
		this.commandQueue.add(new UpdateDeviceParametersSnapShot(device));
	}

	public void updateEventLog(IDevice device) {
		this.commandQueue.add(new UpdateDeviceEventLog(device));
	}

	public void updateActiveAlert(IDevice device) {
		this.commandQueue.add(new UpdateDeviceActiveAlertsSnapShot(device));
	}

	public void initialSubscribeCompleted(IDevice device) {
		this.commandQueue.add(new SubscribeComplete(device));
	}

	public void subscribeRIAMessage(IDevice device) {
		this.requestPump.subscribe(device.getDeviceID());
	}

	/**
	 * Unsubscribes first, then queues the disconnect, then adds a Disconnect alert to the device
	 * before queuing the alert snapshot, so the snapshot command comes after the alert was added.
	 */
	public void deviceDisconnected(IDevice device) {
		// unsubscribe in subscribetable
		this.requestPump.unSubscribe(device.getDeviceID());

		this.commandQueue.add(new DeviceDisconnected(device));

		device.addActiveAlert(new DeviceEvent(DeviceEvent.Disconnect, // lost socket to device
				true));

		this.commandQueue.add(new UpdateDeviceActiveAlertsSnapShot(device));
	}

	public void abortConnecting(IDevice device) {
		this.commandQueue.add(new DeviceDisconnected(device));
	}

	public void receivedSupportedServicesFromDevice(int deviceId, List<Integer> supportedServiceList) {
	}

	/**
	 * Events are offered one at a time; if room runs out, earlier events stay queued and later
	 * ones are never tried, e.g. 5 events with room for 3 queue 3 and then throw.
	 */
	public void receivedEventsFromDevice(IDevice device, List<DeviceEvent> events) throws Exception {

		for (DeviceEvent e : events) {
			if (!this.eventQueue.offer(new EventCarrier(device, e))) {
				throw new Exception("event queue full");
			}
		}
	}

	@Override
	public void receivedParametersFromDevice(IDevice device, List<ParameterFromDevice> parameters) throws Exception {
	}

	@Override
	public void setRequestProcessingProgress(int requestId) {
		this.commandQueue.add(new SetRequestProcessingProgress(requestId));
	}

	@Override
	public void rollbackRequestProcessing(int requestId) {
		this.commandQueue.add(new RollbackRequestProcessing(requestId));
	}

	@Override
	public void setResult(int requestId, short resultId) {
		this.commandQueue.add(new SetResult(requestId, resultId));
	}

	@Override
	public void setResult(int requestId, Identifiers.HostError errorCode) {
		// Converts the error enum to its numeric value and queues through the other overload.
		this.setResult(requestId, errorCode.getValue());
	}

	@Override
	public void logProtocalFault(int deviceId, Integer requestId, Short respondResultId, byte[] respondContent, String error) throws Exception {
	}

	@Override
	public void shuttingDown() {
		// The IN list comes from the RequestPump, covering devices it tracks as connected.
		String update1 = "update devices set ipaddress = null, hostname = null WHERE id IN" + this.requestPump.getIncludeConnectedDevicesSQL();
		// Device id -888 marks a shutdown; the count is the negated number of connected devices,
		// so 12 devices give -12.
		String update2 = "insert into deviceconnectionlog (device_id, connection_count, hostname) values (-888, " + (0 - ConnectedDevices.getDeviceList().size()) + ",\""
				+ this.localhostName + "\")";

		try (Connection conn = ADataBaseConnection.getOneTimeConnection();
				Statement stmt = conn.createStatement();) {
			stmt.execute(update1);
		} catch (SQLException ex) {
			Logger.getLogger(DataTransmitQueue.class.getName()).log(Level.SEVERE, null, ex);
		} catch (Exception ex) {
			Logger.getLogger(DataTransmitQueue.class.getName()).log(Level.SEVERE, null, ex);
		}

		// Each step runs on its own connection and logs its own failure, so a failed update does
		// not stop the state log or marker.
		this.LogHostState("shut down");

		try (Connection conn = ADataBaseConnection.getOneTimeConnection();
				Statement stmt = conn.createStatement();) {
			stmt.execute(update2);
		} catch (SQLException ex) {
			Logger.getLogger(DataTransmitQueue.class.getName()).log(Level.SEVERE, null, ex);
		} catch (Exception ex) {
			Logger.getLogger(DataTransmitQueue.class.getName()).log(Level.SEVERE, null, ex);
		}
		
		// Unsubscribing comes last, after the database rows and log entries are written.
		this.requestPump.unSubscribeAll();

	}

	void LogHostState(String state) {
		this.LogHostState(state, null);
	}

	/**
	 * Calls the log_host_state procedure with host name, state and detail (null from the
	 * one-argument form); failures are only logged.
	 */
	void LogHostState(String state, String detail) {
		try (Connection connection = ADataBaseConnection.getOneTimeConnection();
				CallableStatement sp1 = connection.prepareCall("call log_host_state(?, ?, ?);")) {
			sp1.setString(1, this.localhostName);
			sp1.setString(2, state);
			sp1.setString(3, detail);

			sp1.execute();

		} catch (Exception ex) {
			Logger.getLogger(DataTransmitQueue.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
}
