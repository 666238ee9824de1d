package kohler.power.respondprocessor;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;
import java.util.Date;

import kohler.oncue.IDevice;
import kohler.oncue.Identifiers;
import kohler.oncue.MyChannelBuffers;
import kohler.oncue.midtierservice.datatype.TDateTime;

/**
 * Defines an event received from the device
 */
public class DeviceEvent {

    //member data

    final int eventId;
    /**
     * Equality and the hash use only the event id, the active flag, the parameter id and the old
     * and new values. Times and counters are ignored.
     */
    final boolean activeAlertInd;
    final Date eventDtm;
    final boolean eventDtmEstimateInd;
    final long controllerOnDurationCnt;
    final long engineRunDurationCnt;
    final short eventLevel;
    final short eventFailureModeCd;
    final int eventParameterId;
    final byte[] oldValue;
    final byte[] newValue;
    final Date receivedDtm;
    //Event id for a disconnect
    public static final int Disconnect = 327;

    /**
     * Ctor
     *
     * @param eventId Event ID
     */
    DeviceEvent(int eventId) {
        //set data
        this.eventId = eventId;
        this.activeAlertInd = false;
        this.eventDtm = new Date();
        this.eventDtmEstimateInd = false;
        this.controllerOnDurationCnt = 0;
        this.engineRunDurationCnt = 0;
        this.eventLevel = 0;
        this.eventFailureModeCd = 0;
        this.eventParameterId = 0;
        this.oldValue = null;
        this.newValue = null;
        this.receivedDtm = new Date();
    }

    /**
     * Ctor
     *
     * @param eventId Event ID
     * @param isActive true if the event is an active event
     */
    public DeviceEvent(int eventId, boolean isActive) {
        //set data
        this.eventId = eventId;
        this.activeAlertInd = isActive;
        this.eventDtm = new Date();
        this.eventDtmEstimateInd = false;
        this.controllerOnDurationCnt = 0;
        this.engineRunDurationCnt = 0;
        this.eventLevel = 0;
        this.eventFailureModeCd = 0;
        this.eventParameterId = 0;
        this.oldValue = null;
        this.newValue = null;
        this.receivedDtm = new Date();
    }

    /**
     * Main Ctor
     *
     * @param eventId
     * @param activeAlertInd
     * @param eventDtm
     * @param eventDtmEstimateInd
     * @param controllerOnDurationCnt
     * @param engineRunDurationCnt
     * @param eventLevel
     * @param eventFailureModeCd
     * @param eventParameterId
     * @param oldValue
     * @param newValue
     */
    public DeviceEvent(int eventId, boolean activeAlertInd, Date eventDtm, boolean eventDtmEstimateInd, long controllerOnDurationCnt, long engineRunDurationCnt, short eventLevel, short eventFailureModeCd, int eventParameterId, byte[] oldValue, byte[] newValue) {

        //set data
        this.eventId = eventId;
        this.activeAlertInd = activeAlertInd;
        this.eventDtm = eventDtm;
        this.eventDtmEstimateInd = eventDtmEstimateInd;
        this.controllerOnDurationCnt = controllerOnDurationCnt;
        this.engineRunDurationCnt = engineRunDurationCnt;
        this.eventLevel = eventLevel;
        this.eventFailureModeCd = eventFailureModeCd;
        this.eventParameterId = eventParameterId;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.receivedDtm = new Date();
    }

    //Factory methods
    public static DeviceEvent MirrorActiveEvent(DeviceEvent sourceEvent) {
        //Return a newly constructed DeviceEvent
        return new DeviceEvent(
                sourceEvent.getEventId(),
                //Flip the active state
                !sourceEvent.isActiveAlertInd(),
                //Now
                new Date(),
                sourceEvent.isEventDtmEstimateInd(),
                sourceEvent.getControllerOnDurationCnt(),
                sourceEvent.getEngineRunDurationCnt(),
                sourceEvent.getEventLevel(),
                sourceEvent.getEventFailureModeCd(),
                sourceEvent.getEventParameterId(),
                sourceEvent.getOldValue(),
                sourceEvent.getNewValue());
    }

    /**
     * Creates an active event stamped with the current time and no values.
     */
    public static DeviceEvent CreateActiveEvent(int eventId) {
        //Pass it on
        return new DeviceEvent(eventId, true);
    }

