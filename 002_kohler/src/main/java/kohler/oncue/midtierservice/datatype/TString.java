/*
 * Converts between text and UTF-8 bytes in both directions; the divider is ignored.
 */
package kohler.oncue.midtierservice.datatype;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class TString implements IDataType {
	@Override
	public String toString(byte[] bytes, int divider) {
		try {
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			// Java guarantees UTF-8 support, so this branch is not expected to run.
			return ex.getMessage();
		}
	}

	@Override
	public byte[] toBytes(String strValue, int divider) {
		return strValue.getBytes(StandardCharsets.UTF_8);
	}
}
