/*
 * Tests requests sent from host to device. It waits until the device reports as connected, then
 * uses testrequestprepare to set up request 3, the parameter test, and later request 2, the
 * password test. After each one it polls testrequestresult every 3 seconds until rows are reported
 * or the time limit passes. A check passes only when exactly one row comes back.
 */
package player;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import kohler.oncue.midtierservice.ADataBaseConnection;

public class TestHostToDevice
{
    public static void main(String[] args)
            throws Exception
    {
        // The properties are used only for the printed instructions; the connection is looked up
        // separately.
        Properties playersProperties = DevicePlayer.getPlayerProperties();
        System.out.println("Start OnCur3 host at " + playersProperties.getProperty("host") + ", connect controller ChicagoOne to " + playersProperties.getProperty("host"));
        // test runs synchronously, so the disconnect instruction prints only after both checks
        // finish.
        test("ChicagoOne", ADataBaseConnection.getMyConnection(TestHostToDevice.class));
        System.out.println("disconnect controller ChicagoOne");
    }

    public static void test(String serialNumber, Connection con)
            throws Exception
    {
        Date startTime = new Date();
        System.out.println("Test Host To Device started: " + startTime);
        int returnRowCount;
        try (CallableStatement prepare = con.prepareCall("call testrequestprepare(?)");
                CallableStatement result = con.prepareCall("call testrequestresult(?, ?)")) {
            // Waits in the opposite direction to TestDeviceToHost: it polls until the device has
            // an ip address.
            if (!TestHost.isDeviceConected(serialNumber)) {
                System.out.print("waiting for device " + serialNumber + " to complete connection to host");
                while (!TestHost.isDeviceConected(serialNumber)) {
                    Thread.sleep(3000);
                    System.out.print(".");
                }
                System.out.println();
            }

            // test host set parameter

            // prepare set parameter and store result row id
            result.registerOutParameter(1, java.sql.Types.INTEGER);
            // The output parameter was registered once before this and is reused for both checks.
            prepare.setInt(1, 3);
            prepare.execute();

            returnRowCount = 0;
            int totalWait = 0;
            // The sleep comes before each poll, so totalWait reaches 3000, 6000 and so on up to
            // 21000; that gives at most 7 polls, about 21 s.
            while (0 == returnRowCount && 20000 > totalWait) {
                Thread.sleep(3000);
                totalWait += 3000;
                result.setInt(2, 3);
                result.execute();
                returnRowCount = result.getInt(1);
            }
            // A count of 0 after the limit, or any count other than 1, is reported as failed.
            if (1 == returnRowCount)
                System.out.println("test set parameter: " + "passed");
            else
                System.err.println("test set parameter: " + "failed");

            // test host set password
            prepare.setInt(1, 2);
            prepare.execute();

            returnRowCount = 0;
            totalWait = 0;
            while (0 == returnRowCount && 20000 > totalWait) {
                Thread.sleep(3000);
                totalWait += 3000;
                result.setInt(2, 2);
                result.execute();
                returnRowCount = result.getInt(1);
            }

            if (1 == returnRowCount)
                System.out.println("test set password: " + "passed");
            else
                System.err.println("test set password: " + "failed");
        } catch (SQLException ex) {
            java.util.logging.Logger.getLogger(TestDeviceToHost.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InterruptedException ex) {
            Logger.getLogger(TestHostToDevice.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Also printed after a logged SQL or interrupt error; other exceptions, such as those from
        // isDeviceConected, leave the method before this line.
        System.out.println("Test complated in " + ((new Date().getTime() - startTime.getTime()) / 1000) + " seconds.");
    }
}
