/*
 * Decodes an 8-byte little-endian long as decimal text, optionally divided by the divider;
 * encoding from text raises SendRequestException.
 */
package kohler.oncue.midtierservice.datatype;

import exception.SendRequestException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kohler.oncue.Identifiers;

public class TInt64 implements IDataType {
	@Override
	public String toString(byte[] bytes, int divider) {
		String rv = null;
        if(8 == bytes.length) {
            long v = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getLong();
            if(1 != divider) {
            	// The long is narrowed to float before dividing, keeping about seven significant
            	// digits, so large values lose their low digits whenever the divider is not 1.
            	float f = ((float)v) / divider;
            	rv = Float.valueOf(f).toString();
            } else {
            	rv = Long.valueOf(v).toString();
            }
        } else {
            rv = "wrong size: expect 8 bytes, got "+bytes.length+" bytes";
        }
        return rv;
	}

	@Override
	public byte[] toBytes(String strValue, int divider) throws SendRequestException {
		throw new SendRequestException(Identifiers.HostError.ToBytesOfDataTypeNotSupportedYet);
	}
}
