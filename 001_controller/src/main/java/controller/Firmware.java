/*
 * Holds a firmware image and the device it is meant for. Data, version, product and compatibility
 * queries go to a request-level firmware object, and the changed handler fires with a null event
 * whenever the image or target device is replaced.
 */
package controller;

import javafx.event.EventHandler;

import kohler.oncue.IDevice;

public class Firmware {
	String fileFullPath;
	kohler.power.request.Firmware firmware = new kohler.power.request.Firmware();
	IDevice targetDevice;
	
	EventHandler changed;
	
	public void setOnChanged(EventHandler eh)
	{
		changed = eh;
	}
	
	public String getFileFullPath()
	{
		return fileFullPath;
	}

	public void setFileFullPath(String path)
	{
		fileFullPath = path;
		// Loading a path replaces the image through setData, so listeners hear about the new file
		// contents.
		setData(Helper.read(fileFullPath));
	}
	
	public byte[] getData()
	{
		return firmware.getData();
	}

	public void setData(byte[] data)
	{
		firmware.setData(data);
		
		if (null != changed)
			changed.handle(null);
	}


	public String getVersion()
	{
		return firmware.getVersion();
	}
	
	public void setTargetDevice(IDevice device)
	{
		targetDevice = device;
		
		if (null != changed)
			changed.handle(null);		
	}
		
	/**
	 * Checks against whatever device was last set, so call setTargetDevice before relying on this
	 * result.
	 */
	public int getCompatibility()
	{
		return firmware.isCompatableWith(targetDevice);		
	}
	
	public int getPhysicalProductId()
	{
		return targetDevice.getProduct();
	}
	
	
	public int getProduct()
	{
		return firmware.getProduct();
	}
}
