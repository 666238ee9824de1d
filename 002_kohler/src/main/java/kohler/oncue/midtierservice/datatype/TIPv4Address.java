/*
 * Converts between four raw bytes and dotted-quad text, one decimal octet per byte in array order.
 */
package kohler.oncue.midtierservice.datatype;

public class TIPv4Address implements IDataType {
	@Override
	public String toString(byte[] bytes, int divider) {
        String rv = null;
        if(4 == bytes.length){
        	// Masking with 0xFF prints each byte unsigned, so byte -64 shows as 192.
        	rv = 
        		Integer.toString(bytes[0] & 0xFF)+"."+
        		Integer.toString(bytes[1] & 0xFF)+"."+
        		Integer.toString(bytes[2] & 0xFF)+"."+
        		Integer.toString(bytes[3] & 0xFF);
        } else {
            rv = "wrong size: expect 4 bytes, got "+bytes.length+" bytes";
        }
        return rv;
    }

	@Override
	public byte[] toBytes(String strValue, int divider) {
		// Trailing empty parts are dropped by split, so "1.2.3." yields three parts and is
		// rejected.
		String[] strs = strValue.split("\\.");
    	if(strs.length != 4)
    		throw new UnsupportedOperationException("Don's know who to parse it as IPv4Address: " + strValue);
    	byte[] rv = new byte[4];
    	for(int i = 0; i < 4; i++) 
    		rv[i] = (byte) Integer.parseInt(strs[i]);
		return rv;
	}
}
