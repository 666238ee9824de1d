/*
 * Runs as a writer thread that, every 200 ms, drains the shared queue of SQL text and executes
 * each statement in queue order through a fresh Statement from ADataBaseConnection's connection. A
 * statement that fails with SQLException gets up to five attempts, with a 50 ms pause before each
 * retry. Any other failure is logged with the SQL, and the statement is dropped. The loop never
 * returns.
 */
package kohler.oncue.midtierservice.pump;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import kohler.oncue.midtierservice.ADataBaseConnection;

public class SQLUpdatePump implements Runnable {
    /**
     * Filled by other threads. drainTo takes everything queued at that moment, so each pass works
     * on its own batch.
     */
    LinkedBlockingQueue<String> sqlQueue;
    ScheduledExecutorService updateDatabaseScheduler;

    public SQLUpdatePump(LinkedBlockingQueue<String> sqlQueue) {
        this.sqlQueue = sqlQueue;
        updateDatabaseScheduler = Executors.newSingleThreadScheduledExecutor();
    }
    
    @Override
    public void run() {
        int waitTime = 200;
        for(;;) {
            try {
                Thread.sleep(waitTime);
            } catch (Exception ex) {
                // An interrupt is only logged, and the drain still runs.
                Logger.getLogger(SQLUpdatePump.class.getName()).log(Level.INFO, "Sleep timer was interrupted.");
            }
            try {
                List<String> parameterInserts = new ArrayList<>();
                sqlQueue.drainTo(parameterInserts);
                parameterInserts.forEach((sql) -> {
                    boolean keepTrying=true;
                    int retryCount = 5;
                    // Zero on the first attempt so it runs at once.
                    int waitToTry = 0;
                    while(keepTrying && retryCount > 0) {
                        Statement statement = null;
                        try {
                            // If this sleep is interrupted, keepTrying and retryCount stay as they
                            // were, so the same attempt repeats without using up a retry.
                            Thread.sleep(waitToTry);
                            keepTrying = false;
                            statement = ADataBaseConnection.getMyConnection(this).createStatement();
                            statement.executeUpdate(sql);
                        }
                        catch (SQLException ex) {
                            keepTrying = true;
                            // Failures count retryCount down 5, 4, 3, 2, 1, 0. The fourth and
                            // fifth failures are logged, and after the fifth the loop exits and
                            // the statement is lost.
                            --retryCount;
                            waitToTry = 50;
                            if(retryCount<=1) {
                                Logger.getLogger(SQLUpdatePump.class.getName()).log(Level.SEVERE, "Remaining attempts: " + retryCount, ex);
                            }
                        } catch (InterruptedException ex) {
                            Logger.getLogger(SQLUpdatePump.class.getName()).log(Level.INFO, "Sleep timer interrupted", ex);
                        } catch (Exception ex) {
                            // keepTrying was already cleared before the update ran, so a failure
                            // that is not an SQLException is not retried.
                            Logger.getLogger(SQLUpdatePump.class.getName()).log(Level.SEVERE, sql, ex);
                        } finally {
                            // The statement is closed after every attempt so that retries do not
                            // leave statements open.
                            if(statement != null) {
                                try {statement.close();} catch (SQLException ex) { }
                            }
                        }
                    }
                });
            } catch (Exception ex) {
                Logger.getLogger(SQLUpdatePump.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
}
