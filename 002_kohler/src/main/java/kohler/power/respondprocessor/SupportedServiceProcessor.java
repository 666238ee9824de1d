/*
 * Decodes a device's supported-services reply: it reads a count and checks that enough bytes
 * remain for that many 2-byte service ids. It then adds each id to the device and sets the
 * device's supported-services iterator as the decoded respond.
 */
package kohler.power.respondprocessor;

import kohler.oncue.IDevice;
import kohler.oncue.IRequest;
import kohler.oncue.IRespondProcessor;
import kohler.oncue.Respond;
import kohler.oncue.devicehost.server.TransactionManager;

public class SupportedServiceProcessor implements IRespondProcessor {

    @Override
    public void process(IRequest request, Respond respond, TransactionManager transactionManager, IDevice device) {
        if (respond.getBuffer().readableBytes() < Integer.SIZE / Byte.SIZE) {
            throw new IndexOutOfBoundsException("Supported service count missing.");
        }
        int length =  respond.getBuffer().readInt();
        // Integer division ignores an odd trailing byte. With 10 bytes left after the count, 10/2
        // = 5, so a count of 6 throws and a count of 5 reads every id. A negative count passes
        // this check, but the loop below does not run.
        if (length > respond.getBuffer().readableBytes() / (Short.SIZE / Byte.SIZE)) {
            throw new IndexOutOfBoundsException("Supported service count exceeds respond data.");
        }
        while(length-- > 0) {
            device.addSupportedService(respond.getBuffer().readShort());
        }
        respond.setDecodedRespond(device.getSupportedServicesIterator());
    }
    
}
