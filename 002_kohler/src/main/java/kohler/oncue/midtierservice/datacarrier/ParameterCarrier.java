/*
 * Builds one complete row of SQL value text for the parameters insert: definition id, device id,
 * displayed value, the remote address twice, one timestamp twice and version 1, ending in a comma
 * for the bulk statement.
 */
package kohler.oncue.midtierservice.datacarrier;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import kohler.oncue.IDevice;
import kohler.oncue.midtierservice.ADataBaseConnection;
import kohler.oncue.midtierservice.datatype.TDateTime;
import kohler.power.respondprocessor.ParameterFromDevice;

public class ParameterCarrier implements IDataCarrier
{
	public ParameterCarrier(IDevice device, ParameterFromDevice parameter) throws UnsupportedEncodingException
	{
		int parameterPdiId = parameter.getParameterId();

		ADataBaseConnection.PdiType type = ADataBaseConnection.getParameterType(parameterPdiId); 
		
		int parameterId = parameterPdiId;
		
		// Without a known type the raw device parameter id is written as the definition id.
		if(null != type)
		{
			// When the type is known its parameter definition id goes in the first column.
			parameterId = type.getId();
		}	

		String mySqlDateTimeNow;
		//use device time first
		try{
			// Any exception while formatting the device's creation time falls back to the current
			// local time.
			mySqlDateTimeNow = TDateTime.getFormattedLocalDateTime(parameter.getCreationDtm());
		}catch(Exception ex){
			mySqlDateTimeNow = TDateTime.getFormattedLocalDateTime(new Date());
		}

		// The value is rendered with the raw device id, not the mapped definition id.
		this.valuesString = " (" + parameterId
				+ "," + device.getDeviceID()
				+ ",'" + escapeSqlText(ADataBaseConnection.toStringForHumanEyes(parameterPdiId
				, parameter.getValue())) + "','" + escapeSqlText(device.getRemoteAddress())
				+ "','" + escapeSqlText(device.getRemoteAddress()) + "','" + mySqlDateTimeNow
				+ "','" + mySqlDateTimeNow + "',1),";
	}

	private static String escapeSqlText(Object value)
	{
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "''").replace("\0", "\\0");
	}
	
	@Override
	public String getValuesString() 
	{
		return this.valuesString;
	}	
	
	final String valuesString;
}
