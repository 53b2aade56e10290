package net.callerix.karotz.example;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.callerix.karotz.client.Client;
import net.callerix.karotz.client.Lang;

/**
 * Connects to a device, starts interactive mode, sends a few commands and prints the answers.
 * Arguments: host port.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        final CountDownLatch answers = new CountDownLatch(4);
        final Client client = new Client();
        client.setMessageHandler((ioSession, voosMsg) -> {
            System.out.println("message handler got an answer to " + voosMsg.getCorrelationId() + ": " + voosMsg.getResponse().getCode());
            answers.countDown();
        });

        client.connect(args[0], Integer.parseInt(args[1]), 5000);
        System.out.println("interactive mode: " + client.startInteractiveMode());

        client.sendTts("Hello, I am awake", Lang.EN_GB);
        client.sendLed("00FF00");
        client.sendEarsMove(5, 10);
        client.sendMultimediaPlay("http://localhost/music.mp3", voosMsg -> {
            System.out.println("media play answer: " + voosMsg.getResponse().getCode());
            answers.countDown();
        });

        System.out.println("all answers in: " + answers.await(5, TimeUnit.SECONDS));
        client.disconnect();
        // The connector's idle I/O threads would otherwise keep the JVM up for another minute.
        System.exit(0);
    }
}
