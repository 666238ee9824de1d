/*
 * Picks a readable form for bytes of unknown type by their length, handing 2-, 4- and 8-byte
 * arrays to the integer formats and decoding any other length as UTF-8 text; encoding raises
 * SendRequestException.
 */
package kohler.oncue.midtierservice.datatype;

import exception.SendRequestException;

import java.io.UnsupportedEncodingException;

import kohler.oncue.Identifiers;

public class TUnkown implements IDataType {
	@Override
	public String toString(byte[] bytes, int divider) {
		// Null and empty input both render as an empty string.
		if(null == bytes)
			return "";
		
		if(bytes.length == 0)
			return "";
		
		if(bytes.length == 2)
			return DataType.Int16.toString(bytes, divider);
		
		if(bytes.length == 4)
			return DataType.Int32.toString(bytes, divider);

		if(bytes.length == 8)
			return DataType.Int64.toString(bytes, divider);
		
		try {
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			return ex.getMessage();
		}
	}

	@Override
	public byte[] toBytes(String strValue, int divider) throws SendRequestException {
		throw new SendRequestException(Identifiers.HostError.ToBytesOfDataTypeNotSupportedYet);
	}
}
