/*
 * Checks the codec's wire framing: each encoded message is a 4-byte length holding the message's
 * serialized size, followed by the message bytes, and the decoder rebuilds messages from reads
 * that split or join frames. Two frames are joined and fed in two reads, cut after byte 3, which
 * falls inside the first length prefix.
 */
package net.callerix.karotz.client.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.callerix.voos.message.MessageManager.VoosMsg;

import java.net.SocketAddress;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.junit.Test;

public class VoosMsgCodecFactoryTest {

    private final VoosMsgCodecFactory factory = new VoosMsgCodecFactory();
    /**
     * MINA's test session collects encoder and decoder output in queues instead of writing to a
     * network.
     */
    private final ProtocolCodecSession session = new ProtocolCodecSession();

    {
        // A stream transport, where the decoder keeps a partial frame for the next read.
        session.setTransportMetadata(new DefaultTransportMetadata("test", "stream", false, true, SocketAddress.class, IoSessionConfig.class, Object.class));
    }

    private IoBuffer encode(VoosMsg voosMsg) throws Exception {
        factory.getEncoder(session).encode(session, voosMsg, session.getEncoderOutput());
        // The encoder's output for one message is a single buffer, taken from the encoder output
        // queue.
        return (IoBuffer) session.getEncoderOutputQueue().poll();
    }

    @Test
    public void framesSplitAcrossReadsAndSeveralInOneRead() throws Exception {
        final VoosMsg first = VoosMsg.newBuilder().setId("1").setInteractiveId("i").build();
        final VoosMsg second = VoosMsg.newBuilder().setId("2").setCorrelationId("1").build();
        final IoBuffer frame1 = encode(first);
        final IoBuffer frame2 = encode(second);
        assertEquals(first.getSerializedSize() + 4, frame1.remaining());
        // getInt(0) reads by absolute index, so the buffer's position stays at the start and put
        // copies the whole frame.
        assertEquals(first.getSerializedSize(), frame1.getInt(0));

        // The first read holds three bytes of the first frame; the next read the rest of it and the whole second frame.
        final IoBuffer both = IoBuffer.allocate(frame1.remaining() + frame2.remaining()).put(frame1).put(frame2).flip();
        final int cut = 3;
        final ProtocolDecoder decoder = factory.getDecoder(session);
        decoder.decode(session, IoBuffer.wrap(both.array(), 0, cut), session.getDecoderOutput());
        // Three bytes cannot complete even the length prefix, so nothing is decoded yet.
        assertTrue(session.getDecoderOutputQueue().isEmpty());

        decoder.decode(session, IoBuffer.wrap(both.array(), cut, both.limit() - cut), session.getDecoderOutput());
        assertEquals(first, session.getDecoderOutputQueue().poll());
        assertEquals(second, session.getDecoderOutputQueue().poll());
    }
}
