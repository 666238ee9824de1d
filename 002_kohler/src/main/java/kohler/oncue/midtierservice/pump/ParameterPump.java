package kohler.oncue.midtierservice.pump;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import kohler.oncue.IDevice;
import kohler.oncue.devicehost.server.ConnectedDevices;
import kohler.oncue.midtierservice.ADataBaseConnection;
import kohler.oncue.midtierservice.datacarrier.IDataCarrier;
import kohler.oncue.profiling.ParameterPumpMetrics;

/**
 * Runs continuously, collecting the queued up parameter data of all connected
 * devices and writing it to the database in bulk insert/update queries.
 */
public class ParameterPump implements Runnable
{
    /**
     * Updates the parameters queued up by the connected devices.
     */
    @Override
    public void run()
    {
    	ParameterPumpMetrics metrics = new ParameterPumpMetrics(20);
        int waitTime = 5; //in ms
        int parametersPerQuery = MAX_SIZE_BULK_PARAMETER_UPDATE_STATEMENT;
        
        List<IDevice> devices = new ArrayList<IDevice>();
        long maxParameterQueueTimeout = PARAMETER_QUEUE_MAXIMUM_DELAY_IN_MILLISECONDS;
        long lastParameterQueryTime = System.nanoTime();
        long lastMetricReported = 0;
        
        while(true)
        {
        	metrics.iterationStart();
        	
            try
            {
                Thread.sleep(waitTime);
            } catch (Exception ex)
            {
                Logger.getLogger(ParameterPump.class.getName()).log(Level.INFO, "Sleep timer was interrupted.");
            }    
            
            int lastUpdatedDeviceIndex = 0;
            ConnectedDevices.updateDeviceList(devices);  //refresh the device list
            StringBuilder parametersValue = new StringBuilder(50000);
            // Devices are walked from the last index down to 0.
            if(devices.size() > 0) {lastUpdatedDeviceIndex = devices.size();}
            int parameterCount = 0;
            while(lastUpdatedDeviceIndex > 0)
            {
                // When the device list changes mid-pass, the list is reloaded and the index is
                // clamped to the new size below, so some devices may be skipped or revisited in
                // that pass.
                if(ConnectedDevices.getDeviceListChanged())
                {
                	ConnectedDevices.updateDeviceList(devices);
                }
                
                if(lastUpdatedDeviceIndex > devices.size()) {lastUpdatedDeviceIndex = devices.size();}  //safety check to ensure no outofbounds exception.
                IDevice device;
                try {
                	--lastUpdatedDeviceIndex;
                	device = devices.get(lastUpdatedDeviceIndex);
                	metrics.deviceStart();
                	
	                if (!device.getParametersLoaded()) {
	                	metrics.deviceComplete(0);
	                	continue; //Don't attempt to update parameters for devices that haven't been fully initialized yet.
	                }
                } catch(IndexOutOfBoundsException ex) {
                	// An out-of-range index restarts at device 0; with an empty list the pass
                	// ends.
                	if(devices.size() <= 0) { 
                		Logger.getLogger(ParameterPump.class.getName()).log(Level.WARNING, "No devices to update. Resetting loop."); 
                		break; 
                	}
                	lastUpdatedDeviceIndex = 0;
                	device = devices.get(lastUpdatedDeviceIndex); //Just in case something went wrong before.
                	metrics.deviceStart();
                	
	                if (!device.getParametersLoaded()) {
	                	metrics.deviceComplete(0);
	                	continue; //Don't attempt to update parameters for devices that haven't been fully initialized yet.
	                }
                }
                
                Collection<IDataCarrier> parameters = device.getParametersToReport();
            	
                for(IDataCarrier carrier : parameters)
                {
                    parametersValue.append(carrier.getValuesString()); //each carrier is a parameter.
                    // A batch is flushed at 2000 rows or when 2000 ms have passed since the last
                    // query, whichever comes first; the timer is checked only when a row is
                    // appended.
                    if (++parameterCount >= parametersPerQuery || 
                    	parameterQueueTimedOut(lastParameterQueryTime, maxParameterQueueTimeout))    
                    {
                    	String bulkSqlUpdateQuery = buildBulkSqlStatement(parametersValue);
                        double sqlExecutionTime = executeSQL(bulkSqlUpdateQuery);
                        metrics.databaseUpdated();
                        if (sqlExecutionTime > PARAMETER_QUEUE_MAXIMUM_DELAY_IN_MILLISECONDS) {
                        	System.err.println("ParameterPump slow query: " + sqlExecutionTime + " to insert " + parameterCount + " parameters.");
                        }

                        lastParameterQueryTime = System.nanoTime();
                        // On failure the batch is logged and discarded, not requeued.
                        if (sqlExecutionTime == -1) {
                        	Logger.getLogger(ParameterPump.class.getName()).log(Level.INFO, device.getDeviceID() + " Failed to queue up: " + parametersValue);
                        }
                        parameterCount = 0;
                        parametersValue = new StringBuilder(); //clear the previous value
                    }
                }
                
                // If all of the parameters for the device have been gathered but they haven't
                // been executed, go ahead and executed them.
                if (parametersValue.length() > 0)
                {
                	String bulkSqlUpdateQuery = buildBulkSqlStatement(parametersValue);
                	double sqlExecutionTime = executeSQL(bulkSqlUpdateQuery);
                	metrics.databaseUpdated();
                	if (sqlExecutionTime == -1) {
                		Logger.getLogger(ParameterPump.class.getName()).log(Level.INFO, device.getDeviceID() + " Failed to queue up: " + parametersValue);
                	}
                	lastParameterQueryTime = System.nanoTime();
                	parameterCount = 0;
                	parametersValue = new StringBuilder(); //clear the previous value
                }
                
                metrics.deviceComplete(parameters.size());
            } // outer WHILE loop.
            
            metrics.iterationComplete();
           
            // Occasionally log some metrics to the output.
            if (System.nanoTime() - (lastMetricReported + TimeUnit.SECONDS.toNanos(5)) >= 0) {
            	lastMetricReported = System.nanoTime();
            	System.out.println(metrics.toString());
            }
        } //very outer While(true)
    }

