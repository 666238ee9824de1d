/*
 * Runs forever on one thread, draining queued event rows and writing each batch as a single INSERT
 * IGNORE into events. Rows must match the column list and end with a comma. The sleep shrinks by
 * 10 ms per busy round down to 100 and grows back by 10 to 500 when idle.
 */
package kohler.oncue.midtierservice.pump;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import kohler.oncue.midtierservice.ADataBaseConnection;
import kohler.oncue.midtierservice.datacarrier.IDataCarrier;

public class EventPump implements Runnable
{
	public EventPump(LinkedBlockingQueue<IDataCarrier> eventQueue)
	{
		this.eventQueue = eventQueue;
	}

	@Override
	public void run()
	{
		int sleepTime = 500;
		Collection<IDataCarrier> collection = new ArrayList<IDataCarrier>(MAX_EVENT_QUEUE_ITEMS);
		String eventsLogStatementStart = "INSERT IGNORE INTO events( device_id, deviceeventid, `active`, `eventTime`, `isEventTimeEstimated`, `controllerOnTime`, `engineRunTime`, eventlevel, fmi, `parameterdefinition_id`, oldVaLue, newValue, `usercreated`, `usermodified`, `datecreated`, `datemodified`, `version`) VALUES ";
		
		while(true)
		{
			try
			{
				Thread.sleep(sleepTime);
			} catch (InterruptedException ex)
			{
				Logger.getLogger(EventPump.class.getName()).log(Level.SEVERE, null, ex);
			}
			
			this.eventQueue.drainTo(collection);
			if(collection.size() > 0)
			{
				// Sized at about 120 characters per row plus room for the statement head.
				StringBuilder eventsValue = new StringBuilder(collection.size() * 120 + 500);
				eventsValue.append(eventsLogStatementStart);
				for(IDataCarrier carrier : collection)
				{
					eventsValue.append(carrier.getValuesString());
				}
				// Replaces the last row's trailing comma so the statement ends after its final
				// value list.
				eventsValue.setCharAt(eventsValue.length() - 1, ' ');
				try
				{
					// A connection is requested per batch, and the statement is closed even when
					// the update throws.
					try (Statement statement = ADataBaseConnection.getMyConnection(this).createStatement())
					{
						statement.executeUpdate(eventsValue.toString());
					}
				}catch(Exception sqlEx)
				{					
					// A failed batch is logged, and the clear that follows discards its rows.
					Logger.getLogger(EventPump.class.getName()).log(Level.SEVERE, null, sqlEx);
				}
				collection.clear();
				if (sleepTime > 100)
				{					
					sleepTime -= 10;
				}			
			}else
			{
				if (sleepTime < 500)
				{
					sleepTime += 10;
				}
			}
		}
	}

	LinkedBlockingQueue<IDataCarrier> eventQueue;
	private static final int MAX_EVENT_QUEUE_ITEMS = 20000;
}
