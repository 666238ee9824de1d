/*
 * Declares a no-argument callback for being told that a device's state changed.
 */
package kohler.oncue;

public interface IDeviceStateChangedListenser {
    public void stateChanged();
}
