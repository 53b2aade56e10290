package net.callerix.voos.message;

/**
 * Callback message from message processor to origin.
 */
public interface VoosMsgCallback {

    /**
     * Receives the response to a request sent through MsgPlatformService.
     */
    public void onVoosMsg(MessageManager.VoosMsg voosMsg);
}
