package kohler.power.request;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kohler.oncue.IDevice;
import kohler.oncue.Identifiers;
import kohler.oncue.Version;

/**
 * A firmware image as read from a .bin file: a 16-byte little-endian header (int signature
 * Identifiers.FirmwareSignature, short vendor, short product, byte major, byte minor, short
 * build, int checksum = sum of the image bytes) followed by the image.
 */
public class Firmware {
    static final int HEADER_SIZE = 16;

    byte[] data;

    public Firmware() {
    }

    public Firmware(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * The header, or null when the data is too short or lacks the firmware signature.
     */
    ByteBuffer header() {
        if (null == data || data.length < HEADER_SIZE) {
            return null;
        }
        ByteBuffer header = ByteBuffer.wrap(data, 0, HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        if (Identifiers.FirmwareSignature != header.getInt()) {
            return null;
        }
        return header;
    }

    /**
     * "major.minor.build", or null without a readable header.
     */
    public String getVersion() {
        ByteBuffer header = header();
        if (null == header) {
            return null;
        }
        return new Version(header.get(8), header.get(9), header.getShort(10)).toString();
    }

    public int getProduct() {
        ByteBuffer header = header();
        return null == header ? 0 : header.getShort(6);
    }

    /**
     * 0 compatible; 1 no data; 2 no device; -1 not a firmware image; -2 version not set; -3
     * checksum wrong; -4 the device's vendor or product doesn't take it.
     */
    public int isCompatableWith(IDevice device) {
        if (null == data) {
            return 1;
        }
        if (null == device) {
            return 2;
        }
        ByteBuffer header = header();
        if (null == header) {
            return -1;
        }
        if (0 == header.getInt(8)) {
            return -2;
        }
        int checksum = 0;
        for (int i = HEADER_SIZE; i < data.length; i++) {
            checksum += data[i] & 0xFF;
        }
        if (checksum != header.getInt(12)) {
            return -3;
        }
        if (device.getVendor() != header.getShort(4) || device.getProduct() != header.getShort(6)) {
            return -4;
        }
        return 0;
    }
}
