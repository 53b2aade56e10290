package net.callerix.voos.platform;

import net.callerix.voos.message.MessageManager;
import net.callerix.voos.message.VoosMsgCallback;

/**
 * Message processor.
 */
public interface MsgPlatformService {

    /**
     * Send a request that must have a response. The response will send
     * using the given callback.
     * 
     * @param msg the request
     * @param voosMsgCallback receives the response
     */
    public void sendVoosMsgCallback(MessageManager.VoosMsg msg, VoosMsgCallback voosMsgCallback) throws Exception;

}
