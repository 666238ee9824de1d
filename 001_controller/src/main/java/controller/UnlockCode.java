/*
 * Maps a numeric unlock response from the device to an UnlockDeviceResponse value. It also
 * notifies an optional changed handler whenever data is set, though it keeps no data, so getData
 * always returns null.
 */
package controller;

import javafx.event.EventHandler;

import kohler.oncue.IDevice;

public class UnlockCode {

	IDevice targetDevice;
	
	EventHandler changed;
	
	public enum UnlockDeviceResponse {
		None,
		UnlockSuccess,
		UnlockFail,
		UnlockAlready,
    }
	
	public void setOnChanged(EventHandler eh)
	{
		changed = eh;
	}
	
	public byte[] getData()
	{
		return null;
	}

	public void setData(byte[] data)
	{
		if (null != changed)
			changed.handle(null);
	}
	
	public UnlockDeviceResponse getUnlockResult(short response)
	{
		UnlockDeviceResponse result = UnlockDeviceResponse.None;
		
		// device codes: 0 none, 1 correct code, 2 incorrect code, 3 already unlocked
		switch(response)
		{
			case 3:
				result = UnlockDeviceResponse.UnlockAlready;
				break;
				
			case 1:
				result = UnlockDeviceResponse.UnlockSuccess;
				break;
				
			case 2:
				result = UnlockDeviceResponse.UnlockFail;
				break;
				
			case 0:
				result = UnlockDeviceResponse.None;
				break;
			
			// Any code outside 0 to 3 falls through here and yields None, the same as 0.
			default:
				break;
		}
		
		return result;
	}
}
