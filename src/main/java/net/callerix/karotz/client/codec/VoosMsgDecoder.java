/*
 * Reads frames of a four-byte length followed by that many bytes of a serialized VoosMsg, and
 * passes each parsed message on. The cumulative base class keeps unread bytes between calls, so a
 * frame split over several reads is decoded only once it has fully arrived.
 */
package net.callerix.karotz.client.codec;

import net.callerix.voos.message.MessageManager;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class VoosMsgDecoder extends CumulativeProtocolDecoder {

    private static final Logger logger = LoggerFactory.getLogger(VoosMsgDecoder.class);

    public static final int MAX_MESSAGE_SIZE = 128 * 1024;

    @Override
    protected boolean doDecode(final IoSession session, final IoBuffer buffer, final ProtocolDecoderOutput out) throws Exception {

        // This is true only when the length prefix and its whole body are buffered, with the
        // prefix no larger than MAX_MESSAGE_SIZE; otherwise nothing is consumed.
        if (buffer.prefixedDataAvailable(4, MAX_MESSAGE_SIZE)) {
            final int len = buffer.getInt();

            logger.debug("MESSAGE SIZE RECEIVED: " + len);

            final byte[] msg = new byte[len];
            buffer.get(msg);

            final MessageManager.VoosMsg result = MessageManager.VoosMsg.parseFrom(msg);

            if (logger.isDebugEnabled()) {
                logger.debug("MESSAGE RECEIVED: " + result);
            }

            out.write(result);
            // Returning true after one frame makes the base class call again, so several frames in
            // one read are all decoded.
            return true;
        }
        return false;
    }
}
