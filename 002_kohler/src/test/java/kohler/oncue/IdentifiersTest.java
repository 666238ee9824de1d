/*
 * Checks the conversions in Identifiers and their fallbacks, and what a device reports about its
 * connection state.
 */
package kohler.oncue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IdentifiersTest {

    @Test
    void serviceIdConvertCoversEveryValueAndNoMore() {
        // Each ServiceId except Unknown must survive getValue then convert. 9 is the highest value
        // that maps, while 10 and -1 fall back to Unknown.
        for (Identifiers.ServiceId id : Identifiers.ServiceId.values()) {
            if (Identifiers.ServiceId.Unknown != id) {
                assertEquals(id, Identifiers.ServiceId.convert(id.getValue()));
            }
        }
        assertEquals(Identifiers.ServiceId.DoActionWithArguments, Identifiers.ServiceId.convert(9));
        assertEquals(Identifiers.ServiceId.Unknown, Identifiers.ServiceId.convert(10));
        assertEquals(Identifiers.ServiceId.Unknown, Identifiers.ServiceId.convert(-1));
    }

    @Test
    void optionConvertsTakeNullAndOutOfRange() {
        // The option convert methods take a reference value, so null is allowed and, like an
        // out-of-range number, gives Unknown.
        assertEquals(Identifiers.SubscribeOptions.Unknown, Identifiers.SubscribeOptions.convert(null));
        assertEquals(Identifiers.SubscribeOptions.PublishAllAlerts, Identifiers.SubscribeOptions.convert(2));
        assertEquals(Identifiers.SubscribeOptions.Unknown, Identifiers.SubscribeOptions.convert(3));
        assertEquals(Identifiers.DoActionWithArgumentsOptions.Unknown, Identifiers.DoActionWithArgumentsOptions.convert(null));
        assertEquals(Identifiers.DoActionWithArgumentsOptions.UnlockDevice, Identifiers.DoActionWithArgumentsOptions.convert(1));
        assertEquals(Identifiers.DoActionWithArgumentsOptions.Unknown, Identifiers.DoActionWithArgumentsOptions.convert(2));
    }

    @Test
    void aReceivedHeaderMarksNoOtherState() {
        // Once HeaderRecieved is set, has() reports it, and not() stays true for Disconnected and
        // MessageSubscribed.
        Device device = new Device(new java.net.InetSocketAddress("127.0.0.1", 1), new byte[576]);
        device.setDeviceConnectionState(Identifiers.DeviceConnectionState.HeaderRecieved);
        assertTrue(device.has(Identifiers.DeviceConnectionState.HeaderRecieved));
        assertTrue(device.not(Identifiers.DeviceConnectionState.Disconnected));
        assertTrue(device.not(Identifiers.DeviceConnectionState.MessageSubscribed));
    }

    @Test
    void gensetStateMatchesOnlyAFourByteValue() {
        // GensetState matches only a four-byte array; a two-byte array or null never matches.
        assertTrue(Identifiers.GensetState.Standby.equals(new byte[] {15, 0, 0, 0}));
        assertFalse(Identifiers.GensetState.Standby.equals(new byte[] {15, 0}));
        assertFalse(Identifiers.GensetState.Off.equals((byte[]) null));
        // PDI_ID also compares against a plain int.
        assertTrue(Identifiers.PDI_ID.GensetState.equals(1471));
    }
}
