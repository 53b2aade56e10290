/*
 * Routes each incoming VoosMsg by its correlation id: first to a thread blocked in
 * sendSynchronous, then to a callback registered by send, and otherwise to the optional
 * MessageHandler. Both lookups use maps that are stored as session attributes, created in
 * sessionCreated and keyed by the outgoing message id, so sessionCreated must run before any send
 * on that session.
 */
package net.callerix.karotz.client;

import com.google.common.collect.MapMaker;

import java.util.Map;
import java.util.concurrent.Exchanger;
import java.util.concurrent.TimeUnit;

import net.callerix.voos.message.MessageManager.VoosMsg;
import net.callerix.voos.message.VoosMsgCallback;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

public class KarotzIOHandler extends IoHandlerAdapter {

    private static final String PENDINGS = "PENDINGS";
    private static final String CALLBACKS = "CALLBACKS";

    /**
     * When null, messages matching no waiter or callback are dropped.
     */
    MessageHandler messageHandler = null;

    /**
     * Removes the entry, so each waiting caller receives at most one reply; a message without a
     * correlation id never matches.
     */
    @SuppressWarnings("unchecked")
    private Exchanger<VoosMsg> getPending(final IoSession ioSession, final VoosMsg voosMsg) {
        if (!voosMsg.hasCorrelationId()) {
            return null;
        }

        final Map<String, Exchanger<VoosMsg>> pendingMap = (Map<String, Exchanger<VoosMsg>>) ioSession.getAttribute(PENDINGS);
        synchronized (pendingMap) {
            return pendingMap.remove(voosMsg.getCorrelationId());
        }
    }

    /**
     * Uses get rather than remove, so a callback keeps receiving every reply with that correlation
     * id until its entry expires or is reclaimed.
     */
    @SuppressWarnings("unchecked")
    private VoosMsgCallback getCallback(final IoSession ioSession, final VoosMsg voosMsg) {
        if (!voosMsg.hasCorrelationId()) {
            return null;
        }

        final Map<String, VoosMsgCallback> callbackMap = (Map<String, VoosMsgCallback>) ioSession.getAttribute(CALLBACKS);
        synchronized (callbackMap) {
            return callbackMap.get(voosMsg.getCorrelationId());
        }
    }

    @Override
    public void sessionCreated(IoSession session) throws Exception {
        // Waiters expire 30 seconds after last access and callbacks after 30 minutes; soft values
        // also let the garbage collector drop entries under memory pressure, after which replies
        // fall through to the MessageHandler.
        session.setAttribute(PENDINGS, new MapMaker().softValues().concurrencyLevel(32).expireAfterAccess(30, TimeUnit.SECONDS).<String, Exchanger<VoosMsg>>makeMap());
        session.setAttribute(CALLBACKS, new MapMaker().softValues().concurrencyLevel(32).expireAfterAccess(30, TimeUnit.MINUTES).<String, VoosMsgCallback>makeMap());
    }

    @Override
    public void messageReceived(IoSession ioSession, Object message) throws Exception {
        final VoosMsg voosMsg = (VoosMsg) message;

        final Exchanger<VoosMsg> exchangerResponse = getPending(ioSession, voosMsg);
        if (exchangerResponse != null) {
            // If the waiter has already given up, no thread takes the reply, and exchange throws
            // TimeoutException out of messageReceived after 100 ms.
            exchangerResponse.exchange(voosMsg, 100, TimeUnit.MILLISECONDS);
            return;
        }

        final VoosMsgCallback callback = getCallback(ioSession, voosMsg);
        if (callback != null) {
            callback.onVoosMsg(voosMsg);
            return;
        }

        if (messageHandler != null) {
            messageHandler.onMessade(ioSession, voosMsg);
        }
    }

    public static void send(IoSession ioSession, final VoosMsg voosMsg) {
        ioSession.write(voosMsg);
    }

    @SuppressWarnings("unchecked")
    public static VoosMsg sendSynchronous(IoSession ioSession, final VoosMsg voosMsg, int timeout) throws Exception {
        final Exchanger<VoosMsg> exchanger = new Exchanger<VoosMsg>();
        final Map<String, Exchanger<VoosMsg>> pendingMap = (Map<String, Exchanger<VoosMsg>>) ioSession.getAttribute(PENDINGS);
        synchronized (pendingMap) {
            // Registered before writing so that a reply arriving at once still finds its waiter.
            pendingMap.put(voosMsg.getId(), exchanger);
        }

        send(ioSession, voosMsg);

        try {
            // The caller hands over null and receives the reply that messageReceived passes in.
            return exchanger.exchange(null, timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // On timeout or interrupt the entry is removed, so a late reply goes on to the
            // callback or MessageHandler instead.
            synchronized (pendingMap) {
                pendingMap.remove(voosMsg.getId());
            }
            throw e;
        }
    }

    @SuppressWarnings("unchecked")
    public static void send(IoSession ioSession, final VoosMsg voosMsg, final VoosMsgCallback callback) throws Exception {
        if (callback != null) {
            final Map<String, VoosMsgCallback> callbackMap = (Map<String, VoosMsgCallback>) ioSession.getAttribute(CALLBACKS);
            synchronized (callbackMap) {
                callbackMap.put(voosMsg.getId(), callback);
            }
        }

        send(ioSession, voosMsg);
    }

    public void setMessageHandler(final MessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }
}
