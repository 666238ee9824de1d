package utils;

import io.netty.channel.Channel;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A value kept for each netty-4 channel; safe across threads. Iterating gives the channels with
 * their values.
 */
public class ChannelLocal<T> implements Iterable<Map.Entry<Channel, T>> {

    private final Map<Channel, T> values = new ConcurrentHashMap<>();

    /**
     * @return the value the channel had before, or null
     */
    public T set(Channel channel, T value) {
        return values.put(channel, value);
    }

    public T get(Channel channel) {
        return values.get(channel);
    }

    public T remove(Channel channel) {
        return values.remove(channel);
    }

    @Override
    public Iterator<Map.Entry<Channel, T>> iterator() {
        return values.entrySet().iterator();
    }
}
