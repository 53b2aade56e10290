/*
 * Wraps one MINA TCP connection to a device speaking the VoosMsg protocol and turns each command
 * (speech, LEDs, ears, media, photo, speech recognition) into one message sent over it. The
 * constructor installs the message codec and hands every session event to a KarotzIOHandler;
 * connect then stores the session that all sends use, and disconnect closes it. Most command
 * methods copy the interactive id that startInteractiveMode stores, which stays null until that
 * method gets a reply. Each message gets a fresh random UUID as its id, and the handler uses that
 * id to route the reply to a waiting caller or a registered callback.
 */
package net.callerix.karotz.client;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.callerix.karotz.client.codec.VoosMsgCodecFactory;
import net.callerix.voos.message.MessageManager;
import net.callerix.voos.message.VoosMsgCallback;
import net.callerix.voos.platform.MsgPlatformService;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.SocketConnector;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class Client implements MsgPlatformService {

    /**
     * One connector owns the I/O threads for every session this client opens; its processor count
     * is the number of CPU cores plus three, e.g. 7 on a four-core machine.
     */
    private final SocketConnector connector = new NioSocketConnector(Runtime.getRuntime().availableProcessors() + 3);
    /**
     * Set only by connect or the session listener and read by every send; it stays null, and send
     * refuses to run, until a connect succeeds.
     */
    private IoSession ioSession = null;
    private KarotzIOHandler karotzIOHandler;
    /**
     * Null until startInteractiveMode receives a reply with a response part; after that it is
     * copied into most outgoing messages.
     */
    private String interactiveId;

    /**
     * Uses a fresh handler, so no MessageHandler is set until setMessageHandler is called.
     */
    public Client() {
        this(new KarotzIOHandler());
    }

    /**
     * The codec filter and handler are installed here, before any connect, because each new
     * session takes its filter chain and handler from the connector; the handler's sessionCreated
     * sets up the reply maps that every send relies on.
     */
    public Client(KarotzIOHandler karotzIOHandler) {
        this.karotzIOHandler = karotzIOHandler;
        connector.getFilterChain().addLast("protocol", new ProtocolCodecFilter(new VoosMsgCodecFactory()));
        connector.setHandler(karotzIOHandler);
    }

    /**
     * Blocks the caller for at most timeout milliseconds, ignoring interrupts, and on success
     * keeps the session for all later sends.
     */
    public void connect(String host, int port, int timeout) throws Exception {
        final ConnectFuture connectFuture = connector.connect(new InetSocketAddress(host, port));
        if (connectFuture.awaitUninterruptibly(timeout, TimeUnit.MILLISECONDS)) {
            ioSession = connectFuture.getSession();
            return;
        }
        // Reached only when the attempt did not complete within timeout; it is cancelled so that no
        // session opens later.
        connectFuture.cancel();
        throw new Exception("Cannot connect");
    }

    /**
     * close(true) drops the session at once without flushing queued writes, and await blocks until
     * it is closed; the field keeps the closed session, so send then fails its isConnected check.
     */
    public void disconnect() throws InterruptedException {
        if (ioSession != null) {
            ioSession.close(true).await();
        }
    }

    /**
     * Asks the device to start interactive mode under a newly generated interactive id and waits
     * up to 5000 ms for the reply, throwing if none arrives in time; returns true only when the
     * reply's response code is OK.
     */
    public boolean startInteractiveMode() throws Exception {
        final String tmpInteractiveId = UUID.randomUUID().toString();
        final MessageManager.VoosMsg voosMsg = MessageManager.VoosMsg.newBuilder().setId(UUID.randomUUID().toString()).setInteractiveMode(MessageManager.InteractiveMode.newBuilder().setInteractiveId(tmpInteractiveId).setAction(MessageManager.InteractiveMode.Action.START).build()).build();

        boolean isInteractive = false;
        // The handler matches the reply's correlation id against the request's own id, not against
        // tmpInteractiveId.
        MessageManager.VoosMsg voosMsgResponse = sendSynchronous(voosMsg, 5000);
        if (voosMsgResponse.hasResponse()) {
            isInteractive = voosMsgResponse.getResponse().getCode() == MessageManager.VReturnCode.OK;
            // The id is kept whenever the reply carries a response part, whatever its code, so a
            // refused start still replaces the previous id; a reply without a response part leaves
            // it unchanged and the method returns false.
            interactiveId = tmpInteractiveId;
        }

        return isInteractive;
    }

    /**
     * Unlike send, it checks no connection state; it blocks for up to timeout milliseconds and
     * returns the first incoming message whose correlation id equals this message's id.
     */
    public MessageManager.VoosMsg sendSynchronous(MessageManager.VoosMsg voosMsg, int timeout) throws Exception {
        return karotzIOHandler.sendSynchronous(ioSession, voosMsg, timeout);
    }

    /**
     * With a callback, the handler remembers it under the message id so that every later reply
     * correlated to that id is passed to it; with a null callback, replies fall through to the
     * MessageHandler, if one is set.
     */
    public void send(MessageManager.VoosMsg voosMsg, VoosMsgCallback callback) throws Exception {
        // Checked before any registration, so a refused send leaves no callback behind.
        if (ioSession == null || !ioSession.isConnected()) {
            throw new Exception("You must be connected !");
        }

        karotzIOHandler.send(ioSession, voosMsg, callback);
    }

    public void send(MessageManager.VoosMsg voosMsg) throws Exception {
        send(voosMsg, null);
    }

    public void sendVoosMsgCallback(MessageManager.VoosMsg voosMsg, VoosMsgCallback callback) throws Exception {
        send(voosMsg, callback);
    }

    public void sendTts(String tts, Lang lang, VoosMsgCallback callback) throws Exception {
        // lang.toString() yields the tag form, e.g. Lang.EN_US sends "en-US".
        sendTts(tts, lang.toString(), callback);
    }

    public void sendTts(String tts, String lang, VoosMsgCallback callback) throws Exception {
        // Starts speaking the text in the given language within the stored interactive session;
        // the random id ties any reply to callback.
        final MessageManager.VoosMsg voosMsg = MessageManager.VoosMsg.newBuilder().setId(UUID.randomUUID().toString()).setInteractiveId(interactiveId).setTts(MessageManager.Tts.newBuilder().setLang(lang).setText(tts).setAction(MessageManager.Tts.Type.START).build()).build();

        send(voosMsg, callback);
    }

    public void sendTts(String tts, Lang lang) throws Exception {
        sendTts(tts, lang, null);
    }

    public void sendTtsStop(VoosMsgCallback callback) throws Exception {
        // A stop carries no text or language, only the action.
        final MessageManager.VoosMsg voosMsg = MessageManager.VoosMsg.newBuilder().setId(UUID.randomUUID().toString()).setInteractiveId(interactiveId).setTts(MessageManager.Tts.newBuilder().setAction(MessageManager.Tts.Type.STOP).build()).build();

        send(voosMsg, callback);
    }

    public void sendTtsStop() throws Exception {
        sendTtsStop(null);
    }

    public void sendLed(String color, VoosMsgCallback callback) throws Exception {
        // Sets a steady colour; color is passed through as given, with no check of its format.
        final MessageManager.VoosMsg voosMsg = MessageManager.VoosMsg.newBuilder().setId(UUID.randomUUID().toString()).setInteractiveId(interactiveId).setLed(MessageManager.Led.newBuilder().setLight(MessageManager.Led.Light.newBuilder().setColor(color).build()).build()).build();

        send(voosMsg, callback);
    }

    public void sendLed(String color) throws Exception {
        sendLed(color, null);
    }

    public void sendLedFade(String color, int time, VoosMsgCallback callback) throws Exception {
        // time becomes the fade's period field.
        final MessageManager.VoosMsg voosMsg = MessageManager.VoosMsg.newBuilder().setId(UUID.randomUUID().toString()).setInteractiveId(interactiveId).setLed(MessageManager.Led.newBuilder().setFade(MessageManager.Led.Fade.newBuilder().setColor(color).setPeriod(time).build()).build()).build();

        send(voosMsg, callback);
    }

    public void sendLedPulse(String color, int pulsePeriod, int duration, VoosMsgCallback callback) throws Exception {
        // The argument mapping is crossed: pulsePeriod goes to the period field and duration to
        // the pulse field.
        final MessageManager.VoosMsg voosMsg = MessageManager.VoosMsg.newBuilder().setId(UUID.randomUUID().toString()).setInteractiveId(interactiveId).setLed(MessageManager.Led.newBuilder().setPulse(MessageManager.Led.Pulse.newBuilder().setColor(color).setPulse(duration).setPeriod(pulsePeriod)
                        .build()).build()).build();

        send(voosMsg, callback);
    }

    public void sendAsr(List<String> words, String lang, VoosMsgCallback callback) throws Exception {
        // Each word is added to the recognition dictionary in list order; an empty list sends an
        // empty dictionary and a null list throws NullPointerException in the loop.
        final MessageManager.Asr.Builder asrBuilder = MessageManager.Asr.newBuilder();
        for (String word : words) {
            asrBuilder.addDictionary(word);
        }
        asrBuilder.setLang(lang);

        final MessageManager.VoosMsg voosMsg = MessageManager.VoosMsg.newBuilder().setId(UUID.randomUUID().toString()).setInteractiveId(interactiveId).setAsr(asrBuilder.build()).build();

        send(voosMsg, callback);
    }

    public void sendAsr(List<String> words, Lang lang, VoosMsgCallback callback) throws Exception {
        sendAsr(words, lang.toString(), callback);
    }

    public void sendPhoto(String url, VoosMsgCallback callback) throws Exception {
        // url goes into the webcam message's photo field unchanged.
        final MessageManager.VoosMsg voosMsg = MessageManager.VoosMsg.newBuilder().setId(UUID.randomUUID().toString()).setInteractiveId(interactiveId).setWebcam(MessageManager.Webcam.newBuilder().setPhoto(url).build()).build();

        send(voosMsg, callback);
    }

    public void sendPhoto(String url) throws Exception {
        sendPhoto(url, null);
    }

    public void sendMultimediaPlay(String url, VoosMsgCallback callback) throws Exception {
        final MessageManager.VoosMsg voosMsg = MessageManager.VoosMsg.newBuilder().setId(UUID.randomUUID().toString()).setInteractiveId(interactiveId).setMultimedia(MessageManager.Multimedia.newBuilder().setPlay(MessageManager.Multimedia.Play.newBuilder().setUrl(url).build())
                        .build()).build();

        send(voosMsg, callback);
    }

    public void sendMultimediaPlay(String url) throws Exception {
        sendMultimediaPlay(url, null);
    }

    public void sendMultimediaPause(VoosMsgCallback callback) throws Exception {
        // Pause, resume, stop, next, previous and the folder, artist, playlist, genre and song
        // queries each send an empty sub-message; which multimedia field is set selects the
        // action.
        final MessageManager.VoosMsg voosMsg = MessageManager.VoosMsg.newBuilder().setId(UUID.randomUUID().toString()).setInteractiveId(interactiveId).setMultimedia(MessageManager.Multimedia.newBuilder().setPause(MessageManager.Multimedia.Pause.newBuilder().build()).build()).build();

        send(voosMsg, callback);
    }

    public void sendMultimediaPause() throws Exception {
        sendMultimediaPause(null);
    }

    public void sendMultimediaResume(VoosMsgCallback callback) throws Exception {
        final MessageManager.VoosMsg voosMsg = MessageManager.VoosMsg.newBuilder().setId(UUID.randomUUID().toString()).setInteractiveId(interactiveId).setMultimedia(MessageManager.Multimedia.newBuilder().setResume(MessageManager.Multimedia.Resume.newBuilder().build()).build()).build();


        send(voosMsg, callback);
    }

    public void sendMultimediaResume() throws Exception {
        sendMultimediaResume(null);
    }

    public void sendMultimediaStop(VoosMsgCallback callback) throws Exception {
        final MessageManager.VoosMsg voosMsg = MessageManager.VoosMsg.newBuilder().setId(UUID.randomUUID().toString()).setInteractiveId(interactiveId).setMultimedia(MessageManager.Multimedia.newBuilder().setStop(MessageManager.Multimedia.Stop.newBuilder().build()).build()).build();

        send(voosMsg, callback);
    }

    public void sendMultimediaStop() throws Exception {
        sendMultimediaStop(null);
    }

    public void sendMultimediaFolder(VoosMsgCallback callback) throws Exception {
        // The folder listing comes back as a reply, so it is seen only through callback or,
        // without one, the MessageHandler.
        final MessageManager.VoosMsg voosMsg = MessageManager.VoosMsg.newBuilder().setId(UUID.randomUUID().toString()).setInteractiveId(interactiveId).setMultimedia(MessageManager.Multimedia.newBuilder().setGetfolder(MessageManager.Multimedia.Getfolder.newBuilder().build()).build()).build();

        send(voosMsg, callback);
    }

    public void sendMultimediaArtist(VoosMsgCallback callback) throws Exception {
        final MessageManager.VoosMsg voosMsg = MessageManager.VoosMsg.newBuilder().setId(UUID.randomUUID().toString()).setInteractiveId(interactiveId).setMultimedia(MessageManager.Multimedia.newBuilder().setGetartist(MessageManager.Multimedia.Getartist.newBuilder().build()).build()).build();

        send(voosMsg, callback);
    }

    public void sendMultimediaNext(VoosMsgCallback callback) throws Exception {
        final MessageManager.VoosMsg voosMsg = MessageManager.VoosMsg.newBuilder().setId(UUID.randomUUID().toString()).setInteractiveId(interactiveId).setMultimedia(MessageManager.Multimedia.newBuilder().setNext(MessageManager.Multimedia.Next.newBuilder().build()).build()).build();

        send(voosMsg, callback);
    }

    public void sendMultimediaNext() throws Exception {
        sendMultimediaNext(null);
    }

    public void sendMultimediaPrevious(VoosMsgCallback callback) throws Exception {
        final MessageManager.VoosMsg voosMsg = MessageManager.VoosMsg.newBuilder().setId(UUID.randomUUID().toString()).setInteractiveId(interactiveId).setMultimedia(MessageManager.Multimedia.newBuilder().setPrevious(MessageManager.Multimedia.Previous.newBuilder().build()).build()).build();

        send(voosMsg, callback);
    }

    public void sendMultimediaPrevious() throws Exception {
        sendMultimediaPrevious(null);
    }

    public void sendMultimediaPlaylist(VoosMsgCallback callback) throws Exception {
        final MessageManager.VoosMsg voosMsg = MessageManager.VoosMsg.newBuilder().setId(UUID.randomUUID().toString()).setInteractiveId(interactiveId).setMultimedia(MessageManager.Multimedia.newBuilder().setGetplaylist(MessageManager.Multimedia.Getplaylist.newBuilder().build()).build()).build();

        send(voosMsg, callback);
    }

    public void sendMultimediaPlaylist() throws Exception {
        sendMultimediaPlaylist(null);
    }

    public void sendMultimediaGenre(VoosMsgCallback callback) throws Exception {
        final MessageManager.VoosMsg voosMsg = MessageManager.VoosMsg.newBuilder().setId(UUID.randomUUID().toString()).setInteractiveId(interactiveId).setMultimedia(MessageManager.Multimedia.newBuilder().setGetgenre(MessageManager.Multimedia.Getgenre.newBuilder().build()).build()).build();

        send(voosMsg, callback);
    }

    public void sendMultimediaGenre() throws Exception {
        sendMultimediaGenre(null);
    }

    public void sendMultimediaSong(VoosMsgCallback callback) throws Exception {
        final MessageManager.VoosMsg voosMsg = MessageManager.VoosMsg.newBuilder().setId(UUID.randomUUID().toString()).setInteractiveId(interactiveId).setMultimedia(MessageManager.Multimedia.newBuilder().setGetsong(MessageManager.Multimedia.Getsong.newBuilder().build()).build()).build();

        send(voosMsg, callback);
    }

    public void sendMultimediaSong() throws Exception {
        sendMultimediaSong(null);
    }

    public void sendEarsMove(Integer leftEars, Integer rigthEars, VoosMsgCallback callback) throws Exception {
        // Absolute move, with relative false; a null side is left unset, e.g. sendEarsMove(5,
        // null) sends only left = 5.
        final MessageManager.Ears.Builder ears = MessageManager.Ears.newBuilder().setRelative(false);
        if (leftEars != null) {
            ears.setLeft(leftEars);
        }
        if (rigthEars != null) {
            ears.setRight(rigthEars);
        }

        final MessageManager.VoosMsg voosMsg = MessageManager.VoosMsg.newBuilder().setId(UUID.randomUUID().toString()).setInteractiveId(interactiveId).setEars(ears).build();

        send(voosMsg, callback);
    }

    public void sendEarsMove(Integer leftEars, Integer rigthEars) throws Exception {
        sendEarsMove(leftEars, rigthEars, null);
    }

    public void sendEarsMoveRelative(Integer leftEars, Integer rigthEars, VoosMsgCallback callback) throws Exception {
        // Differs from sendEarsMove only in the relative flag, which is true here; null sides are
        // likewise left unset.
        final MessageManager.Ears.Builder ears = MessageManager.Ears.newBuilder().setRelative(true);
        if (leftEars != null) {
            ears.setLeft(leftEars);
        }
        if (rigthEars != null) {
            ears.setRight(rigthEars);
        }

        final MessageManager.VoosMsg voosMsg = MessageManager.VoosMsg.newBuilder().setId(UUID.randomUUID().toString()).setInteractiveId(interactiveId).setEars(ears).build();

        send(voosMsg, callback);
    }

    public void sendEarsMoveRelative(Integer leftEars, Integer rigthEars) throws Exception {
        sendEarsMoveRelative(leftEars, rigthEars, null);
    }

    public void sendEarsReset(VoosMsgCallback callback) throws Exception {
        // Sends only the reset flag; neither relative nor any position is set.
        final MessageManager.VoosMsg voosMsg = MessageManager.VoosMsg.newBuilder().setId(UUID.randomUUID().toString()).setInteractiveId(interactiveId).setEars(MessageManager.Ears.newBuilder().setReset(true).build()).build();

        send(voosMsg, callback);
    }

    public void sendEarsReset() throws Exception {
        sendEarsReset(null);
    }

    /**
     * Delegates to the shared handler, so the change applies at once to messages on the current
     * session.
     */
    public void setMessageHandler(final MessageHandler messageHandler) {
        karotzIOHandler.setMessageHandler(messageHandler);
    }

    public void socialInit(VoosMsgCallback callback) throws Exception {
        // Unlike the command methods, this message carries no interactive id, so it does not
        // depend on startInteractiveMode.
        final MessageManager.VoosMsg voosMsg = MessageManager.VoosMsg.newBuilder().setId(UUID.randomUUID().toString()).setSocialQuery(MessageManager.SocialQuery.newBuilder()).build();
        send(voosMsg, callback);
    }

    // Stores the session once an asynchronous connect completes
    private class SessionConnectListener implements IoFutureListener<ConnectFuture> {

        /**
         * Writes ioSession from whichever thread completes the future, replacing any earlier
         * session.
         */
        public void operationComplete(ConnectFuture connectFuture) {
            ioSession = connectFuture.getSession();
        }
    }

}
