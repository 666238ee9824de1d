/*
 * Writes the device's logged events to the events table in one multi-row INSERT IGNORE. It then
 * clears the device's logged events and advances it to EventLogSet. With no logged events, nothing
 * is written, but the list is still cleared and the state still advanced.
 */
package kohler.oncue.midtierservice.command;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import kohler.oncue.IDevice;
import kohler.oncue.Identifiers;
import kohler.oncue.midtierservice.datacarrier.EventCarrier;
import kohler.power.respondprocessor.DeviceEvent;

public class UpdateDeviceEventLog implements QueuedCommand {
    /**
     * INSERT IGNORE lets the database skip rows that clash with an existing key instead of failing
     * the whole statement.
     */
    static final String eventsLogStatementStart = "INSERT IGNORE INTO events( device_id, deviceeventid, `active`, `eventTime`, `isEventTimeEstimated`, `controllerOnTime`, `engineRunTime`, eventlevel, fmi, `parameterdefinition_id`, oldVaLue, newValue, `usercreated`, `usermodified`, `datecreated`, `datemodified`, `version`) VALUES ";
        
    final IDevice device;

    public UpdateDeviceEventLog(IDevice device) {
        this.device = device;
    }

    @SuppressWarnings("ConvertToTryWithResources")
    @Override
    public void call(Connection conn) throws Exception {
        Iterator<DeviceEvent> events = device.getLoggedEvents();
        if (events.hasNext()) {
            StringBuilder eventsValue = new StringBuilder(12500);
            eventsValue.append(eventsLogStatementStart);
            while (events.hasNext()) {
                DeviceEvent event = events.next();
                try {
                    // Events whose values fail to encode are logged and skipped; the rest still go
                    // into the statement.
                    eventsValue.append(new EventCarrier(device, event).getValuesString());
                }
                catch (UnsupportedEncodingException ex) {
                    Logger.getLogger(UpdateDeviceEventLog.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // Replaces the last character appended by the final value string with a space so the
            // statement ends cleanly.
            eventsValue.setCharAt(eventsValue.length() - 1
                , ' ');
            try (Statement statement = conn.createStatement()) {
                // If this update throws, the exception leaves call before the events are cleared
                // or the state changes, so the logged events remain on the device.
                statement.executeUpdate(eventsValue.toString());
            }
        }
        device.clearLoggedEvents();
        device.setDeviceConnectionState(Identifiers.DeviceConnectionState.EventLogSet);
    }
}
