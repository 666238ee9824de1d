/*
 * Two-way conversion between raw bytes and text; each implementation decides how the divider
 * applies.
 */
package kohler.oncue.midtierservice.datatype;

import exception.SendRequestException;

public interface IDataType {
	String toString(byte[] bytes, int divider);
	byte[] toBytes(String strValue, int divider) throws SendRequestException;
}
