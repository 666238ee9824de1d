/*
 * Runs as a polling thread that, once a second, reads pending rows for the subscribed device ids
 * from host_view_request, marks each row as being processed, turns its columns into a
 * ServiceRequest and hands it to every registered listener. subscribe, unSubscribe and
 * unSubscribeAll change the shared device list from other threads and reset the cached IN-list
 * text. run notices the reset on its next pass and prepares the query again from
 * getIncludeConnectedDevicesSQL. The get*Param methods split conversion by service code, and a
 * SendRequestException from them is recorded on the DataTransmitQueue instead of reaching the
 * listeners.
 */
package kohler.oncue.midtierservice.pump;

import exception.SendRequestException;

import java.io.UnsupportedEncodingException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import kohler.oncue.Identifiers;
import kohler.oncue.midtierservice.ADataBaseConnection;
import kohler.oncue.midtierservice.DataTransmitQueue;
import kohler.oncue.midtierservice.IRequestListener;
import kohler.oncue.midtierservice.ServiceRequest;
import kohler.oncue.midtierservice.datatype.THex;

/**
 * Polls the host_view_request view for requests of the subscribed devices and
 * passes them on to the request listeners.
 */
public class RequestPump implements Runnable {
    
    /**
     * Receives the error reason for a request whose parameters cannot be converted.
     */
    DataTransmitQueue dataQueue;
    List<IRequestListener> requestListeners;
    /**
     * Reads and changes also lock on this list, so the cached SQL is reset in the same step as
     * each change. Duplicate ids are kept, and a remove drops only the first match.
     */
    final List<Integer> connectedDevices = Collections.synchronizedList(new ArrayList<>());
    /**
     * Cached IN-list text, where null means the device list changed since the text was last built.
     * It is volatile so the polling thread sees a reset without taking the lock.
     */
    volatile String includeConnectedDevicesSQL = null;
    /**
     * Prepared in run and used by getBytesParam for service 4, so it stays null until run has
     * prepared it.
     */
    CallableStatement getFirmware;
    
    public RequestPump(List<IRequestListener> requestListeners, DataTransmitQueue dataQueue) {
        this.requestListeners = requestListeners;
        this.dataQueue = dataQueue;
    }
    
    public void subscribe(int deviceId) {
        synchronized (connectedDevices) {
            connectedDevices.add(deviceId);
            includeConnectedDevicesSQL = null;
        }
    }
    
    public void unSubscribe(int deviceId) {
        synchronized (connectedDevices) {
            // The cast selects remove(Object), which removes the id value rather than the element
            // at that index.
            connectedDevices.remove((Integer)deviceId);
            includeConnectedDevicesSQL = null;
        }
    }
    
    public void unSubscribeAll() {
        synchronized (connectedDevices) {
            connectedDevices.clear();
            includeConnectedDevicesSQL = null;
        }
    }
    
    public String getIncludeConnectedDevicesSQL() {
        synchronized(connectedDevices) {
            if(null != includeConnectedDevicesSQL) {
                return includeConnectedDevicesSQL;
            }
            else if(connectedDevices.size()>0) {
                includeConnectedDevicesSQL = " (";
                // The loop stops one short so the last id can close the parenthesis; devices [5,
                // 7] give " (5,-1,7)" and [5] gives " (-1,5)".
                for(int i=0;i<connectedDevices.size()-1; i++) {
                    includeConnectedDevicesSQL  += (connectedDevices.get(i) + ",");
                }
                // placeholder id placed ahead of the last device
                includeConnectedDevicesSQL  += "-1,";
                includeConnectedDevicesSQL += (connectedDevices.get(connectedDevices.size()-1) + ")");
            }
            else {
                // Keeps the IN clause syntactically complete when nothing is subscribed.
                includeConnectedDevicesSQL = " (0)";
            }
            return includeConnectedDevicesSQL;
        }
    }
    
    void onRequestReceived(ServiceRequest serviceRequest) {
        // Listeners run synchronously on the polling thread in list order, so a slow listener
        // delays the poll and a throwing one ends processing of the current result set.
        for(IRequestListener requestListener : requestListeners) {
            requestListener.requestReceived(serviceRequest);
        }
    }
    
    private byte[] getParameterValueBytes(int parameterId, String strValue) throws Exception {
        return ADataBaseConnection.toBytesFromStringForHumanEyes(parameterId, strValue);
    }
    
    /**
     * Service 2 turns strValue into the value bytes for parameter intKey, service 4 reads the
     * firmware BLOB for id intKey through get_firmware, and service 6 parses strValue with THex.
     * Any other service yields null. Only the two listed parsing failures of service 2 become
     * SendRequestException; SQL errors from service 4 propagate.
     */
    private byte[] getBytesParam(int service, int intKey, String strValue) throws Exception {
        byte[] rv = null;
        switch(service) {
            case 2:
                try {
                    rv = getParameterValueBytes(intKey, strValue);
                }
                catch(NumberFormatException ex) {
                    // Both parsing failures report the same host error reason.
                    throw new SendRequestException(Identifiers.HostError.SetParameterNumericalValueNAN);
                }
                catch(UnsupportedEncodingException ex) {
                    throw new SendRequestException(Identifiers.HostError.SetParameterNumericalValueNAN);
                }
                break;
            case 4:
                // The out parameter must be registered before execute so that getBytes(1) can read
                // the function's return value.
                getFirmware.registerOutParameter(1, java.sql.Types.BLOB);
                getFirmware.setInt(2, intKey);
                getFirmware.execute();
                rv = getFirmware.getBytes(1);
                break;
            case 6:
                rv = new THex().toBytes(strValue, 1);
                break;
        }
        return rv;
    } 
    
