/*
 * Starts several simulated devices that replay a recorded message log. Settings are read from
 * deviceplayerconfig.txt in the working directory, and the message rows come from the table that
 * the "msglog" property names. main calls loadMsgs first, which fills the shared properties,
 * message list and connection. It then starts "count" Player threads, each with its own copy of
 * the list. Load failures are only logged, so if the file is unreadable, main then fails at
 * Integer.parseInt on the missing "count" value with a NumberFormatException.
 */
package player;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import kohler.oncue.midtierservice.ADataBaseConnection;

public class DevicePlayer
{

    /**
     * Only sets the list's initial capacity; the list still grows if the table holds more rows.
     */
    static final int msgCount = 2866;
    /**
     * Filled once by loadMsgs; each player gets a copy of the list, but the Message objects in it
     * are shared between copies.
     */
    static List<Message> msgs = new ArrayList<Message>(msgCount);
    static Properties playersProperties = new Properties();
    public static Connection con;

    public static void main(String[] args)
            throws SQLException, IOException
    {
        loadMsgs();
        int count = Integer.parseInt(playersProperties.getProperty("count"));
        // Numbering starts at 1, so with serialNumber "DEV" and count 3 the players get "DEV1",
        // "DEV2" and "DEV3".
        for (int i = 1; i <= count; ++i) {
            List<Message> copy = new ArrayList<Message>(msgCount);
            copy.addAll(msgs);

            new Thread(new Player(playersProperties.getProperty("host"),
                    Integer.parseInt(playersProperties.getProperty("port")),
                    playersProperties.getProperty("serialNumber") + i,
                    copy)
                    ).start();
        }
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
                // The IOException is replaced by a plain Exception that the outer catch logs; that
                // also skips the database load, leaving msgs empty.
                throw new Exception("Cannot open and load database server properties file.");
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ex) {
                    java.util.logging.Logger.getLogger(DevicePlayer.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            // The connection is looked up by DevicePlayer.class, the same key TestHost and
            // TestDeviceToHost use.
            con = ADataBaseConnection.getMyConnection(DevicePlayer.class);
            // The table name comes straight from the property. Column 1 is read as the message's
            // long offset and column 2 as its raw bytes, in the order the query returns rows,
            // because no ORDER BY is given.
            try (Statement statement = con.createStatement(); ResultSet rs = statement.executeQuery("select * from " + playersProperties.getProperty("msglog"))) {
                while (rs.next()) {
                    msgs.add(new Message(rs.getLong(1), rs.getBytes(2)));
                }
            }
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(DevicePlayer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Reads the same file into a new Properties object and leaves the static playersProperties
     * alone; on a read error it returns an empty object instead of throwing.
     */
    public static Properties getPlayerProperties()
    {
        Properties playersProperties = new Properties();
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
                    java.util.logging.Logger.getLogger(DevicePlayer.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(DevicePlayer.class.getName()).log(Level.SEVERE, null, ex);
        }
        return playersProperties;
    }

    
}
