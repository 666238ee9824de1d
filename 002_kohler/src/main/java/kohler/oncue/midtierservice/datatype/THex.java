/*
 * IDataType for byte values written as hex. toString gives two uppercase digits for each byte, for
 * example {0x0A, 0xFF} becomes "0AFF", and toBytes parses such text back. divider is ignored in
 * both directions.
 */
package kohler.oncue.midtierservice.datatype;

import exception.SendRequestException;

import kohler.oncue.Identifiers;

/**
 * Bytes written as hex text, two digits a byte, e.g. a password hash "0A1B..".
 */
public class THex implements IDataType {
	@Override
	public String toString(byte[] bytes, int divider) {
		StringBuilder rv = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			rv.append(String.format("%02X", b & 0xFF));
		}
		return rv.toString();
	}

	@Override
	public byte[] toBytes(String strValue, int divider) throws SendRequestException {
		// A null or odd-length string is rejected; an empty string gives an empty array.
		if (null == strValue || 0 != strValue.length() % 2) {
			throw new SendRequestException(Identifiers.HostError.RequestConstructionInvalidBytesParameter);
		}
		byte[] rv = new byte[strValue.length() / 2];
		for (int i = 0; i < rv.length; i++) {
			// Character.digit accepts both cases and returns -1 for anything else, so "0G" is
			// rejected.
			int high = Character.digit(strValue.charAt(2 * i), 16);
			int low = Character.digit(strValue.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new SendRequestException(Identifiers.HostError.RequestConstructionInvalidBytesParameter);
			}
			// For "A1": 10 << 4 | 1 = 161, stored as the byte -95.
			rv[i] = (byte) (high << 4 | low);
		}
		return rv;
	}
}
