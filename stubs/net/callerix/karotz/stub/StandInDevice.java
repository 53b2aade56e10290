package net.callerix.karotz.stub;

import com.google.protobuf.TextFormat;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.callerix.karotz.client.codec.VoosMsgCodecFactory;
import net.callerix.voos.message.MessageManager;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * A stand-in for the real robot device, which is not here. It listens on a loopback port, prints
 * and keeps each message it receives, and answers each request with the code it was created with.
 * It moves no ears and speaks no text.
 */
public class StandInDevice extends IoHandlerAdapter {

    private final NioSocketAcceptor acceptor = new NioSocketAcceptor();
    private final MessageManager.VReturnCode code;
    public final BlockingQueue<MessageManager.VoosMsg> received = new LinkedBlockingQueue<MessageManager.VoosMsg>();

    /**
     * Port 0 picks a free port.
     */
    public StandInDevice(int port, MessageManager.VReturnCode code) throws IOException {
        this.code = code;
        acceptor.getFilterChain().addLast("protocol", new ProtocolCodecFilter(new VoosMsgCodecFactory()));
        acceptor.setHandler(this);
        acceptor.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public int getPort() {
        return acceptor.getLocalAddress().getPort();
    }

    public void stop() {
        acceptor.dispose(true);
    }

    @Override
    public void messageReceived(IoSession session, Object message) {
        final MessageManager.VoosMsg voosMsg = (MessageManager.VoosMsg) message;
        System.out.println("device received: " + TextFormat.shortDebugString(voosMsg));
        received.add(voosMsg);
        if (!voosMsg.hasResponse()) {
            session.write(MessageManager.VoosMsg.newBuilder().setId(UUID.randomUUID().toString()).setCorrelationId(voosMsg.getId()).setResponse(MessageManager.Response.newBuilder().setCode(code)).build());
        }
    }

    public static void main(String[] args) throws Exception {
        final StandInDevice device = new StandInDevice(Integer.parseInt(args[0]), MessageManager.VReturnCode.OK);
        System.out.println("stand-in device listening on port " + device.getPort());
        Thread.currentThread().join();
    }
}
