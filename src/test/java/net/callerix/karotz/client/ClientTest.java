/*
 * Runs the client against a StandInDevice on a free loopback port: before each test the device
 * starts and the client connects, and afterwards both are shut down. Requests are checked as the
 * device saw them, through its received queue, while answers reach this test through a callback
 * that fills the answers queue. Most command tests first start interactive mode, whose request
 * carries the id that later commands repeat. The answered() helper pairs the next request with the
 * next answer, which works because the device answers requests in the order they arrive.
 */
package net.callerix.karotz.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.callerix.karotz.stub.StandInDevice;
import net.callerix.voos.message.MessageManager;
import net.callerix.voos.message.MessageManager.VoosMsg;
import net.callerix.voos.message.VoosMsgCallback;
import net.callerix.voos.platform.MsgPlatformService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ClientTest {

    /**
     * Not final because interactiveModeRefused replaces it with a device that answers ERROR.
     */
    private StandInDevice device;
    private final Client client = new Client();
    private final BlockingQueue<VoosMsg> answers = new LinkedBlockingQueue<VoosMsg>();
    private final VoosMsgCallback callback = answers::add;

    @Before
    public void startDevice() throws Exception {
        // Port 0 lets the system pick a free port, and OK makes the device answer every request
        // with that code.
        device = new StandInDevice(0, MessageManager.VReturnCode.OK);
        client.connect("localhost", device.getPort(), 5000);
    }

    @After
    public void stopDevice() throws Exception {
        // Some tests call this method themselves, so it can run a second time on a client already
        // disconnected and a device already stopped.
        client.disconnect();
        device.stop();
    }

    private VoosMsg received() throws InterruptedException {
        // poll returns null after five seconds without a message, which is turned into a clear
        // failure instead of a later NullPointerException.
        final VoosMsg voosMsg = device.received.poll(5, TimeUnit.SECONDS);
        if (voosMsg == null) {
            fail("the device received nothing");
        }
        return voosMsg;
    }

    /** The request that the device received, once its answer has reached the callback. */
    private VoosMsg answered() throws InterruptedException {
        final VoosMsg request = received();
        // If no answer comes within five seconds, answer is null and the next line fails the test
        // with a NullPointerException.
        final VoosMsg answer = answers.poll(5, TimeUnit.SECONDS);
        // The device sets the correlation id to the request's id, so equal ids show that this
        // answer belongs to this request.
        assertEquals(request.getId(), answer.getCorrelationId());
        return request;
    }

    private String interactive() throws Exception {
        assertTrue(client.startInteractiveMode());
        // The next message the device holds is the interactive-mode request, whose id later
        // commands should carry.
        return received().getInteractiveMode().getInteractiveId();
    }

    @Test
    public void commandWhileNotConnectedThrows() throws Exception {
        interactive();
        client.disconnect();
        // Covers both a client that was connected and then disconnected, and one that never
        // connected.
        for (Client notConnected : Arrays.asList(client, new Client())) {
            try {
                notConnected.socialInit(null);
                fail("sent while not connected");
            } catch (Exception e) {
                assertEquals("You must be connected !", e.getMessage());
            }
        }
    }

    @Test(expected = Exception.class)
    public void connectToClosedPortThrows() throws Exception {
        final int port = device.getPort();
        // Stopping the device frees the port, so nothing listens there when the new client tries
        // it.
        stopDevice();
        new Client().connect("localhost", port, 5000);
    }

    @Test
    public void connectTimeoutLeavesNoSessionOpen() throws Exception {
        // The server does not accept until the client has given up, and with a 0 ms connect
        // timeout the client reports Cannot connect.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            try {
                new Client().connect("localhost", server.getLocalPort(), 0);
                fail("connected within 0 ms");
            } catch (Exception e) {
                assertEquals("Cannot connect", e.getMessage());
            }
            // The connection the client started still reaches the server; reading -1 from it means
            // the client side closed it rather than leaving a session open, and the 5000 ms read
            // timeout keeps a socket left open from blocking the test forever.
            final Socket late = server.accept();
            late.setSoTimeout(5000);
            assertEquals(-1, late.getInputStream().read());
        }
    }

    @Test
    public void interactiveModeIdIsCarriedByLaterCommands() throws Exception {
        final String interactiveId = interactive();
        client.sendLed("FF0000");
        // The LED command must repeat the id that the interactive-mode request carried.
        assertEquals(interactiveId, received().getInteractiveId());
    }

    @Test
    public void interactiveModeRefused() throws Exception {
        stopDevice();
        // A device answering ERROR makes startInteractiveMode return false instead of throwing.
        device = new StandInDevice(0, MessageManager.VReturnCode.ERROR);
        client.connect("localhost", device.getPort(), 5000);
        assertFalse(client.startInteractiveMode());
    }

    @Test
    public void sendSynchronousReturnsTheAnswer() throws Exception {
        final VoosMsg request = VoosMsg.newBuilder().setId("sync-1").setSocialQuery(MessageManager.SocialQuery.newBuilder()).build();
        // Waits up to 5000 ms and returns the answer itself, whose correlation id is the request's
        // id.
        final VoosMsg answer = client.sendSynchronous(request, 5000);
        assertEquals("sync-1", answer.getCorrelationId());
        assertEquals(MessageManager.VReturnCode.OK, answer.getResponse().getCode());
    }

    @Test(expected = TimeoutException.class)
    public void sendSynchronousTimesOutWithoutAnswer() throws Exception {
        // The device does not answer a message that is itself an answer.
        final VoosMsg unanswered = VoosMsg.newBuilder().setId("sync-2").setResponse(MessageManager.Response.newBuilder().setCode(MessageManager.VReturnCode.OK)).build();
        client.sendSynchronous(unanswered, 300);
    }

    @Test
    public void sendWithCallbackGetsTheAnswer() throws Exception {
        client.send(VoosMsg.newBuilder().setId("cb-1").build(), callback);
        answered();
    }

    @Test
    public void unclaimedAnswersGoToTheMessageHandler() throws Exception {
        client.setMessageHandler((ioSession, voosMsg) -> answers.add(voosMsg));
        // Sent without a callback, so nothing claims its answer and it goes to the handler set
        // above.
        client.send(VoosMsg.newBuilder().setId("unclaimed-1").build());
        assertEquals("unclaimed-1", answers.poll(5, TimeUnit.SECONDS).getCorrelationId());
    }

    @Test
    public void speech() throws Exception {
        interactive();
        client.sendTts("Hello", Lang.EN_GB, callback);
        final MessageManager.Tts tts = answered().getTts();
        assertEquals("Hello", tts.getText());
        assertEquals("en-GB", tts.getLang());
        assertEquals(MessageManager.Tts.Type.START, tts.getAction());

        client.sendTtsStop(callback);
        // Comparing with a message that holds only the STOP action shows that stopping sends no
        // text or language.
        assertEquals(MessageManager.Tts.newBuilder().setAction(MessageManager.Tts.Type.STOP).build(), answered().getTts());
    }

    @Test
    public void leds() throws Exception {
        interactive();
        client.sendLed("FF0000", callback);
        assertEquals("FF0000", answered().getLed().getLight().getColor());

        client.sendLedFade("00FF00", 300, callback);
        final MessageManager.Led.Fade fade = answered().getLed().getFade();
        assertEquals("00FF00", fade.getColor());
        assertEquals(300, fade.getPeriod());

        client.sendLedPulse("0000FF", 200, 3000, callback);
        final MessageManager.Led.Pulse pulse = answered().getLed().getPulse();
        assertEquals("0000FF", pulse.getColor());
        assertEquals(200, pulse.getPeriod());
        // For a pulse the first number becomes the period, 200, and the second the pulse field,
        // 3000.
        assertEquals(3000, pulse.getPulse());
    }

    @Test
    public void speechRecognition() throws Exception {
        interactive();
        client.sendAsr(Arrays.asList("yes", "no", "yes"), Lang.FR, callback);
        final MessageManager.Asr asr = answered().getAsr();
        // The dictionary keeps the given order and the repeated yes.
        assertEquals(Arrays.asList("yes", "no", "yes"), asr.getDictionaryList());
        assertEquals("fr-FR", asr.getLang());
    }

    @Test
    public void photo() throws Exception {
        interactive();
        client.sendPhoto("http://localhost/photo", callback);
        assertEquals("http://localhost/photo", answered().getWebcam().getPhoto());
    }

    @Test
    public void mediaPlayer() throws Exception {
        interactive();
        client.sendMultimediaPlay("http://localhost/song.mp3", callback);
        // Each following media command is checked by the presence of its own field in the
        // multimedia part, and answered() keeps each request paired with its answer in turn.
        assertEquals("http://localhost/song.mp3", answered().getMultimedia().getPlay().getUrl());
        client.sendMultimediaPause(callback);
        assertTrue(answered().getMultimedia().hasPause());
        client.sendMultimediaResume(callback);
        assertTrue(answered().getMultimedia().hasResume());
        client.sendMultimediaStop(callback);
        assertTrue(answered().getMultimedia().hasStop());
        client.sendMultimediaNext(callback);
        assertTrue(answered().getMultimedia().hasNext());
        client.sendMultimediaPrevious(callback);
        assertTrue(answered().getMultimedia().hasPrevious());
        client.sendMultimediaFolder(callback);
        assertTrue(answered().getMultimedia().hasGetfolder());
        client.sendMultimediaArtist(callback);
        assertTrue(answered().getMultimedia().hasGetartist());
        client.sendMultimediaGenre(callback);
        assertTrue(answered().getMultimedia().hasGetgenre());
        client.sendMultimediaSong(callback);
        assertTrue(answered().getMultimedia().hasGetsong());
        client.sendMultimediaPlaylist(callback);
        assertTrue(answered().getMultimedia().hasGetplaylist());
    }

    @Test
    public void ears() throws Exception {
        interactive();
        client.sendEarsMove(5, null);
        // The ear commands get no callback, so only what the device received is checked.
        final MessageManager.Ears move = received().getEars();
        // A move sends relative false, and a null side leaves that field unset rather than zero.
        assertFalse(move.getRelative());
        assertEquals(5, move.getLeft());
        assertFalse(move.hasRight());

        client.sendEarsMoveRelative(null, -3);
        final MessageManager.Ears relative = received().getEars();
        // The relative form sets relative true and keeps the negative value -3 for the right side.
        assertTrue(relative.getRelative());
        assertFalse(relative.hasLeft());
        assertEquals(-3, relative.getRight());

        client.sendEarsReset();
        assertTrue(received().getEars().getReset());
    }

    @Test
    public void socialQueryBeforeInteractiveMode() throws Exception {
        client.socialInit(callback);
        final VoosMsg request = answered();
        assertTrue(request.hasSocialQuery());
        // Sent before interactive mode starts, the request carries no interactive id.
        assertFalse(request.hasInteractiveId());
    }

    @Test
    public void languageTags() {
        assertEquals("fr-FR", Lang.FR.toString());
        assertEquals("en-GB", Lang.EN_GB.toString());
        assertEquals("en-US", Lang.EN_US.toString());
        assertEquals("de-DE", Lang.DE.toString());
        assertEquals("es-ES", Lang.ES.toString());
    }

    @Test
    public void sendThroughThePlatformInterface() throws Exception {
        // The client works through the MsgPlatformService interface, and that path reaches the
        // device and the callback just as send does.
        final MsgPlatformService platform = client;
        platform.sendVoosMsgCallback(VoosMsg.newBuilder().setId("platform-1").build(), callback);
        answered();
    }
}
