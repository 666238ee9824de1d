/*
 * Registers a connecting device through the stored function device_connected and stores the device
 * id it returns on the device. It then advances the device to DeviceIdObtained. The product id
 * comes from the device's product parameter, and a missing serial number is replaced by a
 * generated placeholder built from this host's name.
 */
package kohler.oncue.midtierservice.command;

import java.net.InetAddress;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.logging.Level;
import java.util.logging.Logger;

import kohler.oncue.IDevice;
import kohler.oncue.Identifiers;
import kohler.oncue.midtierservice.ADataBaseConnection;

public class DeviceConnected implements QueuedCommand {
    final IDevice device;
    /**
     * Shared by every instance in this JVM and incremented on each call, even when the device
     * supplies its own serial number.
     */
    static Integer badId = 1;

    public DeviceConnected(IDevice device) {
        this.device = device;
    }

    @SuppressWarnings("ConvertToTryWithResources")
    @Override
    public void call(Connection conn) throws Exception {
        int deviceId = 0;
        int productID;
        try {
            // Any failure here, such as absent parameter data or text that is not an integer,
            // leaves productID at 0.
            productID = Integer.parseInt(ADataBaseConnection.toStringForHumanEyes(Identifiers.ParameterIdForProduct, device.getParameterData(Identifiers.ParameterIdForProduct)));
        }
        catch (Exception ex) {
            productID = 0;
        }
        // The post-increment uses the current counter value, so on host "node1" with badId 3 this
        // yields "BAD_node1_3" and leaves badId at 4.
        byte[] serialNumber = ("BAD_" + InetAddress.getLocalHost().getHostName() + "_" + (badId++).toString()).getBytes();
        if (device.getGenSetSerialNumber() != null) {
            serialNumber = device.getGenSetSerialNumber();
        }
        try (CallableStatement deviceConnected = conn.prepareCall("{? = call device_connected(?, ?, ?)}")) {
            deviceConnected.registerOutParameter(1, Types.INTEGER);
            deviceConnected.setBytes(2, serialNumber);
            deviceConnected.setBytes(3, InetAddress.getLocalHost().getHostName().getBytes());
            deviceConnected.setInt(4, productID);
            deviceConnected.execute();
            deviceId = deviceConnected.getInt(1);
        }
        catch (SQLException ex) {
            Logger.getLogger(DeviceConnected.class.getName()).log(Level.SEVERE, null, ex);
        }
        device.setDeviceID(deviceId);
        device.setDeviceConnectionState(Identifiers.DeviceConnectionState.DeviceIdObtained);
    }
}
