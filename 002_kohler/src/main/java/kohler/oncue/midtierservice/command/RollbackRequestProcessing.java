/*
 * Asks the database, through mark_request_as_being_rollback, to mark one request as being rolled
 * back.
 */
package kohler.oncue.midtierservice.command;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RollbackRequestProcessing implements QueuedCommand {
    final int requestId;

    public RollbackRequestProcessing(int requestId) {
        this.requestId = requestId;
    }

    @SuppressWarnings("ConvertToTryWithResources")
    @Override
    public void call(Connection conn) throws Exception {
      // A SQLException is only logged, so call returns normally even when the request was not
      // marked.
      try (CallableStatement rollbackRequestProcessing = conn.prepareCall("call mark_request_as_being_rollback(?)")) {
        rollbackRequestProcessing.setInt(1, requestId);
        rollbackRequestProcessing.execute();
      }
      catch (SQLException ex) {
          Logger.getLogger(RollbackRequestProcessing.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
}
