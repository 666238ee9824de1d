/*
 * Runs single SQL statements for the tests on one-off connections from ADataBaseConnection,
 * binding the varargs in order, and polls a condition until it holds or 30 seconds pass. value
 * gives the first column of the first row. count builds on value for numeric results. waitFor lets
 * the tests wait for work the host does on its own threads.
 */
package kohler.oncue.devicehost.server;

import static org.junit.jupiter.api.Assertions.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Callable;

import kohler.oncue.midtierservice.ADataBaseConnection;

/**
 * Test access to the database of OncueDatabaseServer.txt.
 */
public class Db {

    /** The first column of the first row, or null. */
    public static Object value(String sql, Object... args) throws Exception {
        try (Connection c = ADataBaseConnection.getOneTimeConnection(); PreparedStatement p = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) p.setObject(i + 1, args[i]);
            // Inserts, updates and deletes produce no result set and return null here, so value
            // also serves to run them.
            if (!p.execute()) return null;
            ResultSet rs = p.getResultSet();
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    public static long count(String sql, Object... args) throws Exception {
        Object value = value(sql, args);
        // A null from no row or from a non-query counts as 0. A non-numeric column would throw
        // ClassCastException on the cast.
        return null == value ? 0 : ((Number) value).longValue();
    }

    public static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // The condition is checked before each 200 ms sleep, so a condition that already holds
        // returns at once; the deadline is 30000 ms from the first call.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            if (Boolean.TRUE.equals(done.call())) return;
        }
        fail("timed out waiting for " + what);
    }
}
