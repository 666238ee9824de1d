/*
 * Converts between a 4-byte little-endian int and decimal text, scaling the decoded value by the
 * divider; the encoder ignores the divider.
 */
package kohler.oncue.midtierservice.datatype;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TInt16 implements IDataType {
	
	@Override
	public String toString(byte[] bytes, int divider) {
        String rv = null;
        if(4 == bytes.length) {
            int v = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
            // Bytes E8 03 00 00 are 1000: divider 1 gives "1000", divider 10 gives "100.0".
            if(1 != divider) {
            	float f = ((float)v) / divider;
            	rv = Float.valueOf(f).toString();
            } else {
            	rv = Integer.valueOf(v).toString();
            }
        } else {
            rv = "wrong size: expect 4 bytes, got "+bytes.length+" bytes";
        }
        return rv;
    }

	@Override
	public byte[] toBytes(String strValue, int divider) {
		byte[] rv = null;
		// Only plain base-10 integers parse, so "1.5" throws NumberFormatException; "300" encodes
		// as 2C 01 00 00.
		int iValue = Integer.parseInt(strValue, 10);
		ByteBuffer bb =ByteBuffer.allocate(4);
		bb.order(ByteOrder.LITTLE_ENDIAN).putInt(iValue);
		rv = bb.array();
		return rv;
	}
}
