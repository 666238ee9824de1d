/*
 * Writes a request's result through update_request_result.
 */
package kohler.oncue.midtierservice.command;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SetResult implements QueuedCommand {
    final int resultId;
    final int requestId;

    /**
     * The constructor takes requestId first, but call passes resultId as the first procedure
     * argument.
     */
    public SetResult(int requestId, int resultId) {
        this.resultId = resultId;
        this.requestId = requestId;
    }

    @Override
    public void call(Connection conn) throws Exception {
        // The statement is closed in finally; an SQLException from close itself is not caught and
        // propagates out of call.
        CallableStatement updateResult = null;
        try {
            updateResult = conn.prepareCall("call update_request_result(?,?)");
            updateResult.setInt(1, resultId);
            updateResult.setInt(2, requestId);
            updateResult.execute();
        }
        catch (SQLException ex) {
            Logger.getLogger(SetResult.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally {
            if (updateResult != null) updateResult.close();
        }
    }
}
