/*
 * Groups fixed integer constants; being compile-time constants, their values get inlined wherever
 * referenced.
 */
package localService;

public class Const {
	public static final int KohlerCompanyVendorID = 7728;
	public static final int FirmwareSignature = 556338766;
	public static final int ParameterIdForFirmwareVersion = 1002;
}
