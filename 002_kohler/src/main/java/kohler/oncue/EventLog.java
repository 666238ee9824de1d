/*
 * Wraps a list of device events that can be appended in bulk, iterated and cleared.
 */
package kohler.oncue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kohler.power.respondprocessor.DeviceEvent;

public class EventLog {
	List<DeviceEvent> eventlog;
	public EventLog(){
		eventlog = new ArrayList<DeviceEvent>();
	}
	
	public boolean addAll(Collection<DeviceEvent> clctn) {
		return eventlog.addAll(clctn);
	}
	
	public Iterator<DeviceEvent> iterator() {
		return eventlog.iterator();
	}

	/**
	 * Swaps in a new list, so an iterator obtained earlier still walks the old events.
	 */
	public void Clear() {
		eventlog = new ArrayList<DeviceEvent>();		
	}
}
