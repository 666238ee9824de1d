package kohler.power.request;

import exception.SendRequestException;

import io.netty.buffer.ByteBuf;

import java.security.NoSuchAlgorithmException;

import kohler.oncue.IDevice;
import kohler.oncue.Identifiers;
import kohler.oncue.MyChannelBuffers;
import kohler.oncue.Respond;
import kohler.oncue.devicehost.server.ConnectedDevices;
import kohler.oncue.midtierservice.IService;
import kohler.oncue.midtierservice.ServiceRequest;

/**
 * Request for setting device password
 * 
 */
public class SetPasswordRequest 
	extends Request
	{		
	//identifiers
	final static Identifiers.ServiceId SERVICE_ID = Identifiers.ServiceId.SetPassword;
	
	//member variables
	final byte passwordSHA1Hash[];	//SHA-1 hash of the device password
		
	//ctor
	/**
     * Ctor
     * @param sr Service request
     * @throws SendRequestException exception to throw if parameters are invalid
     */
	public SetPasswordRequest(ServiceRequest sr) 
		throws SendRequestException, NoSuchAlgorithmException
		{
		//save service request id
		super(sr.getRequestId());
		
		//validate arguments
		if (null == sr.getBytesParameter())
			{
			// A null byte parameter is rejected here, so encode and the success path never see a
			// missing hash.
			throw new SendRequestException(Identifiers.HostError.RequestConstructionInvalidBytesParameter);
			}
		//save sha1 hash byte sequence
		this.passwordSHA1Hash = sr.getBytesParameter();
		}
		
	/**
	 * Wire layout: 2-byte service code, 2 zero bytes, then the hash. The 24-byte size fits a
	 * 20-byte SHA-1 digest: 2 + 2 + 20.
	 */
	@Override
	public ByteBuf encode()
		{
		//create a buffer
		ByteBuf cb = MyChannelBuffers.buffer(24);

		//add service code
		cb.writeShort((short)SERVICE_ID.getValue());
		cb.writeShort((short)0);
		cb.writeBytes(this.passwordSHA1Hash);
		return cb;
		}
		
	@Override
	public void onRespondReceived(Respond response, IService callback, IDevice device)
		throws Exception
		{
		// A result id of 0 means the device accepted the password. Only then is the new hash
		// stored and the session dropped.
		if(0 == response.getResultId().shortValue())
			{
			//save new password hash
			device.setPasswordHash(this.passwordSHA1Hash);
			
			// A non-USB session is closed after the password change. A USB session is left open.
			if(! device.isConnectedViaUSB())
				{
				//disconnect if not connected via USB
				ConnectedDevices.getMyChannel(device.getDeviceID()).close();
				}
			}
		
		//invoke base class
		super.onRespondReceived(response, callback, device);
		}
	}
