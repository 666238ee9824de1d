/*
 * Renders a 4-byte array as an unsigned three-part version string; encoding from text raises
 * SendRequestException.
 */
package kohler.oncue.midtierservice.datatype;

import exception.SendRequestException;

import kohler.oncue.Identifiers;

public class TVersion implements IDataType {
	@Override
	public String toString(byte[] bytes, int divider) {
        String rv = null;
        if(4 == bytes.length){
        	// Only the first three bytes are shown and the fourth is ignored, so 01 02 03 04 gives
        	// "1.2.3".
        	rv = 
        		Integer.toString(bytes[0] & 0xFF)+"."+
        		Integer.toString(bytes[1] & 0xFF)+"."+
        		Integer.toString(bytes[2] & 0xFF);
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
