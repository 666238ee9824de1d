package kohler.oncue;

/**
 * A firmware version: major, minor and build, shown as "major.minor.build".
 */
public class Version {
    final byte major;
    final byte minor;
    final short build;

    public Version(byte major, byte minor, short build) {
        this.major = major;
        this.minor = minor;
        this.build = build;
    }

    @Override
    public String toString() {
        return (major & 0xFF) + "." + (minor & 0xFF) + "." + (build & 0xFFFF);
    }
}
