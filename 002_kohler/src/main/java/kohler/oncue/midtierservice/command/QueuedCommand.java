/*
 * Declares one operation that runs against a caller-supplied JDBC connection.
 */
package kohler.oncue.midtierservice.command;

import java.sql.Connection;

public interface QueuedCommand {
    /**
     * Any checked exception may propagate to the caller.
     */
    public void call(Connection conn) throws Exception;
}
