/*
 * Encodes each kind of request and reads the bytes back in little-endian order, starting with the
 * service id short. request builds a ServiceRequest with message id 7 and device 1. wire copies
 * the encoded ByteBuf into a ByteBuffer for reading. The cases cover set parameters, reset,
 * action, set password, both subscribe forms, unlock, the 576-byte header, and the refusal of an
 * unknown service.
 */
package kohler.power.request;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import exception.SendRequestException;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kohler.oncue.HeaderRequest;
import kohler.oncue.Identifiers;
import kohler.oncue.midtierservice.ServiceRequest;
import kohler.power.respondprocessor.ParameterFromDevice;

import org.junit.jupiter.api.Test;

/**
 * The bytes each request puts on the wire, after the transaction id, as the device reads them.
 */
class RequestEncodingTest {

    static ServiceRequest request(int service, Short s, Integer i, byte[] bytes) {
        // s and i are the short and int keys a service reads, and bytes is its value.
        return new ServiceRequest(7, 1, service, s, i, null, bytes);
    }

    static ByteBuffer wire(ByteBuf encoded) {
        // getBytes copies the readable bytes and leaves the reader index of encoded where it was.
        return ByteBuffer.wrap(ByteBufUtil.getBytes(encoded)).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    void setParametersWritesCountIdLengthAndValue() throws Exception {
        ByteBuffer b = wire(Request.create(request(2, (short) 1471, null, new byte[] {3, 0, 0, 0})).encode());
        assertEquals(2, b.getShort());
        // The count of parameters in the request, here 1, is followed by each one's id, length and
        // value.
        assertEquals(1, b.getInt());
        assertEquals(1471, b.getShort());
        assertEquals(4, b.getInt());
        assertEquals(3, b.getInt());
        assertEquals(0, b.remaining());
    }

    @Test
    void aParameterEncodesAsIdLengthAndValueOnly() {
        // 1471 is 0x05BF, so the id goes out low byte first as BF 05, then length 4 and value 3.
        // The short 0 passed in is not written.
        assertArrayEquals(new byte[] {(byte) 0xbf, 5, 4, 0, 0, 0, 3, 0, 0, 0},
                new ParameterFromDevice(1471, (short) 0, new byte[] {3, 0, 0, 0}).encode());
    }

    @Test
    void resetDoActionAndSetPasswordWriteTheirShorts() throws Exception {
        ByteBuffer reset = wire(Request.create(request(3, (short) 2, null, null)).encode());
        assertEquals(3, reset.getShort());
        assertEquals(2, reset.getShort());
        assertEquals(0, reset.remaining());

        ByteBuffer action = wire(Request.create(request(5, (short) 9, null, null)).encode());
        assertEquals(5, action.getShort());
        // A zero short sits between the service id and the action id.
        assertEquals(0, action.getShort());
        assertEquals(9, action.getShort());

        byte[] hash = new byte[20];
        hash[19] = 0x55;
        // Only the hash is given. It follows the service id and a zero short unchanged.
        ByteBuffer password = wire(Request.create(request(6, null, null, hash)).encode());
        assertEquals(6, password.getShort());
        assertEquals(0, password.getShort());
        byte[] sent = new byte[password.remaining()];
        password.get(sent);
        assertArrayEquals(hash, sent);
    }

    @Test
    void subscribesWriteOptionAndTimers() throws Exception {
        ByteBuffer b = wire(new SubscribeRequest(Identifiers.SubscribeOptions.PublishAllParameters).encode());
        assertEquals(8, b.getShort());
        // The option 1 is followed by six timer ints, the last of them 0.
        for (int expected : new int[] {1, 1000, 10000, 60000, 600, 15000, 0}) {
            assertEquals(expected, b.getInt());
        }
        assertEquals(0, b.remaining());

        // Service 1 with int key 2 writes the key, then 1000 and 0.
        ByteBuffer old = wire(Request.create(request(1, null, 2, null)).encode());
        assertEquals(1, old.getShort());
        assertEquals(2, old.getInt());
        assertEquals(1000, old.getInt());
        assertEquals(0, old.getInt());
        assertEquals(0, old.remaining());
    }

    @Test
    void unlockIsMadeFromItsServiceId() throws Exception {
        ByteBuffer b = wire(Request.create(request(Identifiers.ServiceId.DoActionWithArguments.getValue(), null,
                Identifiers.DoActionWithArgumentsOptions.UnlockDevice.getValue(), "12345".getBytes())).encode());
        // The unlock code goes out as text bytes after service id 9, a zero short and option 1.
        assertEquals(9, b.getShort());
        assertEquals(0, b.getShort());
        assertEquals(1, b.getShort());
        byte[] code = new byte[b.remaining()];
        b.get(code);
        assertEquals("12345", new String(code));
    }

    @Test
    void headerIs576BytesWithSignature() {
        ByteBuffer b = wire(new HeaderRequest().encode());
        assertEquals(576, b.remaining());
        // The header opens with this fixed 8-byte signature, then 1, eight zero bytes and 1; the
        // rest of the 576 bytes is not checked.
        assertEquals(2873916888563321811L, b.getLong());
        assertEquals(1, b.getInt());
        assertEquals(0L, b.getLong());
        assertEquals(1, b.getInt());
    }

    @Test
    void unknownServiceIsRefused() {
        // Request.create throws before anything is encoded, with InvalidService as the reason.
        SendRequestException e = assertThrows(SendRequestException.class, () -> Request.create(request(77, null, null, null)));
        assertEquals(Identifiers.HostError.InvalidService, e.getReason());
    }
}
