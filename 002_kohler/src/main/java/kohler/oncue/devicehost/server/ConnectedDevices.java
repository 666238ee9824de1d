/*
 * Keeps a static registry from each live Netty Channel to its TransactionManager and routes
 * mid-tier service requests to the channel of the target device. requestReceived is called from
 * the request source's thread; it finds the entry by device id, builds a Request and asks that
 * TransactionManager to send it, reporting progress and errors to a respond sink. set and remove
 * raise deviceListChanged, and updateDeviceList uses that flag together with a 5000 ms cache
 * timeout to decide whether to rebuild a caller's device list. Registry reads and writes
 * synchronize on the class.
 */
package kohler.oncue.devicehost.server;

import exception.SendRequestException;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kohler.oncue.IDevice;
import kohler.oncue.IRequest;
import kohler.oncue.Identifiers;
import kohler.oncue.midtierservice.EmptyService;
import kohler.oncue.midtierservice.IService;
import kohler.oncue.midtierservice.ServiceRequest;
import kohler.power.request.Request;

import utils.ChannelLocal;

/**
 *
 * this is class to keep a map between Channel and ConnectedDevice for each
 * connected device. it was thread safe
 */
public class ConnectedDevices
{
    /**
     * pickRespondSink always uses the first sink added here, so any later ones are never chosen.
     */
    static List<IService> respondSinks = new ArrayList();
    /**
     * Raised by set and remove, cleared when updateDeviceList rebuilds; getDeviceListChanged reads
     * it without the class lock.
     */
    static boolean deviceListChanged = false;
    static Date lastUpdate = new Date();
    /**
     * Milliseconds after lastUpdate past which updateDeviceList rebuilds even when no device was
     * added or removed.
     */
    static int updateCacheTimeout = 5000;
    
    public static void addRespondSink(IService respondSink) {
        respondSinks.add(respondSink);
    }

    static IService pickRespondSink() {
        //which one should be picked????????????
        
        
        if(respondSinks.isEmpty())
            return new EmptyService();
        return respondSinks.get(0);
    }
    
    
    static final ChannelLocal<TransactionManager> CONNECTED_CHANNELS = new ChannelLocal<>();

    public static synchronized TransactionManager set(
            Channel channel, TransactionManager value)
    {
        
        // The sink is assigned at registration, so a TransactionManager must pass through set
        // before sendRequest or response handling uses its sink.
        value.setRespondSink(pickRespondSink());
        
                
        deviceListChanged = true;
        return CONNECTED_CHANNELS.set(channel, value);
    }


    public static synchronized TransactionManager remove(Channel channel)
    {
        deviceListChanged = true;
        return CONNECTED_CHANNELS.remove(channel);
    }

    public static synchronized TransactionManager get(Channel channel)
    {
        return CONNECTED_CHANNELS.get(channel);
    }

    /**
     * Linear scan that returns the first entry whose manager reports this device id, or null; a
     * manager without a device reports -1, so a lookup for -1 can match it.
     */
    private static synchronized Map.Entry<Channel, TransactionManager> get(int deviceId)
    {
        for (Map.Entry<Channel, TransactionManager> entry : CONNECTED_CHANNELS)
        {
            if (entry.getValue().getDeviceID() == deviceId)
                return entry;
        }

        return null;
    }
    
    /**
     * Not synchronized itself: each request takes the class lock separately, so other registry
     * calls may interleave between requests of one batch.
     */
    public static void requestReceived(List<ServiceRequest> requests) {
        for(ServiceRequest request : requests) {
            requestReceived(request);
        }
    }
    
    /**
     * this function was called by other thread
     * @param serviceRequest 
     */
    public synchronized static void requestReceived(ServiceRequest serviceRequest)
    {
        // Progress is marked before the lookup, so a request for an absent device is first
        // reported as in progress and then given DeviceNotConnected.
        pickRespondSink().setRequestProcessingProgress(serviceRequest.getRequestId());

        Map.Entry<Channel, TransactionManager> entry = get(serviceRequest.getDeviceId());

        if (null == entry)
        {
            pickRespondSink().setResult(serviceRequest.getRequestId(), Identifiers.HostError.DeviceNotConnected);
        }
        else
        {
            try
            {
                IRequest request = Request.create(serviceRequest);
                // False means the manager is busy (a write in flight, or an outstanding request
                // still expecting its single response) or ran out of transaction ids; the sink
                // then rolls the request back instead of recording a result.
                if (!entry.getValue().sendRequest(request, entry.getKey()))
                {
                    pickRespondSink().rollbackRequestProcessing(request.getRequestId());
                }
            }
            catch (SendRequestException ex)
            {
                Logger.getLogger(ConnectedDevices.class.getName()).log(Level.SEVERE, null, ex);
                pickRespondSink().setResult(serviceRequest.getRequestId(), ex.getReason());
            }
            catch (Exception ex)
            {
                // Any other failure, including one thrown by Request.create, is reported as
                // RequestConstructionFailed.
                Logger.getLogger(ConnectedDevices.class.getName()).log(Level.SEVERE, null, ex);
                pickRespondSink().setResult(serviceRequest.getRequestId(), Identifiers.HostError.RequestConstructionFailed);
            }
        }

    }



    /**
     * this function is to be called by other thread.
     * @param tm
     * @return
     */
    public synchronized static Channel getMyChannel(TransactionManager tm)
    {
        // Matches with equals over every entry; returns null when this manager is not registered.
        for (Map.Entry<Channel, TransactionManager> entry : CONNECTED_CHANNELS)
        {
            if (entry.getValue().equals(tm))
                return entry.getKey();
        }

        return null;
    }

    public synchronized static Channel getMyChannel(int deviceId)
    {
        Map.Entry<Channel, TransactionManager> tm = get(deviceId);

        // Precondition: a device with this id must be registered, otherwise get returns null and
        // getKey throws NullPointerException.
        return tm.getKey();
    }
    
  
    public synchronized static void updateDeviceList(List<IDevice> devices) {
        Date curDate = new Date();
        long timeSpan = curDate.getTime() - lastUpdate.getTime();
        // Example: with no add or remove since the last rebuild, a call 3000 ms later leaves the
        // list untouched, while one 6000 ms later rebuilds it.
        boolean deviceCacheExpired= timeSpan > updateCacheTimeout;
        
        
        // Locking the caller's list as well as the class means other code synchronizing on that
        // list sees either the old or the fully rebuilt contents.
        synchronized(devices) {
            if(deviceListChanged ||  deviceCacheExpired)
            {
                devices.clear();


                for (Map.Entry<Channel, TransactionManager> entry : CONNECTED_CHANNELS)
                {
                    if(null != entry.getValue().getDevice())
                        devices.add(entry.getValue().getDevice());
                }
                lastUpdate = new Date();
                deviceListChanged = false;
            }
        }
        
    }
    
    public static boolean getDeviceListChanged() {
        return deviceListChanged;
    }
    
    /**
     * Builds a new list on every call, skipping entries whose manager or device is null; unlike
     * updateDeviceList it neither reads nor clears deviceListChanged.
     */
    public synchronized static List<IDevice> getDeviceList() {
        List<IDevice> devices = new ArrayList();

        for (Map.Entry<Channel, TransactionManager> entry : CONNECTED_CHANNELS)
        {
            if(null != entry.getValue()) {
                if(null != entry.getValue().getDevice())
                    devices.add(entry.getValue().getDevice());
            }
        }

        return devices;
    }
    

}
