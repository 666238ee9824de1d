/*
 * Wraps a LocalService for a client: it posts service requests such as password, unlock, reset and
 * firmware update, and it formats cached parameter bytes as text. The text uses parameter
 * definitions loaded once from a serialized class-path resource. Connection state is tracked in
 * the connected and working flags, set by the listener installed on the LocalService; that service
 * holds only one listener, so subscribeConnectionState replaces the constructor's one. A
 * normal-mode firmware update takes two steps: it checks compatibility, keeps the image and
 * requests a reset. When the device later reports connected in bootloader mode, the connected
 * callback sends the kept image.
 */
package localService;

import io.netty.buffer.ByteBuf;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kohler.oncue.Identifiers;
import kohler.oncue.midtierservice.ADataBaseConnection;
import kohler.oncue.midtierservice.ServiceRequest;
import kohler.oncue.midtierservice.datatype.DataType;
import kohler.power.request.Firmware;

import pdi._PdiCodeGenerator;

public class Device {    
    /**
     * Keyed by parameter id and shared by all instances; the static block replaces the whole map
     * with the resource contents.
     */
    private static Map<Integer, ADataBaseConnection.PdiType> pdiToParameterDefinations;
    LocalService localService;
    boolean connected = false;
    /**
     * Stays true while a firmware update runs, so further updateFirmware calls do nothing until a
     * disconnect, a read timeout or a rejected image clears it.
     */
    boolean working = false;
    /**
     * Image kept between the reset request and the bootloader reconnection; cleared once it has
     * been sent.
     */
    byte[] firmware;    
    
