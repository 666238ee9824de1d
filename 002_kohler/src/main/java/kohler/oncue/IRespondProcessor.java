/*
 * Handles one respond to a request, given the transaction manager and the device.
 */
package kohler.oncue;

import kohler.oncue.devicehost.server.TransactionManager;

public interface IRespondProcessor {
	void process(IRequest iRequest, Respond respond, TransactionManager server, IDevice device);
}
