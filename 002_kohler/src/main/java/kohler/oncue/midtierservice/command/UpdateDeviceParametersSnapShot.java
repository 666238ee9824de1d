/*
 * Upserts every parameter the device reports into parameters in one statement. Existing rows get
 * the new value, modifier and date, and their version goes up by one. On success the device moves
 * to InitialParameterSet and is flagged as having its parameters loaded.
 */
package kohler.oncue.midtierservice.command;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Iterator;

import kohler.oncue.IDevice;
import kohler.oncue.Identifiers;
import kohler.oncue.midtierservice.datacarrier.IDataCarrier;

public class UpdateDeviceParametersSnapShot implements QueuedCommand {
    static final String parametersStatementStart = "INSERT INTO parameters (`parameterdefinition_id`, `device_id`, `value`, `usercreated`, `usermodified`, `datecreated`, `datemodified`, `version`) VALUES ";
    /**
     * For a key that already exists, this keeps the row but bumps version, e.g. version 3 becomes
     * 4; a new row takes the version from its value string.
     */
    static final String parametersStatementEnd = " ON DUPLICATE KEY UPDATE `value` = VALUES(`value`), `usermodified` = VALUES(`usermodified`), `datemodified` = VALUES(`datemodified`), `version` = `version` + 1;";
    private final IDevice device;
    
    public UpdateDeviceParametersSnapShot(IDevice device) {
	this.device = device;
    }
    @Override
    public void call(Connection conn) throws Exception {
        StringBuilder parametersValue = new StringBuilder(50000);
        parametersValue.append(parametersStatementStart);
        Iterator<IDataCarrier> iterator = device.getParametersToReport().iterator();
        // An empty parameter set is treated as an error, so no statement is built and the device
        // state is left unchanged.
        if (!iterator.hasNext()) throw new Exception("this should never happen");
        while (iterator.hasNext()) {
            IDataCarrier carrier = iterator.next();
            parametersValue.append(carrier.getValuesString());
        }
        // Replaces the last character appended by the final value string with a space before the
        // ON DUPLICATE clause is appended.
        parametersValue.setCharAt(parametersValue.length() - 1, ' ');
        parametersValue.append(parametersStatementEnd);
	try (Statement statement = conn.createStatement()) {
            statement.executeUpdate(parametersValue.toString());
        }
        // Reached only when the update did not throw, so a failed write leaves the device in its
        // earlier state with parameters not loaded.
        device.setDeviceConnectionState(Identifiers.DeviceConnectionState.InitialParameterSet);
        device.setParametersLoaded(true);
    }
}
