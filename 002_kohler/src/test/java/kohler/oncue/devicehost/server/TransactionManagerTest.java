package kohler.oncue.devicehost.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.net.InetSocketAddress;

import kohler.oncue.Device;
import kohler.oncue.HeaderRequest;
import kohler.oncue.Identifiers;
import kohler.oncue.MyChannelBuffers;
import kohler.oncue.devicehost.server.handler.ReadableBytesWaiter;
import kohler.oncue.devicehost.server.handler.RespondResultDecoder;
import kohler.oncue.devicehost.server.handler.TransactionIdEncoder;
import kohler.oncue.midtierservice.EmptyService;
import kohler.oncue.midtierservice.ServiceRequest;
import kohler.power.request.Request;
import kohler.power.request.SubscribeRequest;

import org.junit.jupiter.api.Test;

/**
 * Exercises TransactionManager and the Netty handlers around it on EmbeddedChannel, with no
 * sockets. The header request takes transaction id 1 and the next request takes 2. The handlers
 * ReadableBytesWaiter, RespondResultDecoder and TransactionIdEncoder keep buffer reference counts
 * right. A request awaiting a single answer makes further sends return false until handleRespond
 * processes that answer. Ids wrap after 32764 and skip an id still pending. Tests that register a
 * channel with ConnectedDevices remove it in finally, so the static registry does not carry it
 * into other tests.
 */
class TransactionManagerTest {

    @Test
    void headerTakesIdOneSoTheSubscribeGoesOutWithTwo() {
        EmbeddedChannel channel = new EmbeddedChannel();
        TransactionManager manager = new TransactionManager();
        ConnectedDevices.set(channel, manager);
        try {
            assertTrue(manager.sendRequest(new HeaderRequest(), channel));
            ByteBuf header = channel.readOutbound();
            // With no encoder in the pipeline, the header goes out as 576 raw bytes with no
            // transaction id in front.
            assertEquals(576, header.readableBytes());

            // Adding the encoder only now keeps it off the header, so the subscribe is the first
            // frame with an id in front.
            channel.pipeline().addLast(new TransactionIdEncoder());
            assertTrue(manager.sendRequest(new SubscribeRequest(Identifiers.SubscribeOptions.PublishAllParameters), channel));
            ByteBuf subscribe = channel.readOutbound();
            // Transaction id 2 comes first, then service 8 of the subscribe.
            assertEquals(2, subscribe.readShort());
            assertEquals(8, subscribe.readShort());
        } finally {
            ConnectedDevices.remove(channel);
        }
    }

    @Test
    void buffersAreReleasedOnceOnTheirWayInAndOut() {
        EmbeddedChannel waiter = new EmbeddedChannel(new ReadableBytesWaiter(576, true));
        waiter.writeInbound(Unpooled.buffer(576).writeZero(576));
        // The waiter passes all 576 bytes on with a single reference still held.
        assertEquals(1, ((ByteBuf) waiter.readInbound()).refCnt());

        // a frame for a channel without a transaction manager
        ByteBuf orphan = Unpooled.buffer(4).writeInt(0);
        // No manager is registered for this channel, so the decoder drops the frame and releases
        // it.
        new EmbeddedChannel(new RespondResultDecoder()).writeInbound(orphan);
        assertEquals(0, orphan.refCnt());

        // a body without room for the transaction id in front of it is copied
        EmbeddedChannel channel = new EmbeddedChannel(new TransactionIdEncoder());
        ConnectedDevices.set(channel, new TransactionManager());
        try {
            // A 2-byte buffer has no space before its reader index for the 2-byte id. The encoder
            // writes into a new buffer and releases this one.
            ByteBuf body = Unpooled.buffer(2).writeShort(8);
            channel.writeOutbound(body);
            ByteBuf sent = channel.readOutbound();
            assertEquals(0, body.refCnt());
            assertEquals(1, sent.refCnt());
        } finally {
            ConnectedDevices.remove(channel);
        }
    }

    @Test
    void aPendingSingleAnswerBlocksUntilItIsAnswered() throws Exception {
        EmbeddedChannel channel = new EmbeddedChannel();
        TransactionManager manager = new TransactionManager();
        manager.setRespondSink(new EmptyService());
        manager.setDevice(new Device(new InetSocketAddress("127.0.0.1", 1), new byte[576]));

        // A set-parameter request is sent and takes an id that stays pending until it is answered.
        assertTrue(manager.sendRequest(Request.create(new ServiceRequest(1, 1, 2, (short) 1471, null, null, new byte[4])), channel));
        short sent = manager.getRequestTransactionId();
        // A second request is refused while the first one is still pending.
        assertFalse(manager.sendRequest(Request.create(new ServiceRequest(2, 1, 5, (short) 1, null, null, null)), channel));

        ByteBuf answer = MyChannelBuffers.buffer(8, 0);
        answer.writeInt(1).writeShort(0).writeShort(0);
        // The respond fields are set as the decoder would set them: the sent id and result 0, then
        // the content, before handleRespond.
        manager.setRespondTransactionId(sent);
        manager.setRespondResultId((short) 0);
        manager.setRespondContent(answer);
        manager.handleRespond();

        // Once the answer is handled, the same action request goes out.
        assertTrue(manager.sendRequest(Request.create(new ServiceRequest(2, 1, 5, (short) 1, null, null, null)), channel));
    }

    @Test
    void idsWrapAfter32764AndSkipPendingOnes() throws Exception {
        EmbeddedChannel channel = new EmbeddedChannel();
        TransactionManager manager = new TransactionManager();
        manager.setRespondSink(new EmptyService());
        // No respond is handled in this test, so id 1 stays pending throughout.
        manager.sendRequest(new SubscribeRequest(Identifiers.SubscribeOptions.PublishAllParameters), channel);
        assertEquals(1, manager.getRequestTransactionId());
        // From 2 up to 32764 each call gives the next number. After 32764 the count wraps to 1,
        // which is taken, so it gives 2.
        for (int id = 2; id <= 32764; id++) {
            assertEquals(id, manager.getNextRequestTransactionId());
        }
        // 1 is still held by the subscribe
        assertEquals(2, manager.getNextRequestTransactionId());
    }
}
