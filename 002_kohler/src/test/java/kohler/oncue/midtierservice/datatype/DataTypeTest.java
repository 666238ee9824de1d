/*
 * Checks the value types that turn parameter bytes into text and back. Numbers are little-endian
 * and are divided by the divider when shown. A byte array of the wrong length yields an error
 * string instead of throwing. THex and TVersion refuse bad text with SendRequestException. A
 * PdiType without a type name falls back to DataType.Unkown.
 */
package kohler.oncue.midtierservice.datatype;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import exception.SendRequestException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kohler.oncue.Identifiers;
import kohler.oncue.midtierservice.ADataBaseConnection;

import org.junit.jupiter.api.Test;

class DataTypeTest {

    static byte[] le(int v) {
        // Four little-endian bytes of v, the order in which the types below read them.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    @Test
    void numbersUseTheDividerAndRejectWrongSizes() {
        assertEquals("235", new TInt32().toString(le(235), 1));
        // TInt16 accepts the 4-byte array here and shows 235 divided by 10.
        assertEquals("23.5", new TInt16().toString(le(235), 10));
        assertEquals("wrong size: expect 4 bytes, got 2 bytes", new TInt32().toString(new byte[2], 1));
        assertEquals("wrong size: expect 8 bytes, got 4 bytes", new TInt64().toString(le(1), 1));
        // The nonzero value 7 shows as 1.
        assertEquals("1", new TBoolean().toString(le(7), 1));
        // TInt16.toBytes gives four bytes, the same as le(-42).
        assertArrayEquals(le(-42), new TInt16().toBytes("-42", 1));
        assertThrows(NumberFormatException.class, () -> new TInt32().toBytes("4x", 1));
    }

    @Test
    void aDefinitionWithoutTypeNameIsUnknown() {
        // The null type name makes PdiType show the bytes exactly as DataType.Unkown does.
        assertEquals(DataType.Unkown.toString(le(7), 1), new ADataBaseConnection.PdiType(5, null, 1, "x", null).toString(le(7)));
    }

    @Test
    void textAddressVersionAndTime() {
        assertEquals("10.0.0.200", new TIPv4Address().toString(new byte[] {10, 0, 0, (byte) 200}, 1));
        assertArrayEquals(new byte[] {10, 0, 0, (byte) 200}, new TIPv4Address().toBytes("10.0.0.200", 1));
        assertEquals("3.1.4", new TVersion().toString(new byte[] {3, 1, 4, 0}, 1));
        assertEquals("1970-01-01 00:00:00",
                new TDateTime().toString(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(621355968000000000L).array(), 1));
        assertEquals("wrong size: expect 8 bytes, got 4 bytes", new TDateTime().toString(le(0), 1));
    }

    @Test
    void hexRoundTripsAndRefusesBadText() throws Exception {
        byte[] bytes = {0, 0x1f, (byte) 0xab};
        assertEquals("001FAB", new THex().toString(bytes, 1));
        // Lower-case hex is read as well as upper case.
        assertArrayEquals(bytes, new THex().toBytes("001fab", 1));
        // 'g' is not a hex digit; the exception carries RequestConstructionInvalidBytesParameter
        // as its reason.
        assertEquals(Identifiers.HostError.RequestConstructionInvalidBytesParameter,
                assertThrows(SendRequestException.class, () -> new THex().toBytes("0g", 1)).getReason());
        // An odd number of hex digits is refused too.
        assertThrows(SendRequestException.class, () -> new THex().toBytes("abc", 1));
        // TVersion.toBytes refuses even well-formed version text.
        assertThrows(SendRequestException.class, () -> new TVersion().toBytes("1.2.3", 1));
    }
}