    /**
     * Services 2, 3 and 5 carry intKey as a short. The cast keeps only the low 16 bits, so 70000
     * becomes 4464.
     */
    Short getShortParam(int service, int intKey, String strValue) {
        Short rv = null;
        switch(service) {
            case 2:
                rv=(short) intKey;
                break;
            case 3:
                rv=(short) intKey;
                break;
            case 5:
                rv=(short) intKey;
                break;
        }
        return rv;
    } 
    
    /**
     * Subscribes (services 1 and 8) carry intKey as their option.
     */
    Integer getIntegerParam(int service, int intKey, String strValue) {
        Integer rv = null;
        switch(service) {
            case 1:
            case 8:
                rv = intKey;
                break;
        }
        return rv;
    } 
    
    // add other parameter types as needed
    Long getLongParam(int service, int intKey, String strValue) {
        // No service fills a long parameter, so lParam is always null.
        return null;
    } 
    
    @Override
    public void run() {
        PreparedStatement getRequest, markRequest;
        Connection conn;
        try {
            conn = ADataBaseConnection.getMyConnection(this);
            // The IN list is concatenated rather than bound because its length changes with the
            // subscriptions.
            getRequest = conn.prepareStatement("SELECT * FROM host_view_request WHERE device_id IN " + getIncludeConnectedDevicesSQL());
            markRequest = conn.prepareStatement("call mark_request_as_being_processed(?)");
            getFirmware = conn.prepareCall("{? = call get_firmware(?)}");
        }
        catch(Exception ex) {
            // Without a connection or prepared statements the thread logs the error and ends, with
            // no retry.
            Logger.getLogger(RequestPump.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        //poll the host_view_request view for requests of the connected devices.
        for(;;) {
            try {
                // This is the poll interval. An interrupt during this sleep reaches the
                // InterruptedException handler and ends the thread.
                Thread.sleep(1000);
                // A subscription change cleared the cache, so the statement is rebuilt with the
                // new IN list before it is queried.
                if(null==includeConnectedDevicesSQL) {
                    try {
                        if(getRequest !=null && !getRequest.isClosed()) {
                            getRequest.close();
                        }
                    }
                    catch(SQLException nulls) { }
                    getRequest = conn.prepareStatement("SELECT * FROM host_view_request WHERE device_id IN " + getIncludeConnectedDevicesSQL());
                }
                ResultSet rs = getRequest.executeQuery();
                try {
                    while(rs.next()) {
                        // Lets other threads run between the rows of a large batch.
                        Thread.yield();
                        int requestId = rs.getInt(1);
                        // The row is marked before conversion and dispatch, so it stays marked
                        // even when either of them throws.
                        markRequest.setInt(1, requestId);
                        markRequest.execute();
                        //read all of the parameters (not all will be used for any particular Service)
                        int device = rs.getInt(2);
                        int service = rs.getInt(3);
                        int intKey = rs.getInt(4);
                        String strValue = rs.getString(5);
                        Short sParam = null;
                        Integer iParam = null;
                        Long lParam = null;
                        byte[] bParam = null;
                        try {
                            sParam = getShortParam(service, intKey, strValue);
                            iParam = getIntegerParam(service, intKey, strValue);
                            lParam = getLongParam(service, intKey, strValue);
                            bParam = getBytesParam(service, intKey, strValue);
                            onRequestReceived(new ServiceRequest(requestId, device, service, sParam, iParam, lParam, bParam));
                        }
                        catch(SendRequestException ex) {
                            // The reason goes back through the queue under the request id and the
                            // loop moves on to the next row.
                            dataQueue.setResult(requestId, ex.getReason());
                        }
                    }
                }
                finally {
                    if (rs != null){
                        // Closing in finally frees the cursor even when a row throws.
                        rs.close();
                    }
                }
            }
            catch (InterruptedException ex) {
                // interrupted to shut down
                return;
            }
            catch (Exception ex) {
                // Any other failure, such as an SQL error or a listener exception, abandons the
                // rest of this result set. The statements are then prepared again on the same
                // connection so the next pass starts fresh.
                Logger.getLogger(DataTransmitQueue.class.getName()).log(Level.WARNING, null, ex);
                try {
                    if(getRequest !=null && !getRequest.isClosed()) {
                        getRequest.close();
                    }
                    if(markRequest != null && !markRequest.isClosed()) {
                        markRequest.close();
                    }
                    // Rebuilding from getIncludeConnectedDevicesSQL also picks up any subscription
                    // change made in the meantime.
                    getRequest = conn.prepareStatement("SELECT * FROM host_view_request WHERE device_id IN " + getIncludeConnectedDevicesSQL());
                    markRequest = conn.prepareStatement("call mark_request_as_being_processed(?)");
                }
                catch(Exception ex2) {
                    // If preparing again fails, the next pass fails on the closed statement, comes
                    // back to this handler and tries again.
                    Logger.getLogger(RequestPump.class.getName()).log(Level.SEVERE, null, ex2);
                }
            }
        }
    }
}
