/*
 * Entry point for the device-to-host test. It loads settings and the message log the same way
 * DevicePlayer does, then starts one TestDeviceToHost for "ChicagoOne" with a copy of the messages
 * and the loaded connection. It also provides isDeviceConected, which both test classes poll every
 * 3 seconds to wait for the device to disconnect or connect.
 */
package player;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import kohler.oncue.midtierservice.ADataBaseConnection;

public class TestHost
{

    static final int msgCount = 2866;
    static List<Message> msgs = new ArrayList<Message>(msgCount);
    static Properties playersProperties = new Properties();
    public static Connection con;

    public static void main(String[] args)
            throws SQLException, IOException
    {
        // Must run before main reads host and port, since it fills playersProperties, msgs and
        // con.
        loadMsgs();
        System.out.println("Start OnCur3 host at " + playersProperties.getProperty("host") + ", connect controller ChicagoOne to " + playersProperties.getProperty("host"));
        System.out.println("disconnect controller ChicagoOne");
        List<Message> copy = new ArrayList<Message>(msgCount);
        copy.addAll(msgs);
        // This passes TestHost's con, which the TestDeviceToHost constructor stores in its own
        // static field.
        new Thread(new TestDeviceToHost(
                playersProperties.getProperty("host"),
                Integer.parseInt(playersProperties.getProperty("port")),
                "ChicagoOne",
                copy, con)
                ).start();
    }
    
    static void loadMsgs()
    {
        // load msgs
        try {
            InputStream input = null;
            try {
                input = new FileInputStream("deviceplayerconfig.txt");
                playersProperties.load(input);
            } catch (IOException ex) {
                throw new Exception("Cannot open and load database server properties file.");
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ex) {
                    java.util.logging.Logger.getLogger(TestHost.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            // If this lookup or the query fails, the error is logged and main still runs with
            // whatever was loaded.
            con = ADataBaseConnection.getMyConnection(DevicePlayer.class);
            try (Statement statement = con.createStatement(); ResultSet rs = statement.executeQuery("select * from " + playersProperties.getProperty("msglog"))) {
                while (rs.next()) {
                    msgs.add(new Message(rs.getLong(1), rs.getBytes(2)));
                }
            }
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(TestHost.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Uses the pooled connection; this is polled every 3 seconds by the tests.
     */
    public static Boolean isDeviceConected(String serialNumber)
            throws Exception
    {
        // Each call gets a connection keyed by DevicePlayer.class instead of using the static con.
        Connection con = ADataBaseConnection.getMyConnection(DevicePlayer.class);

        // a device counts as connected while it has an ip address recorded
        try (PreparedStatement connectionTest = con.prepareStatement("select ipaddress from devices where serialnumber = ?")) {
            connectionTest.setString(1, serialNumber);
            ResultSet rs = connectionTest.executeQuery();
            // An unknown serial number returns false, so a loop that waits for a connection keeps
            // polling until the device row exists with an address.
            if (rs.next())
                return rs.getString(1) != null;
            return false;
        }
    }

}
