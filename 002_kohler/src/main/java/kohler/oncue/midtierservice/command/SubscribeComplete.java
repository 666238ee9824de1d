/*
 * Stores a device's id, remote address and password hash through set_device_properties, with the
 * hash as a hex text literal. It then marks the device ConnectedNormally. The state change happens
 * only after the procedure succeeds.
 */
package kohler.oncue.midtierservice.command;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import kohler.oncue.IDevice;
import kohler.oncue.Identifiers;

public class SubscribeComplete implements QueuedCommand {
    final IDevice device;

    public SubscribeComplete(IDevice device) {
        this.device = device;
    }

    @SuppressWarnings("ConvertToTryWithResources")
    @Override
    public void call(Connection conn) throws Exception {
        int deviceId = device.getDeviceID();
        String deviceAddress = device.getRemoteAddress();
        byte[] password = device.getPasswordHash();

        // Builds "0x" plus two upper-case hex digits per byte, e.g. bytes {0x0A, 0xFF} give
        // "0x0AFF"; an empty hash gives just "0x".
        StringBuffer hexString = new StringBuffer();
        hexString.append("0x");
        for (int i = 0; i < password.length; i++) {
            // Masking with 0xFF treats the byte as unsigned, so a byte of -1 becomes "FF" rather
            // than "FFFFFFFF".
            String hex = Integer.toHexString(0xFF & password[i]).toUpperCase();
            // toHexString drops leading zeros, so values below 16 need the padding zero to keep
            // two digits per byte.
            if (hex.length() == 1) {
                hexString.append("0");
            }
            hexString.append(hex);
        }
        try (CallableStatement setDeviceProperties = conn.prepareCall("{call set_device_properties(?, ?, ?)}")) {
            setDeviceProperties.setInt(1, deviceId);
            setDeviceProperties.setString(2, deviceAddress);
            setDeviceProperties.setString(3, hexString.toString());
            setDeviceProperties.execute();
        }
        catch (SQLException ex) {
            Logger.getLogger(SubscribeComplete.class.getName()).log(Level.SEVERE, null, ex);
            // CommandPump tries once more on a fresh connection; the device is not connected
            // normally until the properties are stored.
            throw ex;
        }
        device.setDeviceConnectionState(Identifiers.DeviceConnectionState.ConnectedNormally);
    }
}
