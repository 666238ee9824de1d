/*
 * Declares callbacks for delivering service requests one at a time or batched.
 */
package kohler.oncue.midtierservice;

import java.util.List;

public interface IRequestListener
{
    public void requestReceived(List<ServiceRequest> requests);
    public void requestReceived(ServiceRequest request);
}
