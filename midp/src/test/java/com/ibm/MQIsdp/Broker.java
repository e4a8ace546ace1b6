package com.ibm.MQIsdp;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

/**
 * One real mosquitto for the test JVM, on a free loopback port, logging to target/mosquitto.log.
 */
public class Broker {

    private static final File LOG = new File("target/mosquitto.log");
    private static Process process = null;
    private static int port;

    public static synchronized int port() throws Exception {
        if (process == null) {
            port = freePort();
            process = new ProcessBuilder("mosquitto", "-p", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(LOG).start();
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    process.destroy();
                }
            });
            for (int i = 0; ; i++) {
                try {
                    new Socket("127.0.0.1", port).close();
                    break;
                } catch (IOException e) {
                    if (i == 100) throw e;
                    Thread.sleep(100);
                }
            }
        }
        return port;
    }

    /** A free port below 10000: the MIDlet's port field takes four digits. */
    public static int freePort() throws IOException {
        for (int port = 2000 + new Random().nextInt(7000); ; port++) {
            try {
                new ServerSocket(port).close();
                return port;
            } catch (IOException e) {
                if (port == 9999) throw e;
            }
        }
    }

    /** Whether the broker's log shows the text within five seconds. */
    public static boolean logged(String text) throws Exception {
        for (int i = 0; i < 50; i++) {
            if (new String(Files.readAllBytes(LOG.toPath())).contains(text)) return true;
            Thread.sleep(100);
        }
        return false;
    }
}
