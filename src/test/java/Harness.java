/*
 * Shared setup for the socket tests. Before each test class, a server process runs
 * stubs/GameServer.java on a free port, and a daemon thread collects its output lines so tests can
 * wait for logged text. pollUntil drives clients' server polling until a condition holds, failing
 * after 15 seconds. TestClient records messages and login errors. Peer is a single-connection
 * server on loopback that sends scripted login replies and can then inject packets.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

class Harness {

    /**
     * Given to both ends in loginWithSeeds, so their opcode ciphers start in step.
     */
    static final int[] SEEDS = {1, 2, 3, 4};

    static int port;
    static StandIn standIn;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Binds port 0 to learn a free number, then releases it for the server process to bind.
        port = freePort();
        standIn = new StandIn(port);
    }

    @AfterAll
    static void stopStandIn() throws InterruptedException {
        standIn.stop();
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void pollUntil(BooleanSupplier condition, TestClient... clients) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000L;
        // The condition is checked before each round, and every listed client polls once per round
        // so its callbacks can fire.
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            for (TestClient client : clients) {
                client.pollServer();
            }
            Thread.sleep(20L);
        }
    }

    static int readPacket(PacketStream stream, byte[] buf) throws InterruptedException {
        int length;
        // readPacket never waits, so this polls every 10 ms; a zero-length packet also reads as 0
        // here.
        while ((length = stream.readPacket(buf)) == 0) {
            Thread.sleep(10L);
        }
        return length;
    }

    static class TestClient extends GameClient {

        final List<String> messages = new ArrayList<>();
        int loginErrors;

        TestClient(int port) {
            // Sets the inherited port field before any login.
            this.port = port;
            showFrame();
        }

        TestClient(int port, String user) {
            this(port);
            login(user, "secret", false);
            // Login completes before returning, so the flag can be checked at once.
            assertTrue(loggedIn);
        }

        protected void onMessage(String message) {
            super.onMessage(message);
            messages.add(message);
        }

        protected void onLoginError(String line1, String line2) {
            super.onLoginError(line1, line2);
            loginErrors++;
        }
    }

    static class StandIn {

        final Process process;
        final List<String> lines = new ArrayList<>();

        StandIn(int port) throws Exception {
            // Runs the same Java installation in source-file mode, with extra options from an args
            // file and the built classes on the class path. Error output is merged into the same
            // stream.
            process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "@stubs/client.args", "-cp", "target/classes", "stubs/GameServer.java", String.valueOf(port))
                .redirectErrorStream(true).start();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        // Guarded because this thread appends while the test thread searches and
                        // removes.
                        synchronized (lines) {
                            lines.add(line);
                        }
                    }
                } catch (IOException ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
            // Blocks until the server prints "listening".
            await("listening");
        }

        void await(String text, TestClient... clients) throws InterruptedException {
            pollUntil(() -> {
                synchronized (lines) {
                    // Removes the first matching line, so each call uses up one occurrence;
                    // waiting twice for the same text needs two such lines.
                    return lines.stream().filter(line -> line.contains(text)).findFirst().map(lines::remove).orElse(false);
                }
            }, clients);
        }

        void stop() throws InterruptedException {
            // Waits for the process to exit, so its port is released before a later bind.
            process.destroy();
            process.waitFor();
        }
    }

    static class Peer extends Thread {

        /**
         * Listens on loopback only, on a port chosen by the system.
         */
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final long sessionId;
        final int response;
        PacketStream stream;

        Peer(long sessionId, int response) throws IOException {
            this.sessionId = sessionId;
            this.response = response;
            // Starts accepting as soon as the object is built, before a client connects.
            start();
        }

        public void run() {
            try {
                Socket socket = server.accept();
                stream = new PacketStream(socket, null);
                byte[] buf = new byte[5000];
                // Reads the first packet, then answers with an 8-byte big-endian session id.
                readPacket(stream, buf);
                new DataOutputStream(socket.getOutputStream()).writeLong(sessionId);
                // Only a nonzero id makes it read a second packet and answer with the single
                // response byte. Any exception ends the thread silently.
                if (sessionId != 0L) {
                    readPacket(stream, buf);
                    socket.getOutputStream().write(response);
                }
            } catch (IOException | InterruptedException ignored) {
            }
        }

        TestClient login() throws InterruptedException {
            TestClient client = new TestClient(server.getLocalPort());
            client.login("peer", "secret", false);
            // Waiting for the script to finish ensures stream is set before callers use it.
            join();
            return client;
        }

        TestClient loginWithSeeds() throws InterruptedException {
            TestClient client = login();
            // Applied to both ends only after login, so login packets are never shifted.
            client.connection.initCipher(SEEDS);
            stream.initCipher(SEEDS);
            return client;
        }

        /**
         * Writes one packet right away, shifted by the peer's cipher once it is set.
         */
        void send(int opcode, byte... payload) throws IOException {
            stream.newPacket(opcode);
            stream.putBytes(payload, 0, payload.length);
            stream.flushPacket();
        }
    }
}
