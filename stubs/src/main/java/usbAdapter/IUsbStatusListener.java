package usbAdapter;

/**
 * STAND-IN (USB adapter): what the adapter reports about the cable and the device's USB access.
 */
public interface IUsbStatusListener {
    void accessDenied();

    void accessObtained();

    void attached();

    void detached();

    void usbNotReady();
}
