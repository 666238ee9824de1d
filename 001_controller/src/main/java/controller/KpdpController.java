/*
 * Connects the UI to a local device service. The constructor creates a Device and subscribes to
 * its connection state. It then starts a background thread that bootstraps the USB link against
 * the device's local service. Each device or USB callback is moved onto the JavaFX application
 * thread, updates the connection flags there and then calls the matching optional handler.
 * Parameter, version, password and unlock calls pass straight through to the Device.
 */
package controller;

import javafx.application.Platform;
import javafx.event.EventHandler;

import kohler.oncue.IDevice;
import kohler.oncue.Identifiers;
import kohler.oncue.midtierservice.ADataBaseConnection;

import localService.Device;
import localService.IConnectionStateListener;

import io.netty.buffer.ByteBuf;

import usbAdapter.IUsbStatusListener;

public class KpdpController {
	private Device device;

	/**
	 * The callbacks keep these consistent: connected sets only isConnected, connecting sets only
	 * isConnecting, and disconnected clears both.
	 */
	private boolean isConnected = false;
	private boolean isConnecting = false;
	/**
	 * Set by updateFirmware and cleared by the next connecting callback, which the code treats as
	 * the end of the update.
	 */
	private boolean isUpdatingFirmware = false;
	
	EventHandler onConnect;
	EventHandler onDisconnect;
	EventHandler onConnecting;
	EventHandler onFirmwareUpdateComplete;
	EventHandler onUsbAccessDenied;
	EventHandler onUsbNotReady;
	EventHandler onSecondInstanceLaunch;
	
	/**
	 * Receives request, result and buffer from the device, always delivered on the JavaFX thread.
	 */
	ServiceRespondEventHandler onServiceRespond;
	
	public void setOnConnect(EventHandler eh)
	{
		onConnect = eh;
	}
	
	public void setOnConnecting(EventHandler eh)
	{
		onConnecting = eh;
	}
	
	public void setOnDisconnect(EventHandler eh)
	{
		onDisconnect = eh;
	}

	public void setOnUsbAccessDenied(EventHandler eh)
	{
		onUsbAccessDenied = eh;
	}
	
	public void setOnUsbNotReady(EventHandler eh)
	{
		onUsbNotReady = eh;
	}
	
	public void setOnServiceRespond(ServiceRespondEventHandler eh)
	{
		onServiceRespond = eh;
	}
	
	public void setOnSecondInstanceLaunch(EventHandler eh)
	{
		onSecondInstanceLaunch = eh;
	}
	
	 public KpdpController()
	 {
		 device = new Device();
		 
		 // The listener is subscribed before the bootstrap thread below is started.
		 device.subscribeConnectionState(new IConnectionStateListener(){

			@Override
			public void bindToHostFailed() {
				// Every callback hops to the JavaFX application thread through Platform.runLater,
				// so handlers may touch the UI and these callbacks change the flags only on that
				// thread.
				Platform.runLater(new Runnable() {
		            @Override public void run() {
		            	if (null != onSecondInstanceLaunch)
		            		onSecondInstanceLaunch.handle(null);
		            }});			
			}

			@Override
			public void connected() {
				
				Platform.runLater(new Runnable() {
		            @Override public void run() {
		                isConnected = true;
		                isConnecting = false;
		                
		                if(null != onConnect)
		        		{
		        			onConnect.handle(null);
		        		}}});
	
			}

			@Override
			public void connecting() {
				Platform.runLater(new Runnable() {
		            @Override public void run() {
		                isConnecting = true;
		                isConnected = false;
		                if(null != onConnecting)
		        		{
		        			onConnecting.handle(null);
		        		}
		                
		                // Reaching the connecting state while an update is flagged counts as
		                // completion. The handler fires once, and clearing the flag keeps later
		                // reconnects from firing it again.
		                if(isUpdatingFirmware)
		                {
		                	if(null != onFirmwareUpdateComplete)
		                		onFirmwareUpdateComplete.handle(null);
		                	
		                	isUpdatingFirmware = false;
		                }
		            }});			
			}

			@Override
			public void disconnected() {
				
				Platform.runLater(new Runnable() {
		            @Override public void run() {
		                isConnecting = false;
		                isConnected = false;
		                
		                if(null != onDisconnect)
		        		{
		        			onDisconnect.handle(null);
		        		}
		            }});
	
			}

			@Override
			public void readTimeOut() {
				// A read timeout is reported through onDisconnect but leaves isConnected and
				// isConnecting as they were.
				Platform.runLater(new Runnable() {
		            @Override public void run() {		                
		                if(null != onDisconnect)
		        		{
		        			onDisconnect.handle(null);
		        		}
		            }});	
			}
			
			@Override
			public void serviceRespond(final int request, final int result, final ByteBuf buffer) {
				// The buffer reaches the handler later, on the JavaFX thread, after this callback
				// has already returned.
				Platform.runLater(new Runnable() {
		            @Override public void run() {		                
		                if(null != onServiceRespond)
		                {
		                	onServiceRespond.handle(request, result, buffer);
		                }
		            }});	

				
			}
			
		 });
	 
		 // The USB bootstrap runs on its own thread against localhost port 5254 and shares the
		 // device's local service. Only access-denied and not-ready are forwarded to handlers;
		 // attach, detach and access-obtained are ignored.
		 new Thread(new UHSBootstrap("localhost", 5254, device.getLocalService(), new IUsbStatusListener(){
			
			@Override
			public void accessDenied() {
				Platform.runLater(new Runnable() {
		            @Override public void run() {
		                
		                if(null != onUsbAccessDenied)
		        		{
		                	onUsbAccessDenied.handle(null);
		        		}
		            }});
			}

			@Override
			public void accessObtained() {
				
				
			}

			@Override
			public void attached() {
			
				
			}
			
			@Override
			public void detached() {
			
				
			}

			@Override
			public void usbNotReady() {
				Platform.runLater(new Runnable() {
		            @Override public void run() {
	                
	                if(null != onUsbNotReady)
	        		{
	                	onUsbNotReady.handle(null);
	        		}
	            }});
			}
		})).start();	 
	 }
	 
