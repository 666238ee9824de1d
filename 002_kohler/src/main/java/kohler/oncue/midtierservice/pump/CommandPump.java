/*
 * Runs forever on one thread, draining every queued command after each sleep and calling it with
 * one shared connection. A failing command causes a new connection, which later commands keep, and
 * one retry of that command. The sleep starts at 500 ms, drops by 10 after each busy round to a
 * floor of 30, and climbs by 10 after each empty round back to 500.
 */
package kohler.oncue.midtierservice.pump;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import kohler.oncue.midtierservice.ADataBaseConnection;
import kohler.oncue.midtierservice.command.QueuedCommand;

/**
 * Grabs queued up database calls and runs them in batches on a routine basis.
 */
public class CommandPump implements Runnable
{
	public CommandPump(LinkedBlockingQueue<QueuedCommand> deviceCallQueue)
	{
		this.deviceCallQueue = deviceCallQueue;
	}

	@Override
	public void run()
	{
		int sleepTime = 500;
		Collection<QueuedCommand> collection = new ArrayList<QueuedCommand>(MAX_COMMAND_QUEUE_ITEMS);
		Connection conn;
	
		try{
			conn = ADataBaseConnection.getMyConnection(this);
		}catch(Exception ex){
			Logger.getLogger(CommandPump.class.getName()).log(Level.SEVERE, null, ex);
			// Without an initial connection the thread ends and the queue is never drained.
			return;
		}
				
		while(true)
		{
			try
			{
				// An interrupt is only logged; the loop carries on.
				Thread.sleep(sleepTime);
			} catch (InterruptedException ex)
			{
				Logger.getLogger(CommandPump.class.getName()).log(Level.SEVERE, null, ex);
			}
			
			// Takes everything queued at this moment; the list's 3000 capacity is only an initial
			// size, not a limit.
			this.deviceCallQueue.drainTo(collection);
			if(collection.size() > 0)
			{
				for(QueuedCommand deviceCall : collection)
				{
					Thread.yield();
					try
					{
						deviceCall.call(conn);
					}catch(Exception ex)
					{
						try{
							conn = ADataBaseConnection.getMyConnection(this);
							Thread.yield();
							deviceCall.call(conn);
						}catch(Exception iex){
							Logger.getLogger(CommandPump.class.getName()).log(Level.SEVERE, null, iex);
						}
						// The first failure is logged even when the retry succeeds.
						Logger.getLogger(CommandPump.class.getName()).log(Level.SEVERE, null, ex);
					}
				}
				collection.clear();
				if (sleepTime > 30)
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

	LinkedBlockingQueue<QueuedCommand> deviceCallQueue;
	private static final int MAX_COMMAND_QUEUE_ITEMS = 3000;
}
