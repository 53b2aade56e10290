/*
 * Creates one encoder and one decoder when the factory is built, then returns those same two
 * objects for every session, ignoring the session argument, so every filter chain built from this
 * factory shares them.
 */
package net.callerix.karotz.client.codec;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * Hands out the length-prefixed VoosMsg encoder and decoder.
 */
public class VoosMsgCodecFactory implements ProtocolCodecFactory {

    private final ProtocolEncoder encoder = new VoosMsgEncoder();
    private final ProtocolDecoder decoder = new VoosMsgDecoder();

    public ProtocolEncoder getEncoder(final IoSession session) throws Exception {
        return encoder;
    }

    public ProtocolDecoder getDecoder(final IoSession session) throws Exception {
        return decoder;
    }
}
