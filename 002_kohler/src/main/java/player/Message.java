package player;

/**
 * One recorded message: its time offset in milliseconds and its bytes.
 */
public class Message
{
    private final long offset;
    private final byte[] content;

    public Message(long offset, byte[] content)
    {
        this.offset = offset;
        this.content = content;
    }

    public long getOffset()
    {
        return offset;
    }

    public byte[] getContent()
    {
        return content;
    }
}
