/*
 * Wraps a ByteBufAllocator in a JDK dynamic proxy that forwards every call on the ByteBufAllocator
 * interface to the wrapped allocator through invoke, and hands back any buffer result in
 * little-endian order.
 */
package kohler.oncue.devicehost.server.handler;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteOrder;

/**
 *
 * intended to intercept calls made to methods such that every
 * ByteBuf that is returned gets an ByteOrder.LITTLE_ENDIAN set upon it
 */
public class AllocatorProxyHandler implements InvocationHandler {

    private final ByteBufAllocator allocator;

    public AllocatorProxyHandler(ByteBufAllocator allocator) {
        this.allocator = allocator;
    }

    public static ByteBufAllocator proxy(ByteBufAllocator allocator){
            return (ByteBufAllocator) Proxy.newProxyInstance(AllocatorProxyHandler.class.getClassLoader(),new Class[]{ByteBufAllocator.class},new AllocatorProxyHandler(allocator));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object result = method.invoke(this.allocator, args);
        if  (result instanceof ByteBuf) {
            // order(LITTLE_ENDIAN) makes multi-byte reads and writes on the returned buffer
            // little-endian; results that are not ByteBufs pass back unchanged.
            return ((ByteBuf) result).order(ByteOrder.LITTLE_ENDIAN);
        }
        return result;
    }
}
