/*
 * Reads a 4-byte little-endian int as a flag rendered "0" or "1"; conversion from text is not
 * offered and raises SendRequestException.
 */
package kohler.oncue.midtierservice.datatype;

import exception.SendRequestException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kohler.oncue.Identifiers;

public class TBoolean implements IDataType {
	@Override
	public String toString(byte[] bytes, int divider) {
		String rv = null;
		if(4 == bytes.length) {
            int v = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
            // Any nonzero value renders as "1", e.g. bytes 02 00 00 00 give 2 and so "1".
            rv = (0==v)?("0"):("1");
        } else {
            rv = "wrong size: expect 4 bytes, got "+bytes.length+" bytes";
        }
        return rv;
	}

	@Override
	public byte[] toBytes(String strValue, int divider) throws SendRequestException {
		throw new SendRequestException(Identifiers.HostError.ToBytesOfDataTypeNotSupportedYet);
	}
}
