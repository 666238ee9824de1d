package recorder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import kohler.oncue.midtierservice.ADataBaseConnection;

/**
 * Logs msgs received from the device recorder to a database.
 */
public class MsgLogger
{

  /**
   * The precomputed sql prepared statement for the insert.
   */
  static PreparedStatement logMsg;
  /**
   * The time this logger was initialized, in milliseconds.
   */
  static final long connectTime;
  /**
   * The offset of the last message logged.
   */
  static long lastOffSet = -1;

  /**
   * Runs once, on first use of the class. A failure here is only logged, so later inserts have no
   * statement to run.
   */
  static
  {
    Properties databaseServerProperties = new Properties();
    InputStream input = null;
    try
    {
      input = new FileInputStream("devicerecorderconfig.txt");
      databaseServerProperties.load(input);
      String msglog = databaseServerProperties.getProperty("msglog");
      Connection con = ADataBaseConnection.getMyConnection(MsgLogger.class);
      logMsg = con.prepareStatement("insert into " + msglog + " values (?, ?)");
      // The table is dropped and recreated on every start, so rows from a previous run are lost.
      con.prepareCall("drop table if exists " + msglog).execute();
      con.prepareCall("CREATE TABLE " + msglog + " (\n"
              + "  `offset` int(11) NOT NULL,\n"
              + "  `bytes` blob,\n"
              + "  PRIMARY KEY (`offset`)\n"
              + ") ENGINE=InnoDB DEFAULT CHARSET=utf8").execute();
    } catch (Exception ex)
    {
      Logger.getLogger(RecordHandler.class.getName()).log(Level.SEVERE, null, ex);
    } finally
    {
      try
      {
        if (input != null)
        {
          input.close();
        }
      } catch (IOException ex)
      {
        Logger.getLogger(RecordHandler.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
    connectTime = new Date().getTime();
  }

  /**
   * Logs the message to the database.
   *
   * @param array the raw message bytes
   */
  public static void log(byte[] array)
  {
    // Milliseconds since class initialization. This is the primary key, so a second message in the
    // same millisecond is stored one millisecond later.
    long offSet = Math.max(new Date().getTime() - connectTime, lastOffSet + 1);
    lastOffSet = offSet;
    System.out.println(offSet + " " + array.length + " " + array);
    try
    {
      logMsg.setLong(1, offSet);
      logMsg.setBytes(2, array);
      logMsg.execute();
    } catch (SQLException ex)
    {
      Logger.getLogger(RecordHandler.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

}
