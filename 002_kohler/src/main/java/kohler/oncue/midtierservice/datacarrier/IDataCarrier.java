/*
 * Declares one method giving an implementer's values as a single String.
 */
package kohler.oncue.midtierservice.datacarrier;

public interface IDataCarrier {
	public abstract String getValuesString();
}
