/*
 * Receives incoming messages that match no pending reply or registered callback.
 */
package net.callerix.karotz.client;

import net.callerix.voos.message.MessageManager;

import org.apache.mina.core.session.IoSession;

public interface MessageHandler {

    public void onMessade(IoSession ioSession, MessageManager.VoosMsg voosMsg);
}