    //static decoder
    /**
     * Decode respond from device into an event object
     *
     * @param device Device we're getting the event from
     * @param cb Buffer from the device
     */
    public static DeviceEvent decode(ByteBuf cb, IDevice device, boolean onCueActiveAlert, Date timeOfDeviceRespond) {

        // Fixed part of an event: 2 (id) + 8 (date) + 8 (controller counter) + 8 (engine counter)
        // + 2 (level) + 2 (failure mode) + 2 (object id) + 2 (parameter id) + 4 (first value
        // length) = 38 bytes. At least 4 more come for the second value length.
        assert (41 < cb.readableBytes());
        //extract data from device
        //The sequence of the reads is:
        //         1) event ID
        //         2) event date/time
        //         3) controller on duration
        //         4) engine run duration
        //         5) event level
        //         6) event failure mode
        //         7) object ID
        //         8) parameter ID
        //         9) old value (if any)
        //        10) new value (if any)

        //NOTE: The date/time field is a count of 100-ns ticks
        Date readEventDtm = null;
        // The read order must follow the wire layout. Every field is read even when its value is
        // not used, so the next event starts at the right byte.
        int eventId = cb.readShort();
        long readEventDtmRawValue = cb.readLong();
        boolean eventDtmEstimateInd = false;
        long readControllerOnCounterValue = cb.readLong();

        //Offset between the device tick origin and the Java epoch, in seconds
        long secondsToEpoch = 62135600400L;
        //Raw values below 2^59 are not treated as a valid date/time
        if (readEventDtmRawValue >= (1l << 59l)) {
            //epoch offset in ticks
            long epoch = secondsToEpoch * 10000000L;
            //"A 64-bit value that represents the date of the event, expressed as the number of ticks that have elapsed since 12:00:00 midnight, January 1, 0001."

            long millisOffsetGMT = 3600000L;
            // For a non-zero offset the correction is sign * 3600000 * (|minutes| + 1). For
            // example, +2 minutes gives 10800000 ms.
            long minutesOffsetGMT = (TDateTime.getLocalTimezoneOffset() / 60L);
            //Convert offset to milliseconds
            if (0L != minutesOffsetGMT) {
                int sign = (minutesOffsetGMT >= 0L) ? 1 : -1;
                millisOffsetGMT = sign * (millisOffsetGMT * (Math.abs(minutesOffsetGMT) + 1));
            }

            //Calculated the event date/time
            readEventDtm = new Date((readEventDtmRawValue - epoch) / 10000L - (millisOffsetGMT));

        } else if (onCueActiveAlert) {
            //Use the respond date/time
            readEventDtm = timeOfDeviceRespond;
        } else if (device.has(Identifiers.DeviceConnectionState.ConnectedNormally)) {
            //If we connected normally use timeOfDevice respond as we know the device was working
            readEventDtm = timeOfDeviceRespond;
        } else {
            //If the Controller counter is valid, estimate the date/time
            if (Long.MAX_VALUE != readControllerOnCounterValue) {
                // Estimate: the respond time, minus the total operation time, plus the
                // controller-on counter. If the parameter is absent the event time stays null.
                short parameterId = 1504; //GensetControllerTotalOperationTime
                //If we have the value, calculate the time
                if (device.hasParameter(parameterId)) {
                    //Get a buffer to put the data for conversion
                    ByteBuf cbConvert = MyChannelBuffers.buffer(8, 0);
                    //set the data
                    cbConvert.writeBytes(device.getParameterData(parameterId));
                    //Our data is in tenths of hours
                    double gensetControllerOperationTime = (double) cbConvert.readInt();
                    // The parameter is in tenths of hours, so 125 becomes 12.5 h, which is
                    // 45000000 ms.
                    gensetControllerOperationTime /= 10.0;
                    //Subtract the operation time from the respond time and add the controller on counter (ticks to milliseconds)
                    readEventDtm = new Date(timeOfDeviceRespond.getTime() - (long) (gensetControllerOperationTime * 3600000.0) + (readControllerOnCounterValue / 10000L));
                    eventDtmEstimateInd = true;
                }
            }

            //This might be null
        }
        //Sanity check if the counter is negative
        if (readControllerOnCounterValue < 0) {
            // Negative counters are clamped to 0. Otherwise ticks are divided by 10^7 to get
            // seconds, so 36000000000 ticks is 3600 s.
            readControllerOnCounterValue = 0;
        } else {
            //Convert from 100-ns ticks to seconds
            readControllerOnCounterValue = readControllerOnCounterValue / 10000000L;
        }

        // The engine counter is converted from 100-ns ticks to seconds before it is clamped,
        // unlike the controller counter.
        long readEngineRunDuration = cb.readLong() / 10000000L;

        //Sanity check if the counter is negative
        if (readEngineRunDuration < 0) {
            readEngineRunDuration = 0;
        }

        short eventLevel = cb.readShort();
        short eventFailureModeCd = cb.readShort();
        short objectId = cb.readShort();
        // A non-zero object id aborts decoding even when assertions are disabled.
        assert 0 == objectId;
        if (0 != objectId) {
            throw new java.lang.AssertionError("Expected objectId of 0, actual: " + objectId);
        }
        int eventParameterId = cb.readUnsignedShort();
        //should be old value followed by new value

        byte[] oldValueBytes = readParameter(cb);
        byte[] newValueBytes = readParameter(cb);
        //return the decoded event
        return new DeviceEvent(eventId, onCueActiveAlert, readEventDtm, eventDtmEstimateInd, readControllerOnCounterValue, readEngineRunDuration, eventLevel, eventFailureModeCd, eventParameterId, oldValueBytes, newValueBytes);
    }

