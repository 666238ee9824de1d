package kohler.power.respondprocessor;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;
import java.util.Date;

import kohler.oncue.MyChannelBuffers;

/**
 * This class represent an individual parameter that is part of a respond from device
 * 
 */
public class ParameterFromDevice
	{
	//member data
	final int parameterId;
	/**
	 * Quality is stored as read and is never checked here.
	 */
	final short quality;
	final byte[] value;
	final Date creationDtm;
	
	//ctor
	/**
	 * default Ctor
	 * @param parameterId parameter ID
	 * @param quality parameter quality
	 * @param value parameter value
	 */
	public ParameterFromDevice(int parameterId, short quality, byte[] value)
		{
		//save data
		this.parameterId = parameterId;
		this.quality = quality;
		this.value = value;
		
		//save creation time
		creationDtm = new Date();
		}
	
	//accessors
	/**
	 * Get parameter id
	 * @return parameter id
	 */
	public int getParameterId() 
		{
		return parameterId;
		}
	
	/**
	 * Get quality
	 * @return quality
	 */
	public short getQuality() 
		{
		return quality;
		}
	
	/**
	 * Getvalue
	 * @return byte array representation of object
	 */
	public byte[] getValue() 
		{
		// A clone is returned so the caller cannot alter the stored bytes. A null value stays
		// null.
		if (null == value)
			return null;
		//Allow the caller to receive them without worry
		return value.clone();
		}
	
	/**
	 * Get time the object was created
	 * @return date
	 */
	public Date getCreationDtm()
		{
		return this.creationDtm;
		}

	//utility methods
	/**
	 * Get a channel buffer with value set
	 * @return channel buffer
	 */
	public ByteBuf getValueBuffer()
		{
		// The buffer is built straight from the stored array, not from a copy.
		return MyChannelBuffers.buffer(value);
		}

	/**
	 * encodes the current parameter as a byte array of parameter identifier, value length and value.
	 * The object identifier and quality are not included.
	 * 
	 * @return byte array of the given parameter
	 */
	public byte[] encode()
		{
		// Output is a 2-byte id, a 4-byte length, then the value. It does not include the object
		// id or quality. A null value throws here.
		ByteBuf cb = MyChannelBuffers.buffer(6 + this.value.length, 0);
		cb.writeShort((short)parameterId);
		cb.writeInt(value.length);
		cb.writeBytes(this.value);

		return cb.array();
		}
	
	//read from device
	/**
	 * Read a parameter from a channel buffer
	 *
	 * @param cb channel buffer
	 * @return read parameter as a object
	 */
	public static ParameterFromDevice decode(ByteBuf cb)
		{
		//sanity check
		assert(10 <= cb.readableBytes());
		//get object id, never used
		int intValue = cb.readShort();
		// The object id is only checked when assertions are enabled, unlike DeviceEvent.
		assert(0 == intValue);
        
		//get parameter id
		int s_parameterId = cb.readUnsignedShort();
		//quality
		short s_quality = cb.readShort();
		byte[] s_value = null;
		//get length of this parameter.
		// The length is not positive if the value is to be ignored.
		int length = cb.readInt();
		// Any length of 0 or less skips |length| bytes and leaves the value null, so a zero length
		// also gives null.
		if (0 >= length) //parameter value is ignored
			{
			assert(cb.readableBytes() >= -length);
			//skip past the ignored bytes, the value stays null
			cb.readerIndex(cb.readerIndex() - length);
			}
		else
			{
			assert(cb.readableBytes() >= length);
			
			s_value = new byte[length];
			//read value
			cb.readBytes(s_value);
			}
        

		return (new ParameterFromDevice(s_parameterId, s_quality, s_value));
		}

	//public utility
	/**
	 * Compares only the values, since parameters that share the same ID could have different values
	 *
	 * @param obj parameter
	 * @return equals or not
	 */
	public boolean valueEquals(Object obj)
		{
		//return false if the object is null
		if (obj == null) 
			{
			return false;
			}
		//see if the objects are the same class
		if (getClass() != obj.getClass()) 
			{
			return false;
			}
		//actual parameter
		final ParameterFromDevice other = (ParameterFromDevice) obj;
		//if not the same value
		if (!Arrays.equals(this.value, other.value))
			{
			return false;
			}
		//it's true
		return true;
		}
	}