    static {
        // Stays empty if the resource can't be read, so every id is then formatted as unknown data.
        pdiToParameterDefinations = new HashMap<>();
        // The name is resolved relative to the package of _PdiCodeGenerator, so the file must sit
        // in the pdi resource folder.
        try (InputStream is = _PdiCodeGenerator.class.getResourceAsStream("parameter.pdi");
                ObjectInputStream input = new ObjectInputStream(is)) {
            // The cast is unchecked; the stored values are only used as PdiType when getParameter
            // or getParameterDescription reads them.
            pdiToParameterDefinations = (Map<Integer, ADataBaseConnection.PdiType>) input.readObject();
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(Device.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Serializes the current PDI map from ADataBaseConnection and returns false on any exception
     * after printing it. The map in this running class does not change; only a later load of the
     * class reads the new file.
     */
    public static boolean generateCode() {
        try {
            // Writes into 002_kohler's resources (run from 002_kohler), where the static block
            // reads it as a resource next to _PdiCodeGenerator.
            try (FileOutputStream fout = new FileOutputStream("src/main/resources/pdi/parameter.pdi");
                    ObjectOutputStream oos = new ObjectOutputStream(fout)) {
                oos.writeObject(ADataBaseConnection.getPdiMap());
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * Installs a listener that only keeps the flags, so they are correct even if no client ever
     * subscribes.
     */
    public Device() {
        localService = new LocalService();
        localService.subscribeConnectionState(new IConnectionStateListener() {
            @Override
            public void bindToHostFailed() {}
            @Override
            public void connected() {
                connected = true;
                // Second step of an update: a connection in bootloader mode with a kept image
                // sends that image.
                if (localService.isBootloaderMode() && null != firmware) {
                    try {
                        Device.this.updateFirmware(firmware);
                    }
                    catch (RuntimeException ex) {
                        throw(ex);
                    }
                }
            }

            @Override
            public void connecting() {}

            @Override
            public void disconnected() {
                connected = false;
                working = false;
            }

            @Override
            public void readTimeOut() {
                connected = false;
                working = false;
            }

            @Override
            public void serviceRespond(int request, int result, ByteBuf buffer) {}
        });
    }

    /**
     * Replaces the constructor's listener, since LocalService keeps only the last one, so each
     * method repeats the flag updates before forwarding to the client.
     */
    public void subscribeConnectionState(IConnectionStateListener connectionStateListener) {
        localService.subscribeConnectionState(new IConnectionStateListener() {
            @Override
            public void bindToHostFailed() {
                connectionStateListener.bindToHostFailed();
            }
            
            @Override
            public void connected() {
                connected = true;
                // The client hears of the connection before the kept image is sent, and any
                // exception from the update reaches this callback's caller.
                connectionStateListener.connected();
                if (localService.isBootloaderMode() && null != firmware) {
                    try {
                        Device.this.updateFirmware(firmware);
                    }
                    catch (RuntimeException ex) {
                        throw(ex);
                    }
                }
            }

            @Override
            public void connecting() {
                connectionStateListener.connecting();

            }

            @Override
            public void disconnected() {
                connected = false;
                working = false;
                connectionStateListener.disconnected();
            }

            @Override
            public void readTimeOut() {
                connected = false;
                working = false;
                connectionStateListener.readTimeOut();
            }

            @Override
            public void serviceRespond(int request, int result, ByteBuf buffer) {
                connectionStateListener.serviceRespond(request, result, buffer);
            }
        });
    }

    public LocalService getLocalService() {
        return localService;
    }
    
    /**
     * Does nothing unless connected and no update is running; bootloader mode sends the image,
     * normal mode validates it and requests a reset.
     */
    public void updateFirmware(byte[] firmware) {
        if (connected && !working) {
            working = true;
            if (localService.isBootloaderMode()) {
                localService.onRequestReceived(localService.createRequest(
                        Identifiers.ServiceId.UpdateFirmware.getValue(),
                        null,
                        null,
                        null,
                        firmware));
                try {
                    // Blocks the calling thread, which may be the connection callback, for five
                    // seconds; working stays true afterwards until the device disconnects.
                    Thread.sleep(5000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                this.firmware = null;
            }
            else {
                // Zero means compatible. Known non-zero codes map to the messages below, and any
                // other non-zero code gives the generic one. working is cleared first so a later
                // call can try again.
                int firmwareIsCompatible = new Firmware(firmware).isCompatableWith(localService.device);
                if (0 != firmwareIsCompatible) {
                    working = false;
                    if (1 == firmwareIsCompatible) {
                        throw new RuntimeException("Firmware data not found.");
                    }
                    else if (-2 == firmwareIsCompatible) {
                       throw new RuntimeException("Firmware version not set, could be a corrupt firmware file.");
                    }
                    else if (2 == firmwareIsCompatible) {
                        throw new RuntimeException("Generator controller not connected.");
                    }
                    else if (-4 == firmwareIsCompatible) {
                        throw new RuntimeException("Generator controller not supported.");
                    }
                    else if (-3 == firmwareIsCompatible) {
                        throw new RuntimeException("Invalid Checksum in firmware file, could be a corrupt firmware file.");
                    }
                    else {
                        throw new RuntimeException("Bad firmware file, or unsupported device.");
                    }
                }
                else {
                    // Kept so the connected callback can send it if the device comes back in
                    // bootloader mode.
                    this.firmware = firmware;
                    localService.onRequestReceived(localService.createRequest(
                            Identifiers.ServiceId.Reset.getValue(),
                            (short) 2,
                            null,
                            null,
                            null));
                }
            }
        }
    }
    
    public String getVersion() {
        if (null == localService.getDevice()) {
            return null;
        }

        return localService.getDevice().getVersion().toString();
    }
    
    /**
     * Set the password for accessing the device.
     * @param passwordHash hash of the password
     * @return The Request ID. 0 if the request could not be posted.
     */
    public int setPassword(byte[] passwordHash) {
        return postToRunningDevice(Identifiers.ServiceId.SetPassword, null, passwordHash);
    }

    /**
     * Unlock the device with its registration code.
     * @param code the code as typed
     * @return The Request ID. 0 if the request could not be posted.
     */
    public int unlockDevice(byte[] code) {
        return postToRunningDevice(Identifiers.ServiceId.DoActionWithArguments,
                Identifiers.DoActionWithArgumentsOptions.UnlockDevice.getValue(), code);
    }

    private int postToRunningDevice(Identifiers.ServiceId service, Integer intParam, byte[] data) {
        // Boolean.FALSE.equals treats a null mode, meaning no device yet, as not running, so
        // nothing is posted.
        if (connected && Boolean.FALSE.equals(localService.isBootloaderMode())) {
            ServiceRequest request =  localService.createRequest(
                        service.getValue(),
                        null,
                        intParam,
                        null,
                        data);
            localService.onRequestReceived(request);
            // Ids start at 1 because the counter is pre-incremented from 0, which lets 0 mean "not
            // posted".
            return request.getRequestId();
        }
        return 0;
    }
    
    /**
     * Returns null when there is no device or the cached bytes are null or empty. Otherwise it
     * formats with the id's definition type, or as unknown data with argument 1 when the id has no
     * definition.
     */
    public String getParameter(int pdiid) {
        if (null == localService.getDevice()) {
            return null;
        }
        byte[] bytes = localService.getDevice().getParameterData(pdiid);
        if (null == bytes) {
            return null;
        }
        if (0 == bytes.length) {
            return null;
        }
        String rv = "";
        if (pdiToParameterDefinations.containsKey(pdiid)) {
            ADataBaseConnection.PdiType type = pdiToParameterDefinations.get(pdiid);
            rv = type.toString(bytes);
        }
        else {
           rv = DataType.Unkown.toString(bytes, 1);
        }
        return rv;
    }

    /**
     * Null for an id without a definition, including every id when the resource failed to load.
     */
    public ADataBaseConnection.PdiType getParameterDescription(int pdiid) {
        return pdiToParameterDefinations.get(pdiid);
    }
}