	private boolean parameterQueueTimedOut(long lastParameterQueryTime,
			long maxParameterQueueTimeout) 
	{
		return System.nanoTime() > lastParameterQueryTime + TimeUnit.MILLISECONDS.toNanos(maxParameterQueueTimeout);
	}

	/**
	 * Builds a bulk insert statement to be executed against the database.
	 */
	private String buildBulkSqlStatement(StringBuilder parametersValue) {
		String startSqlStatement = "INSERT INTO parameters (`parameterdefinition_id`, `device_id`, `value`, `usercreated`, `usermodified`, `datecreated`, `datemodified`, `version`) VALUES ";
		// Existing rows keep their creation fields; value, modifier, modified date and an
		// incremented version are updated.
		String endSqlStatement = " ON DUPLICATE KEY UPDATE `value` = VALUES(`value`), `usermodified` = VALUES(`usermodified`), `datemodified` = VALUES(`datemodified`), `version` = `version` + 1;";
		
		StringBuilder sql = new StringBuilder(parametersValue.length()+500);
		sql.append(startSqlStatement);
		sql.append(parametersValue);
		// Turns the last row's trailing comma into a space before the ON DUPLICATE KEY clause.
		sql.setCharAt(sql.length() - 1, ' ');
		sql.append(endSqlStatement);
		return sql.toString();
	}

	/**
	 * Executes the given SQL statement and controls the number of retries.
	 * @param sql	the database string to be executed
	 * @return		the execution time in milliseconds, or -1 on failure
	 */
	private double executeSQL(String sql) {
		long startTime = System.nanoTime();
		Statement statement = null;
		double executionTime = 0;
        try {
        	boolean keepTrying = true;
        	int retryCount = 10;
        	int waitToTry = 0;
        	
        	// Set up the conditions for trying to execute the query.
    		Connection conn = ADataBaseConnection.getMyConnection(this);	
			statement = conn.createStatement();
			
	        // SQL errors retry after a 50 ms wait; the retry count starts at 10 and reaching 1
	        // gives up, so there are at most 9 attempts.
	        while(keepTrying && (retryCount > 0))
	        {
	            try
	            {
	            	Thread.sleep(waitToTry);
		            keepTrying = false;
		            statement.executeUpdate(sql);
	            }catch(SQLException ex)
	            {
	                keepTrying = true;
	                retryCount--;
	                waitToTry = 50;
	                if (retryCount <= 1) 
	                { 
	                	Logger.getLogger(ParameterPump.class.getName()).log(Level.INFO, "Failed to queue up: " + sql); 
	                	executionTime = -1; break;
	                }
	            }catch(Exception ex){
	            	executionTime = -1;
	            	break;
	            }
	        }
        }catch(Exception ex) { 
        	executionTime = -1; 
        } finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException ex) {
					Logger.getLogger(ParameterPump.class.getName()).log(Level.INFO, null, ex);
				}
			}
        }
        // Integer division truncates to whole milliseconds, so a result of 0 still means success.
        executionTime = (executionTime == -1) ? -1 : (System.nanoTime() - startTime) / TimeUnit.MILLISECONDS.toNanos(1);
        return executionTime;
	}

	private static final int MAX_SIZE_BULK_PARAMETER_UPDATE_STATEMENT = 2000;
	private static final long PARAMETER_QUEUE_MAXIMUM_DELAY_IN_MILLISECONDS = 2000L;
}
