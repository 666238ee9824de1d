package usbAdapter;

import simulator.GeneratorController;

/**
 * STAND-IN for the USB adapter between the laptop and the generator controller, neither of which
 * can be had here. It reports the cable attached and access obtained, then links the simulated
 * controller to the program's own host at host:port as a USB connection (all-zero password hash).
 * The controller comes back by itself after a reset or a firmware update. With the environment
 * variable USB_ADAPTER_EXTERNAL set, no controller is started: run one by hand with "usb" instead.
 */
public class UsbAdapter {
    final String host;
    final int port;
    final IUsbStatusListener listener;
    GeneratorController controller;

    public UsbAdapter(String host, int port, IUsbStatusListener listener) {
        this.host = host;
        this.port = port;
        this.listener = listener;
    }

    public void start() {
        listener.attached();
        listener.accessObtained();
        if (null == System.getenv("USB_ADAPTER_EXTERNAL")) {
            controller = new GeneratorController(host, port, "USB-CONTROLLER").usb();
            controller.start();
        }
    }

    /** The simulated controller on the cable, or null. */
    public GeneratorController getController() {
        return controller;
    }
}
