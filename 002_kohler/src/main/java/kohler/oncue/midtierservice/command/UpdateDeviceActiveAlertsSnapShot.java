/*
 * Replaces nothing and deletes nothing; it appends the device's current active alerts to
 * activealerts. It then ages every alert row of the device by one. One batch runs the steps as
 * START TRANSACTION, the multi-row INSERT, the age UPDATE and COMMIT, in that order. With no
 * active alerts, no SQL is sent at all.
 */
package kohler.oncue.midtierservice.command;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import kohler.oncue.IDevice;
import kohler.oncue.midtierservice.datacarrier.EventCarrier;
import kohler.oncue.midtierservice.datatype.TDateTime;
import kohler.power.respondprocessor.DeviceEvent;

public class UpdateDeviceActiveAlertsSnapShot implements QueuedCommand {
    static final String transactionStart = "START TRANSACTION;";
    static final String transactionEnd = "COMMIT;";
    /**
     * The date is spliced in between these two fragments, so the statement ends as "...
     * datemodified = '<date>' WHERE device_id = <id>;".
     */
    static final String updateStatementStart = " UPDATE activealerts SET age = age + 1, datemodified = ";
    static final String updateStatementEnd = " WHERE device_id = ";
    static final String insertStatementStart = " INSERT INTO activealerts( device_id, deviceeventid, `active`, `eventTime`, `isEventTimeEstimated`, `controllerOnTime`, `engineRunTime`, eventlevel, fmi, `parameterdefinition_id`, oldVaLue, newValue, `usercreated`, `usermodified`, `datecreated`, `datemodified`, `age`) VALUES ";
    private final IDevice device;

    public UpdateDeviceActiveAlertsSnapShot(IDevice device) {
        this.device = device;
    }

    @Override
    public void call(Connection conn) throws Exception {
        Iterator<DeviceEvent> events = device.getActiveAlerts();
        // The iterator is consumed by the loop below, so this check is the only place that sees
        // whether any alerts exist.
        if (events.hasNext()) {
            DeviceEvent event;
            StringBuilder upAge = new StringBuilder();
            StringBuilder eventsValue = new StringBuilder();
            try (Statement statement = conn.createStatement()) {
                statement.addBatch(transactionStart);
                upAge.append(updateStatementStart);
                upAge.append("'");
                // The formatted local time is wrapped in single quotes to make it a SQL string
                // literal.
                upAge.append(TDateTime.getFormattedLocalDateTime(new Date()));
                upAge.append("'");
                upAge.append(updateStatementEnd);
                upAge.append(device.getDeviceID());
                upAge.append(";");
                eventsValue.append(insertStatementStart);
                while (events.hasNext()) {
                    event = events.next();
                    try {
                        // An event whose values cannot be encoded is logged and left out, while
                        // the other events are still inserted.
                        eventsValue.append(new EventCarrier(device, event).getZeroAgedValuesString());
                    }
                    catch (UnsupportedEncodingException ex) {
                        Logger.getLogger(UpdateDeviceEventLog.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                // Overwrites the last character appended by the final value string with ';' to end
                // the INSERT.
                eventsValue.setCharAt(eventsValue.length() - 1, ';');
                statement.addBatch(eventsValue.toString());
                // The UPDATE is queued after the INSERT, so it also increments rows just inserted:
                // a row inserted with age 0 ends this batch at age 1.
                statement.addBatch(upAge.toString());
                statement.addBatch(transactionEnd);
                statement.executeBatch();
            }
        }
    }
}
