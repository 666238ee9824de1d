/*
 * Returns one fixed message for any input instead of decoding, and rejects text-to-bytes
 * conversion with SendRequestException.
 */
package kohler.oncue.midtierservice.datatype;

import exception.SendRequestException;

import kohler.oncue.Identifiers;

public class TVersion16 implements IDataType {
    @Override
    public String toString(byte[] bytes, int divider) {
        return "Version16 toString method not implemented";
    }

	@Override
	public byte[] toBytes(String strValue, int divider) throws SendRequestException {
		throw new SendRequestException(Identifiers.HostError.ToBytesOfDataTypeNotSupportedYet);
	}
}
