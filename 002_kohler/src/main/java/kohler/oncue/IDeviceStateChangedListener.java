/*
 * Called by Device whenever it sets a connection-state bit.
 */
package kohler.oncue;

public interface IDeviceStateChangedListener {
	public abstract void stateChanged();
}
