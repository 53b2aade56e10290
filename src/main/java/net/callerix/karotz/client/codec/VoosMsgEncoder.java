/*
 * Turns each outgoing VoosMsg into the frame the decoder expects: its serialized bytes preceded by
 * their length as a four-byte int.
 */
package net.callerix.karotz.client.codec;

import net.callerix.voos.message.MessageManager;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class VoosMsgEncoder extends ProtocolEncoderAdapter {

    private static final Logger logger = LoggerFactory.getLogger(VoosMsgEncoder.class);

    public void encode(final IoSession session, final Object message, final ProtocolEncoderOutput out) throws Exception {
        // Any message that is not a VoosMsg fails here with a ClassCastException.
        final MessageManager.VoosMsg msg = (MessageManager.VoosMsg) message;

        if (logger.isDebugEnabled()) {
            logger.debug("MESSAGE SEND: " + msg);
        }

        final byte[] msgBytes = msg.toByteArray();

        // The four extra bytes hold the length prefix, so a 10-byte message needs a 14-byte
        // buffer.
        final IoBuffer buffer = IoBuffer.allocate(msgBytes.length + 4, false);
        buffer.putInt(msgBytes.length);
        buffer.put(msgBytes);
        // Flipping moves the position back to zero and sets the limit to the written size, so the
        // whole frame is sent.
        buffer.flip();

        out.write(buffer);
    }
}
