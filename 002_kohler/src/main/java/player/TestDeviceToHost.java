/*
 * Integration test that plays the recorded message log as device "ChicagoOne" against a running
 * host and then checks database state through stored procedures. main loads the settings, the
 * messages and a connection, then starts one instance on a thread. run waits until the host
 * reports the device as disconnected and resets that device's database rows. Next it connects
 * through MyChannelPipelineFactory and blocks on the inherited queue q, then replays the messages
 * with their recorded timing. Finally it calls testdeviceconnect and test and prints a pass or
 * fail line for each check. The static con field is shared by every instance and by every method
 * that queries.
 */
package player;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import kohler.oncue.midtierservice.ADataBaseConnection;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.buffer.HeapChannelBufferFactory;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

public class TestDeviceToHost
        extends Player
{

    static final int msgCount = 2866;
    static List<Message> msgs = new ArrayList<Message>(msgCount);
    static Properties playersProperties = new Properties();
    /**
     * Static, so the constructor's assignment replaces it for all instances;
     * getMessageRecordStatus, run and listTable all read it.
     */
    static Connection con;

    public static void main(String[] args)
            throws SQLException, IOException
    {
        // This must run first, because it fills the properties, msgs and con used on the lines
        // below.
        loadMsgs();
        System.out.println("Start OnCur3 host at " + playersProperties.getProperty("host") + ", connect controller ChicagoOne to " + playersProperties.getProperty("host"));
        System.out.println("disconnect controller ChicagoOne");
        // Gives the player its own list, so changes to it leave the static msgs untouched.
        List<Message> copy = new ArrayList<Message>(msgCount);
        copy.addAll(msgs);

        // start simulator from data base.
        new Thread(new TestDeviceToHost(
                playersProperties.getProperty("host"),
                Integer.parseInt(playersProperties.getProperty("port")),
                "ChicagoOne",
                copy, con)
                ).start();
    }

    public TestDeviceToHost(String host, int port, String serialNumber, List<Message> msgs, Connection con)
    {
        super(host, port, serialNumber, msgs);
        // This writes the static field, which main passes in after loadMsgs has set it to that
        // same connection.
        this.con = con;
    }

    // load msgs
    static void loadMsgs()
    {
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
            // A load failure here or above is logged by the outer catch, so main still starts the
            // test with an empty message list.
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
     * Reads recordstatus_id for one messages row. If the id has no row, rs.next() returns false
     * and getInt throws SQLException; the result set is closed together with its statement.
     */
    int getMessageRecordStatus(int id)
            throws SQLException
    {
        try (PreparedStatement getMessageRecordStatus = con.prepareStatement("select recordstatus_id from messages where id = ?")) {
            getMessageRecordStatus.setInt(1, id);
            ResultSet rs = getMessageRecordStatus.executeQuery();
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Takes the order setup, connect, wait, send, check, close, final check. Closing comes before
     * the test procedure runs, and that procedure reports the disconnect result.
     */
    public void run()
    {
        // Stays 0 if setup throws before it is read, and then the timeout check reports failed.
        int statusBefore = 0;
        Date startTime = new Date();
        System.out.println("Test Device To Host started: " + startTime);
        try {
            // Polls every 3000 ms while the device still has an ip address recorded, so the run
            // begins from a disconnected device.
            if (TestHost.isDeviceConected(serialNumber)) {
                System.out.print("waiting for device " + serialNumber + " to disconnect from host");
                while (TestHost.isDeviceConected(serialNumber)) {
                    Thread.sleep(3000);
                    System.out.print(".");
                }
                System.out.println();
            }

            // test parameter follow
            // setup to test
            // reset test in data base
            con.prepareCall("call testrequestprepare(1)").execute();

            // clear device record
            PreparedStatement clearDevice = con.prepareStatement("update devices set product_id = 0, `password` = 'nopass', hostname = 'nohost' where serialnumber = ?");
            // Resets the device row, then deletes its parameters, parameter log and events through
            // sub-selects on serialnumber; an unknown serial number matches no rows, and nothing
            // is deleted.
            clearDevice.setString(1, serialNumber);
            clearDevice.execute();
            clearDevice.close();
            PreparedStatement clearParameters = con.prepareStatement("delete from parameters where device_id in (select id from devices where serialnumber = ?)");
            clearParameters.setString(1, serialNumber);
            clearParameters.execute();
            clearParameters.close();
            PreparedStatement clearParametersLog = con.prepareStatement("delete from `parameterslog` where device_id in (select id from devices where serialnumber = ?)");
            clearParametersLog.setString(1, serialNumber);
            clearParametersLog.execute();
            clearParametersLog.close();
            PreparedStatement clearEvents = con.prepareStatement("delete from `events` where device_id in (select id from devices where serialnumber = ?)");
            clearEvents.setString(1, serialNumber);
            clearEvents.execute();
            clearEvents.close();

            // all test setup ready to test message timeout function.
            statusBefore = getMessageRecordStatus(1);
        } catch (SQLException ex) {
            java.util.logging.Logger.getLogger(TestDeviceToHost.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InterruptedException ex) {
            java.util.logging.Logger.getLogger(TestDeviceToHost.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception e) {
            // Any other exception, such as one from isDeviceConected, is printed, and the run
            // still goes on to connect.
            e.printStackTrace();
        }

        // Start simulator

        ClientBootstrap bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        // Buffers for the client channel are little-endian.
        bootstrap.setOption("bufferFactory", new HeapChannelBufferFactory(ByteOrder.LITTLE_ENDIAN));
        // Handlers get this instance, so SubscribeHandler's call to connected() reaches this
        // player.
        ChannelPipelineFactory pipeline = new MyChannelPipelineFactory(this);
        bootstrap.setPipelineFactory(pipeline);

        // Start the connection attempt.
        ChannelFuture future = bootstrap.connect(new InetSocketAddress(host, port));
        // Blocks until the connect attempt finishes, whether it succeeds or fails.
        Channel channel = future.awaitUninterruptibly().getChannel();
        // On failure the cause is printed and the thread pools are released, and run returns
        // before any database check.
        if (!future.isSuccess()) {
            future.getCause().printStackTrace();
            bootstrap.releaseExternalResources();
            return;
        }
        // Milliseconds since the epoch, stored in the inherited field.
        connectTime = new java.util.Date().getTime();

        try {
            // Sending waits until something is put on the inherited queue; an interrupt is logged
            // and sending starts anyway.
            q.take();
        } catch (InterruptedException ex) {
            java.util.logging.Logger.getLogger(TestDeviceToHost.class.getName()).log(Level.SEVERE, null, ex);
        }

        // send data to host

        ChannelFuture lastWriteFuture = null;
        // Holds the previous message's offset, so each sleep is the gap between neighbouring
        // offsets.
        long start = 0;
        // This player's own messages (TestHost hands in its copy). Offsets are treated as cumulative milliseconds, so offsets 0, 500 and 1200 make sleeps
        // of 0, 500 and 700 ms; an offset smaller than the previous one gives a negative sleep,
        // which throws IllegalArgumentException and is not caught here.
        for (Message msg : super.msgs) {
            try {
                Thread.sleep(msg.getOffset() - start);
                start = msg.getOffset();
            } catch (InterruptedException ex) {
                Logger.getLogger(Player.class.getName()).log(Level.SEVERE, null, ex);
            }
            // The buffer is sized exactly to the message, so writeBytes fills it completely.
            ChannelBuffer buffer = ChannelBuffers.buffer(ByteOrder.LITTLE_ENDIAN, msg.getContent().length);
            buffer.writeBytes(msg.getContent());
            // Writes are asynchronous; only the last future is kept, and the code waits on it
            // before checking results.
            lastWriteFuture = channel.write(buffer);
        }

        // Wait until all messages are flushed before closing the channel.
        if (lastWriteFuture != null) {
            lastWriteFuture.awaitUninterruptibly();
        }

        // check all test
        // test connet / disconnect
        try {
            // Output parameter 2 holds the verdict; any value other than "passed" is printed to
            // stderr exactly as returned.
            CallableStatement testDeviceConnect = con.prepareCall("call testdeviceconnect(?, ?)");
            testDeviceConnect.setString(1, serialNumber);
            testDeviceConnect.registerOutParameter(2, java.sql.Types.VARCHAR);
            testDeviceConnect.execute();
            if (testDeviceConnect.getString(2).equals("passed"))
                System.out.println("test device connect: " + "passed");
            else
                System.err.println("test device connect: " + testDeviceConnect.getString(2));

            // test messsage timeout
            // test status have been changed
            int statusAfter = getMessageRecordStatus(1);
            // Passes only if message 1 moved from status 1 before the run to status 3 after it.
            if (1 == statusBefore && 3 == statusAfter) {
                System.out.println("test message timeout: " + "passed");
            } else
                System.err.println("test message timeout: " + "failed");
        } catch (SQLException ex) {
            java.util.logging.Logger.getLogger(TestDeviceToHost.class.getName()).log(Level.SEVERE, null, ex);
        }

        // The close is awaited and the pools released before the test procedure runs.
        channel.close().awaitUninterruptibly();
        bootstrap.releaseExternalResources();

        //test and verify result
        try {
            //test: set parameter, revice password and system event
            CallableStatement test = con.prepareCall("call test(?, ?, ?, ?)");
            // The procedure returns three verdicts: parameter 2 for parameters, 3 for events and 4
            // for disconnect.
            test.setString(1, serialNumber);
            test.registerOutParameter(2, java.sql.Types.VARCHAR);
            test.registerOutParameter(3, java.sql.Types.VARCHAR);
            test.registerOutParameter(4, java.sql.Types.VARCHAR);
            test.execute();

            if (test.getString(2).equals("passed"))
                System.out.println("test parameter: " + "passed");
            else
                System.err.println("test parameter: " + "failed");

            if (test.getString(3).equals("passed"))
                System.out.println("test event: " + "passed");
            else
                System.err.println("test event: " + "failed");

            if (test.getString(4).equals("passed"))
                System.out.println("test device disconnet: " + "passed");
            else
                System.err.println("test device disconnet: " + "failed");

            // On failure the matching diff table is dumped to help trace the mismatch.
            if (!test.getString(2).equals("passed")) {
                // list diff table
                listTable("_diff_parameter");
            }

            if (!test.getString(3).equals("passed")) {
                // list diff table
                listTable("_diff_event");
            }

            // Integer division, so 125400 ms prints as 125 seconds.
            System.out.println("Test complated in " + ((new Date().getTime() - startTime.getTime()) / 1000) + " seconds.");
        } catch (SQLException ex) {
            java.util.logging.Logger.getLogger(TestDeviceToHost.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void listTable(String tableName)
            throws SQLException
    {
        // The table name is concatenated into the SQL, so it must be a trusted name such as the
        // two diff tables.
        PreparedStatement statement = con.prepareStatement("select * from " + tableName + " a");
        System.out.println("----" + tableName + "----");
        // The header is printed only before the first row, so an empty table prints just the
        // banner line.
        int rowNo = 0;
        ResultSet rs = statement.executeQuery();
        while (rs.next()) {
            if (rowNo == 0) {
                printTableColumns(rs);
            }
            printResultRow(rs);
            rowNo++;
        }
    }

    private void printTableColumns(ResultSet rs)
            throws SQLException
    {
        ResultSetMetaData metaData = rs.getMetaData();
        for (int i = 0; i < metaData.getColumnCount(); i++) {
            // JDBC column indexes start at 1, so loop index 0 maps to column 1.
            int col = i + 1;
            System.out.print(metaData.getColumnName(col) + " " + metaData.getColumnTypeName(col) + " (" + metaData.getPrecision(col) + ") ");
        }
        System.out.println("");
    }

    private void printResultRow(ResultSet rs)
            throws SQLException
    {
        ResultSetMetaData metaData = rs.getMetaData();
        for (int i = 0; i < metaData.getColumnCount(); i++) {
            String column = metaData.getColumnName(i + 1);
            try {
                String value = rs.getString(column);
                // Values that are null, "null", empty or "0" are left out, so a row shows only its
                // meaningful columns; a column that fails to read prints its error message
                // instead.
                if (value != null && !value.equals("null") && !value.equals("") && !value.equals("0"))
                    System.out.print(column + ": " + value + ", ");
            } catch (SQLException e) {
                System.out.print(column + ": " + e.getMessage());
            }
        }
        System.out.println("");
    }
}
