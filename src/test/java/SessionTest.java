/*
 * Checks login, logout and reconnection against the shared server process and against Peer
 * scripts. Peer tests fix the server's login replies: a zero session id, a given response byte, or
 * packets sent after login with ciphers in step. Checks compare loggedIn, counts of login errors,
 * fields filled from the server's replies, and packet numbers the server logs.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.SocketTimeoutException;
import java.util.concurrent.FutureTask;
import org.junit.jupiter.api.Test;

class SessionTest extends Harness {

    @Test
    void logsInAndOut() throws Exception {
        TestClient client = new TestClient(port, "alice");
        // A successful login leaves a nonzero session id.
        assertNotEquals(0L, client.sessionId);
        client.command("logout");
        assertFalse(client.loggedIn);
        // The server logs packet 104 when it receives the logout.
        standIn.await("alice: packet 104");
    }

    @Test
    void keepsTheRegionThatTheViewportSends() throws Exception {
        TestClient client = new TestClient(port, "bob");
        client.command("view 1 2 3 4");
        // The region fields change only after the server's reply is polled.
        pollUntil(() -> client.regionX == 1, client);
        assertEquals(2, client.regionY);
        assertEquals(3, client.regionZ);
        assertEquals(4, client.regionPlane);
    }

    @Test
    void refusesAnotherPasswordAndANameInUse() throws Exception {
        new TestClient(port, "carol");
        TestClient other = new TestClient(port);
        other.login("carol", "other", false);
        assertFalse(other.loggedIn);
        // Each refused attempt here adds two errors: the wrong password gives 2, then the name
        // already in use gives 4.
        assertEquals(2, other.loginErrors);
        other.login("carol", "secret", false);
        assertFalse(other.loggedIn);
        assertEquals(4, other.loginErrors);
    }

    @Test
    void refusesAnEmptyNameBeforeConnecting() {
        TestClient client = new TestClient(port);
        client.login("", "secret", false);
        // An empty name gets one error and no connection is opened.
        assertNull(client.connection);
        assertEquals(1, client.loginErrors);
    }

    @Test
    void reportsAnAbsentServer() throws Exception {
        // Nothing listens on the freshly released port.
        TestClient client = new TestClient(freePort());
        client.login("dave", "secret", false);
        assertFalse(client.loggedIn);
        assertEquals(2, client.loginErrors);
    }

    @Test
    void completesAMemberLogin() throws Exception {
        // Response byte 25 leaves the client logged in with loginResult 1.
        TestClient client = new Peer(1L, 25).login();
        assertTrue(client.loggedIn);
        assertEquals(1, client.loginResult);
    }

    @Test
    void refusesTheNextTryAfterTooManyTries() throws Exception {
        Peer peer = new Peer(1L, 14);
        TestClient client = peer.login();
        assertFalse(client.loggedIn);
        // Response 14 sets a 1500 delay, and the next attempt reports two more errors without
        // connecting, so accept times out after 200 ms.
        assertEquals(1500, client.loginDelay);
        client.login("peer", "secret", false);
        assertEquals(4, client.loginErrors);
        peer.server.setSoTimeout(200);
        assertThrows(SocketTimeoutException.class, peer.server::accept);
    }

    @Test
    void stopsAtASessionIdOfZero() throws Exception {
        Peer peer = new Peer(0L, 0);
        TestClient client = peer.login();
        assertFalse(client.loggedIn);
        assertEquals(2, client.loginErrors);
        Thread.sleep(200L);
        // With a zero session id, the client sends no second packet.
        assertEquals(0, peer.stream.readPacket(new byte[5000]));
    }

    @Test
    void logsOutWhenTheServerSaysSo() throws Exception {
        Peer peer = new Peer(1L, 0);
        TestClient client = peer.loginWithSeeds();
        // Opcode 125 ends the session; the client then sends 104, and any 186 packets sent before
        // it are skipped after cipher decoding.
        peer.send(125);
        pollUntil(() -> !client.loggedIn, client);
        byte[] buf = new byte[5000];
        int opcode;
        do {
            readPacket(peer.stream, buf);
            opcode = peer.stream.decodeOpcode(buf[0] & 0xff);
        } while (opcode == 186);
        assertEquals(104, opcode);

        Peer second = new Peer(1L, 0);
        TestClient other = second.loginWithSeeds();
        // Opcode 67 ends a session too.
        second.send(67);
        pollUntil(() -> !other.loggedIn, other);
    }

    @Test
    void reconnectsAfterALostConnection() throws Exception {
        int ownPort = freePort();
        // A separate server on its own port, so stopping it leaves the shared one running.
        StandIn first = new StandIn(ownPort);
        TestClient client = new TestClient(ownPort, "erin");
        PacketStream lost = client.connection;
        first.stop();
        // Built on another thread because the StandIn constructor blocks until "listening", while
        // this thread must keep polling so the client reconnects.
        FutureTask<StandIn> restart = new FutureTask<>(() -> new StandIn(ownPort));
        new Thread(restart).start();
        // A new connection object shows the client has reconnected.
        pollUntil(() -> client.connection != lost, client);
        StandIn second = restart.get();
        try {
            assertTrue(client.loggedIn);
            // Waits for the new server to log packet 0.
            second.await(": packet 0");
            client.command("view 5 6 7 8");
            pollUntil(() -> client.regionX == 5, client);
        } finally {
            second.stop();
        }
    }
}
