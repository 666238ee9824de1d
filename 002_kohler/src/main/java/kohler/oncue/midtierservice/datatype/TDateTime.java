/*
 * Formats dates as "yyyy-MM-dd HH:mm:ss" text, either in the JVM's default zone or in UTC, and
 * decodes an 8-byte little-endian tick count into UTC text. Both formatters are shared statics, so
 * every use goes through a synchronized method.
 */
package kohler.oncue.midtierservice.datatype;

import exception.SendRequestException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import kohler.oncue.Identifiers;

public class TDateTime implements IDataType
{
    private static final SimpleDateFormat
        localDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final DateFormat
        utcDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    static
    {
        utcDateFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
    }

    public static synchronized String getFormattedLocalDateTime(Date value)
    {
        return localDateTimeFormat.format(value);
    }

    public static synchronized String getFormattedUTC(Date value)
    {
        return utcDateFormat.format(value);
    }
        
    // offset of America/Chicago from UTC in minutes
    public static long getLocalTimezoneOffset() {
    	// The offset is taken at the current instant, so it follows daylight saving; an offset of
    	// -21600000 ms returns -360.
    	TimeZone tz = TimeZone.getTimeZone("America/Chicago");
		return tz.getOffset(new Date().getTime())/1000/60;
    }

    @Override
    public String toString(byte[] bytes, int divider)
    {
        String result;

        if (8 == bytes.length)
        {
            // A tick is 100 ns, 10000 per millisecond; ticks of 621355968000000000 give 0 ms,
            // formatted as 1970-01-01 00:00:00.
            long ticks = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getLong();

            long
                ticksPerMillisecond = 10000,
                ticksFrom01Jan0001To01Jan1970 = 621355968000000000L;

            java.util.Date
                    date = new java.util.Date((ticks - ticksFrom01Jan0001To01Jan1970) / ticksPerMillisecond);
            result = getFormattedUTC(date);
        }
        else
        {
            result = "wrong size: expect 8 bytes, got " + bytes.length + " bytes";
        }
        return result;
    }

    @Override
    public byte[] toBytes(String strValue, int divider) throws SendRequestException
    {
        // The divider is never used; conversion back to bytes always throws.
        throw new SendRequestException(Identifiers.HostError.ToBytesOfDataTypeNotSupportedYet);
    }
}
