package kohler.hostmanagement.server;

import java.util.logging.Logger;

/**
 * Host management data: records each device connection made to this host.
 */
public class Data {

    private final static Logger logger = Logger.getLogger(Data.class.getName());

    public static void connect(String remoteAddress) {
        logger.info("device connected from " + remoteAddress);
    }
}
