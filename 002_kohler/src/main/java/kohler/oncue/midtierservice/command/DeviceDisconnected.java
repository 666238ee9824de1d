/*
 * Records a device disconnect by calling the stored procedure device_disconnected. It passes the
 * device id, the device's remote address and this machine's host name.
 */
package kohler.oncue.midtierservice.command;

import java.net.InetAddress;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import kohler.oncue.IDevice;

public class DeviceDisconnected implements QueuedCommand {
    final IDevice device;

    public DeviceDisconnected(IDevice device) {
        this.device = device;
    }

    @SuppressWarnings("ConvertToTryWithResources")
    @Override
    public void call(Connection conn) throws Exception {
        // A SQLException is logged and swallowed, so the command completes normally and a failed
        // disconnect is not retried by the caller on that basis.
        try (CallableStatement deviceDisconnected = conn.prepareCall("{call device_disconnected(?, ?, ?)}")) {
            deviceDisconnected.setInt(1, device.getDeviceID());
            deviceDisconnected.setString(2, device.getRemoteAddress());
            deviceDisconnected.setString(3, InetAddress.getLocalHost().getHostName());
            deviceDisconnected.execute();
        }
        catch (SQLException ex) {
            Logger.getLogger(DeviceConnected.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
