package kohler.oncue.handler;

import java.io.FileOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Debug helper that dumps buffers to per-transaction files.
 */
public class fileLogger {

    /**
     * Appends the buffer to a file named after its leading transaction id and
     * the given extension. The readerIndex is reset after finishing this
     * method.
     */
    public static void log(ChannelBuffer buffer, String ext) {
        buffer.markReaderIndex();
        try {
            Short tid = buffer.readShort();
            FileOutputStream fos = new FileOutputStream(tid.toString() + "." + ext, true);
            // The length is written as 2 little-endian bytes before the data.
            int length = buffer.readableBytes();
            // Only payloads shorter than 61439 bytes are written; longer ones leave the file
            // opened but empty.
            if (61439 > length)
            {               
                fos.write(length % 256);
                fos.write(length / 256);
                // Writes only the readable bytes after the tid, as many as the length says.
                fos.write(buffer.array(), buffer.arrayOffset() + buffer.readerIndex(), length);
            }
            fos.close();

        } catch (Exception ex) {
            Logger.getLogger(fileLogger.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            buffer.resetReaderIndex();
        }
    }
}