	 public String getVersion()
	 {		 
		 return device.getVersion();
	 }
	 
	 public Boolean isBootloaderMode()
	 {		 
		 return device.getLocalService().isBootloaderMode();
	 } 
	 
	 /**
	  * The completion handler is stored before the update starts, and the flag is set after
	  * device.updateFirmware returns. Completion is signalled later by the connecting callback,
	  * not by this call.
	  */
	 public void updateFirmware(byte[] firmware, EventHandler eh)
	 {
		 onFirmwareUpdateComplete = eh;
		 device.updateFirmware(firmware);
		 isUpdatingFirmware = true;
	 }
	 
	 public int setPassword(byte[] passwordHash)
	 {
		 return device.setPassword(passwordHash);
	 }
	 
	 public int setUnlockDevice(byte[] code)
	 {
		 return device.unlockDevice(code);
	 }
	 
	 public boolean getIsUpdatingFirmware()
	 {
		 return isUpdatingFirmware;
	 }
	
	 public IDevice getDevice()
	 {
		 return device.getLocalService().getDevice();
	 }
	 
	 public String getParameterValue(int pdiid)
	 {
		 return device.getParameter(pdiid);
	 }
	
	 public String getParameterDislayName(int pdiid)
	 {
		 // Returns null when the device has no description for this id, and the same holds for the
		 // unit name below.
		 ADataBaseConnection.PdiType type = device.getParameterDescription(pdiid);
		 if(null == type)
			 return null;
		 
		 return type.getDisplayName();
	 }
	 
	 public String getParameterUnitName(int pdiid)
	 {
		 ADataBaseConnection.PdiType type = device.getParameterDescription(pdiid);
		 if(null == type)
			 return null;
		 
		 return type.getUnitName();
	 }

	public boolean getIsConnecting() {
		return isConnecting;
	}
	
	public void setIsConnecting(boolean isConnecting) {
		this.isConnecting = isConnecting;
	}
	
	public String getSerialNumber() {
		return getParameterValue(kohler.oncue.Device.GENSET_SERIAL_NUMBER);
	}
	
	public String getServerName() {
		return getParameterValue(10007);
	}
	
	public String getProductId() {
		return getParameterValue(Identifiers.ParameterIdForProduct);
	}
	
	public boolean getMediaConnected() {
		// Only the string "1" (case ignored) gives true; null or any other value gives false. The
		// same check is used for the network flag below.
		String value = getParameterValue(4019);
		return "1".equalsIgnoreCase(value);
	}
	
	public boolean getNetworkConnectionEstablished() {
		String value = getParameterValue(4018);
		return "1".equalsIgnoreCase(value);
	}
	
	public boolean getIsConnected() {
		return isConnected;
	}

	public String getParameter(int pdiid)
	{		 
		 return device.getParameter(pdiid);
	}
	
	
	public void setIsConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}
}
