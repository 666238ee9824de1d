/*
 * Enumerates the supported value formats, each bound to one IDataType converter, and forwards
 * string and byte conversion calls to that converter, so callers pick a format by constant.
 */
package kohler.oncue.midtierservice.datatype;

import exception.SendRequestException;

public enum DataType {
    Int16(new TInt16()),
	Int32(new TInt32()),
	Int64(new TInt64()),
	DateTime(new TDateTime()),
	Boolean(new TBoolean()),
	String(new TString()),
	Enum(new TEnum()),
	Version(new TVersion()),
	Version16(new TVersion16()),
	IPv4Address(new TIPv4Address()),
	ProductId(new TProductId()),
	Unkown(new TUnkown());
	
	final IDataType type;
	private DataType(IDataType type) {
		this.type = type;
	}
	public String toString(byte[] bytes, int divider) {
        try {
	        return type.toString(bytes, divider);
        }catch(AbstractMethodError e) {
        	// Reached when the converter call fails with AbstractMethodError; the error becomes
        	// this fixed text instead of propagating.
        	return "oops";
        }
	}
	public byte[] toBytes(String string, int divider) throws SendRequestException {
		return type.toBytes(string, divider);
	}
}
