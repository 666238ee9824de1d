/*
 * Marks one request as being processed by calling the stored procedure
 * mark_request_as_being_processed with its id.
 */
package kohler.oncue.midtierservice.command;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SetRequestProcessingProgress implements QueuedCommand {
    final int requestId;
    public SetRequestProcessingProgress(int requestId) {
        this.requestId = requestId;
    }
    @SuppressWarnings("ConvertToTryWithResources")
    @Override
    public void call(Connection conn) throws Exception {
        // Database errors are logged and not rethrown, so callers cannot tell from this call
        // whether the mark was stored.
        try (CallableStatement updateRequestProcessingProgress = conn.prepareCall("call mark_request_as_being_processed(?)")) {
            updateRequestProcessingProgress.setInt(1, requestId);
            updateRequestProcessingProgress.execute();
        }
        catch (SQLException ex) {
            Logger.getLogger(SetRequestProcessingProgress.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
