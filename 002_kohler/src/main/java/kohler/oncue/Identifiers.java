/*
 * Holds protocol constants and enums shared by the device code. ServiceId, SubscribeOptions and
 * DoActionWithArgumentsOptions map wire integers to constants by array position.
 * DeviceConnectionState supplies single-bit flags that Device combines into a bitmask. GensetState
 * compares itself against a 4-byte little-endian parameter value.
 */
package kohler.oncue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Identifiers {
	public static final int KohlerCompanyVendorID = 0x1e30;
	public static final int FirmwareSignature = 556338766;
	/**
	 * Ids 1000 to 1002 are the parameters Device decodes for vendor, product and firmware version.
	 */
	public static final int ParameterIdForVendor = 1000; 
	public static final int ParameterIdForProduct = 1001; 
	public static final int ParameterIdForFirmwareVersion = 1002; 
	public static final int ProductRsa2 = 36;
	public static final int ProductModbusRelayBoard = 436;
	/**
	 * convert relies on declaration order: value v maps to values()[v+1]. Values run 0..9 with
	 * Unknown first, so reordering breaks it.
	 */
	public enum ServiceId{
		Unknown(-1),
		NONE(0),
		SubscribeOld(1),
		SetParameters(2),
		Reset(3),
		UpdateFirmware(4),
		DoAction(5),
		SetPassword(6),
		AttachDevice(7),
		Subscribe(8),
		DoActionWithArguments(9)
		;
		
    private final int value;

    private ServiceId(int value) {
      this.value = value;
    }
    
    /**
     * For example, convert(8) returns values()[9], which is Subscribe. Any value outside 0 to 9,
     * including -1, returns Unknown.
     */
    public static ServiceId convert(int value) {
    	return (0 <= value && 9 >= value) ? ServiceId.values()[value + 1] : ServiceId.Unknown;
    }

    public int getValue() {
      return value;
    }
	}

	public enum HostError{
		/**
		 * Short codes, with Unknown at 0x7fff, the largest positive short.
		 */
		Unknown((short) 0x7fff),
		RequestConstructionInvalidShortParameter((short) 0x1),
		RequestConstructionInvalidIntegerParameter((short) 0x2),
		RequestConstructionInvalidLongParameter((short) 0x4),
		RequestConstructionInvalidBytesParameter((short) 0x8),
		InvalidService((short) 0x100),
		RequestConstructionFailed((short) 0x200),
		RequestConstructionInvalidParameter((short) 0x400),
		DeviceNotConnected((short) 0x0100),
		SendRequestCanceledByNetwork((short) 0x800),
		SendRequestFailedByNetwork((short) 0x1000),
		SetParameterNumericalValueNAN((short)0x2000),
		ToBytesOfDataTypeNotSupportedYet((short)0x4000),
		;

    private final short value;

    private HostError(short value) {
      this.value = value;
    }

    public short getValue() {
      return value;
    }

	}

	public enum SubscribeOptions {
    Unknown(-1),
    NONE(0),
    PublishAllParameters(1),
    PublishAllAlerts(2);

    private final int value;

    private SubscribeOptions(int value) {
      this.value = value;
    }
    
    public static SubscribeOptions convert(Integer value) {
    	// Null or out-of-range input returns Unknown. convert(1) returns values()[2], which is
    	// PublishAllParameters, so this relies on declaration order in the same way as ServiceId.
    	return (null == value) ? SubscribeOptions.Unknown : ((0 <= value && 2 >= value) ? 
    			SubscribeOptions.values()[value + 1] : SubscribeOptions.Unknown);
    }


    public int getValue() {
      return value;
    }
  }


	public enum DoActionWithArgumentsOptions {
    Unknown(-1),
    NONE(0),
    UnlockDevice(1);

    private final int value;

    private DoActionWithArgumentsOptions(int value) {
      this.value = value;
    }

    public static DoActionWithArgumentsOptions convert(Integer value) {
    	// convert(0) returns NONE and convert(1) returns UnlockDevice. Null or any other value
    	// returns Unknown.
    	return (null == value) ? DoActionWithArgumentsOptions.Unknown : ((0 <= value && 1 >= value) ?
    			DoActionWithArgumentsOptions.values()[value + 1] : DoActionWithArgumentsOptions.Unknown);
    }

    public int getValue() {
      return value;
    }
  }

	/**
	 * Apart from None, each value is a distinct power of two, so states can be ORed together. None
	 * is 0, so has(None) and not(None) are both always true.
	 */
	public enum DeviceConnectionState {
		None (0),
		ProductIdObtained (1),
		Subscribing (2),
		GenSetSerialNumberObtained (4),
		ObtainingDeviceId (8),
		DeviceIdObtained (16),
		ReadingInitialDataComplete (32),
		SettingInitialData (64),
		InitialParameterSet (128),
		EventLogSet (256),
		CompletingConnection (512),
		ConnectedNormally (1024),
		SubscribingMessages (2048),
		MessageSubscribed (4096),
		Disconnected (8192),
		Disconnecting (16384),
		ReadTimeOut (32768),
		HeaderRecieved (65536),
		;

		private final int state;

		DeviceConnectionState(int state){
			this.state = state;
		}

		public int get(){
			return this.state;
		}
	};

	public enum RequestState {
		None,
		ReceivedByManager,
		CanNotSend,
		Sending,
		Sent,
		SendFailed,
		SendCanceled,
		RespondReceived,
		RespondProcessed,
		RespondForwarded
	}

	public enum PDI_ID{
		GensetState(0x5bf),
		;

		private final int value;

		private PDI_ID(int value){
			this.value = value;
		}
		/**
		 * These overloads compare the stored id with an int or an Integer. equals(Object) is left
		 * as enum identity.
		 */
		public boolean equals(int intValue) {
			return value == intValue;
		}
		public boolean equals(Integer eventId) {
			return value == eventId.intValue();
		}
	};

	public enum GensetState {
		Off      (0b00000000),
		Idle     (0b00000011),
	  Shutdown (0b00000111),
	  Standby  (0b00001111),
	  ;

	  private final int value;

	  private GensetState(int value) {
	    this.value = value;
	  }

	  public int getValue() {
	    return value;
	  }

		/**
		 * Matches only arrays of exactly four bytes, read as a little-endian int. For example,
		 * {0x0f, 0, 0, 0} is 15 and matches Standby, while null or any other length gives false.
		 */
		public boolean equals(byte[] bytes) {
			if(null == bytes)
				return false;
			if(bytes.length != 4)
				return false;
			int intValue = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
			return this.value == intValue;
		}
	};
}