    /**
     * Reads one length-prefixed value. A negative length skips |length| bytes and returns null;
     * for example, -3 skips 3 bytes. A length of 0 returns an empty array.
     */
    static byte[] readParameter(ByteBuf cb) {
        byte[] value = null;

        // A truncated buffer raises AssertionError rather than an IndexOutOfBoundsException.
        if (cb.readableBytes() < 4) {
            throw new AssertionError("buffer size = " + cb.readableBytes() + " expected to be greater than or equal to 4");
        }

        int length = cb.readInt();
        if (0 > length) {
            if (cb.readableBytes() < Math.abs(length)) {
                throw new AssertionError("buffer size = " + cb.readableBytes() + " expected to be greater than inverse of " + length);
            }

            //skip the ignored value
            cb.readerIndex(cb.readerIndex() - length);
        } else {
            if (cb.readableBytes() < Math.abs(length)) {
                throw new AssertionError("buffer size = " + cb.readableBytes() + " expected to be greater than " + length);
            }

            value = new byte[length];
            //read value
            cb.readBytes(value);

        }

        return value;
    }

    //Accessors
    /**
     * Get if the event is an active alert or an archived event
     *
     * @return return if the event is active
     */
    public boolean isActiveAlertInd() {
        return this.activeAlertInd;
    }

    /**
     * Get the controller on duration count (in seconds)
     *
     * @return the controller on duration count
     */
    public long getControllerOnDurationCnt() {
        return this.controllerOnDurationCnt;
    }

    /**
     * Get the event engine run duration count (in seconds)
     *
     * @return the event engine run duration count
     */
    public long getEngineRunDurationCnt() {
        return this.engineRunDurationCnt;
    }

    /**
     * Get the event date/time
     *
     * @return the event date/time
     */
    public Date getEventDtm() {
        // A null event date, which happens when no estimate was possible, is reported as the time
        // of the call. It is not stored.
        if (null == this.eventDtm) {
            return new Date();
        }

        return this.eventDtm;
    }

    /**
     * Gets the date time estimatption indicator
     *
     * @return returns true if the date/time was estimated, false otherwise
     */
    public boolean isEventDtmEstimateInd() {
        return eventDtmEstimateInd;
    }

    public short getEventFailureModeCd() {
        return eventFailureModeCd;
    }

    /**
     * Get the event identification
     *
     * @return the event identification value
     */
    public int getEventId() {
        return this.eventId;
    }

    public short getEventLevel() {
        return eventLevel;
    }

    /**
     * Get the event parameter ID value This value corresponds to any parameter associated with the
     * event
     *
     * @return the event parameter ID value
     */
    public int getEventParameterId() {
        return this.eventParameterId;
    }

    public byte[] getNewValue() {
        return newValue;
    }

    public byte[] getOldValue() {
        return oldValue;
    }

    public Date getReceivedDtm() {
        return receivedDtm;
    }

    @Override
    public int hashCode() {
        // Must stay consistent with equals: it covers the same five fields.
        int hash = 7;
        hash = 53 * hash + this.eventId;
        hash = 53 * hash + (this.activeAlertInd ? 1 : 0);
        hash = 53 * hash + this.eventParameterId;
        hash = 53 * hash + Arrays.hashCode(this.oldValue);
        hash = 53 * hash + Arrays.hashCode(this.newValue);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DeviceEvent other = (DeviceEvent) obj;
        if (other.getEventId() != this.getEventId()) {
            return false;
        }
 
        if (other.isActiveAlertInd() != this.isActiveAlertInd()) {
            return false;
        }
        if (other.getEventParameterId() != this.getEventParameterId()) {
            return false;
        }
        if (!Arrays.equals(other.getOldValue(), this.getOldValue())) {
            return false;
        }
        if (!Arrays.equals(other.getNewValue(), this.getNewValue())) {
            return false;
        }
        return true;
    }
}
