/*
 * Turns one device event into SQL row text for the events insert and keeps a static map from event
 * definition keys to definition ids. The stored text stops inside the open datemodified quote, so
 * getValuesString closes it with version 1 and getZeroAgedValuesString with version 0, each ending
 * in the comma the batching pump trims. The map is filled when the class loads and can be
 * refreshed by calling updateEventDefinition.
 */
package kohler.oncue.midtierservice.datacarrier;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import kohler.oncue.IDevice;
import kohler.oncue.midtierservice.ADataBaseConnection;
import kohler.oncue.midtierservice.datatype.TDateTime;
import kohler.power.respondprocessor.DeviceEvent;

public class EventCarrier implements IDataCarrier
{
	/**
	 * Map key for an event definition; two keys match only when event id, level, failure mode,
	 * parameter id and product are all equal.
	 */
	static class PdiEvent
	{
		final int eventId;
		final short eventLevel;
		final short eventFailureModeCd;
		final int eventParameterId;
		final int product;
		PdiEvent(int eventId, short eventLevel, short eventFailureModeCd, int eventParameterId, int product)
		{
			this.eventId = eventId;
			this.eventLevel = eventLevel;
			this.eventFailureModeCd = eventFailureModeCd;
			this.eventParameterId = eventParameterId;
			this.product = product;
		}
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			PdiEvent pdiEvent = (PdiEvent) o;
			if (eventFailureModeCd != pdiEvent.eventFailureModeCd) return false;
			if (eventId != pdiEvent.eventId) return false;
			if (eventLevel != pdiEvent.eventLevel) return false;
			if (eventParameterId != pdiEvent.eventParameterId) return false;
			if (product != pdiEvent.product) return false;
			return true;
		}

		@Override
		public int hashCode() {
			// Combines the same five fields that equals compares, so equal keys always hash alike.
			int result = eventId;
			result = 31 * result + (int) eventLevel;
			result = 31 * result + (int) eventFailureModeCd;
			result = 31 * result + eventParameterId;
			result = 31 * result + product;
			return result;
		}
	}
	
	public EventCarrier(IDevice device, DeviceEvent event) throws java.io.UnsupportedEncodingException
	{
		int eventParameterId = event.getEventParameterId();
		ADataBaseConnection.PdiType type = ADataBaseConnection.getParameterType(eventParameterId); 
		int typeId;
		// An unknown parameter type gives 0, the same value written when the event has no
		// parameter.
		if(null != type)
		{
			typeId = type.getId();
		}else
		{
                    	typeId = 0;
		}
		String dtmNow = TDateTime.getFormattedLocalDateTime(new Date());
		// An event without its own time gets the current local time, the same instant later used
		// for datecreated and datemodified.
		String eventDate = event.getEventDtm() == null ? dtmNow : TDateTime.getFormattedLocalDateTime(event.getEventDtm()); 		
		// Follows the events column order, with the remote address twice and the current time
		// twice at the end. Booleans appear as the words true and false, and a null old or new
		// value becomes an unquoted SQL null.
		this.valuesString = " (" +
				device.getDeviceID() + 
				"," +
				event.getEventId() + 
				"," +
				event.isActiveAlertInd() +
				",'" +
				eventDate +
				"'," +
				event.isEventDtmEstimateInd() + 
				"," + 
				event.getControllerOnDurationCnt() +
				"," +
				event.getEngineRunDurationCnt() + 
                		"," +
                		event.getEventLevel() +
                		"," +
                		event.getEventFailureModeCd() + 
                		"," +
				(eventParameterId == 0 ? "0" : typeId) + 
				"," +
				(event.getOldValue() == null ? "null":"'" + escapeSqlText(ADataBaseConnection.toStringForHumanEyes(event.getEventParameterId(), event.getOldValue())) + "'") + 
				"," +
				(event.getNewValue() == null ? "null":"'" + escapeSqlText(ADataBaseConnection.toStringForHumanEyes(event.getEventParameterId(), event.getNewValue())) + "'") +
                		",'" + escapeSqlText(device.getRemoteAddress()) +
                		"','" + escapeSqlText(device.getRemoteAddress()) +
                		"','" + dtmNow +
                		"','" + dtmNow;
	}
	
	/**
	 * Doubles backslashes and single quotes and writes a NUL character as backslash zero; a null
	 * value becomes the text null.
	 */
	private static String escapeSqlText(Object value)
	{
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "''").replace("\0", "\\0");
	}
	
	@Override
	public String getValuesString() 
	{
		// Closes the open quote and adds version 1, the closing parenthesis and the separating
		// comma.
		return this.valuesString + "',1),"; 
	}
	
	public String getZeroAgedValuesString() 
	{
		return this.valuesString + "',0),"; // 0 goes into the version column of the events table
	}
	
	/**
	 * Concurrent so readers can use it while a refresh adds entries.
	 */
	private static Map<PdiEvent, Integer> pdiToEventDefinitions = new ConcurrentHashMap<PdiEvent, Integer>();
	static
	{
		updateEventDefinition();
	}
	/**
	 * Entries are collected locally and copied in only after the whole result set is read, so a
	 * failure part way leaves the shared map as it was; keys missing from the query are kept.
	 */
	public static void updateEventDefinition()
	{
		ResultSet rs = null;
		PreparedStatement stmt = null;
		
		try
		{
			Connection conn = ADataBaseConnection.getMyConnection(1);
			stmt = conn.prepareStatement("SELECT ed.id, ed.parameterdefinition_id, ed.levelvalue, ed.fmivalue, ed.pdieventid, sep.product_id FROM eventdefinitions ed INNER JOIN supportedeventsbyproduct sep ON sep.eventdefinition_id = ed.id");
			rs = stmt.executeQuery();
			Map<PdiEvent, Integer> pdiToEvent = new Hashtable<EventCarrier.PdiEvent, Integer>();
			while(rs.next())
			{
				int id = rs.getInt("id");
				int pdiId = rs.getInt("pdieventid");
				int level = rs.getInt("levelvalue");
				int fmi = rs.getInt("fmivalue");
				int parameter = rs.getInt("parameterdefinition_id");
				int product = rs.getInt("product_id");
				// Level and fmi are narrowed to short, so lookup keys must carry the same short
				// values.
				pdiToEvent.put(new PdiEvent(pdiId, (short) level, (short) fmi, parameter, product), id);
			}
			pdiToEventDefinitions.putAll(pdiToEvent);
		} catch (Exception ex)
		{
			Logger.getLogger(ParameterCarrier.class.getName()).log(Level.SEVERE, null, ex);
		} finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				} catch (Exception ignoreA)
				{;}
			}
			if(rs != null)
			{
				try
				{
					rs.close();
				} catch (Exception ignore) {;}
			}
		}		
	}
	final String valuesString;
}
