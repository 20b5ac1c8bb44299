/*
 * Checks friend and ignore lists, private and public chat, and the list caps, using clients on the
 * shared server and a Peer that injects raw packets. The filter is loaded first because received
 * private text is censored before it reaches onMessage. Messages arrive as the sender's name
 * joined directly to the text.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SocialTest extends Harness {

    @BeforeAll
    static void loadFilter() throws Exception {
        // Received private text passes through the filter.
        GameClient.loadFilter();
    }

    @Test
    void listsFriendsOnlineFirstWithTheirStatus() throws Exception {
        TestClient amy = new TestClient(port, "amy");
        amy.command("friend zoe");
        amy.command("friend ben");
        // Two waits use up two lines, one for each friend added.
        standIn.await("amy: packet 232", amy);
        standIn.await("amy: packet 232", amy);
        TestClient ben = new TestClient(port, "ben");
        // Ben was added second but appears at index 0 once online, so online friends are listed
        // first.
        pollUntil(() -> amy.friendMemberFlags[0] == 1, amy);
        assertEquals(2, amy.friendCount);
        assertEquals(Utility.encodeName("ben"), amy.friendNames[0]);
        ben.command("logout");
        pollUntil(() -> amy.friendMemberFlags[0] == 0, amy);
        // Ben coming online and going offline each produce a message with just his name.
        assertEquals(2, amy.messages.stream().filter("ben"::equals).count());
        amy.command("unfriend zoe");
        // Removal updates the local count without waiting for the server.
        assertEquals(1, amy.friendCount);
    }

    @Test
    void dropsPrivateMessagesFromIgnoredNames() throws Exception {
        TestClient cid = new TestClient(port, "cid");
        TestClient dot = new TestClient(port, "dot");
        cid.command("ignore dot");
        assertEquals(1, cid.ignoreCount);
        standIn.await("cid: packet 254", cid);
        dot.command("tell cid first");
        // The server logs dot's first message, yet cid never shows it, as the final size check
        // confirms.
        standIn.await("dot: packet 59", dot);
        cid.command("unignore dot");
        assertEquals(0, cid.ignoreCount);
        standIn.await("cid: packet 244", cid);
        dot.command("tell cid damn second");
        pollUntil(() -> !cid.messages.isEmpty(), cid, dot);
        // The name and the censored text are joined with no separator.
        assertEquals("dot**** second", cid.messages.get(0));
        assertEquals(1, cid.messages.size());
    }

    @Test
    void sendsPublicChatToOthersAndCommandsToTheServer() throws Exception {
        TestClient eve = new TestClient(port, "eve");
        TestClient fay = new TestClient(port, "fay");
        eve.command("hello all");
        pollUntil(() -> fay.messages.contains("eve: hello all"), eve, fay);
        eve.command("::tele 1 2");
        standIn.await("eve: command tele 1 2", eve);
        // Public chat is not echoed back to its sender.
        assertFalse(eve.messages.contains("eve: hello all"));
    }

    @Test
    void showsEachPrivateMessageNumberOnceAndAddsUnlistedFriends() throws Exception {
        Peer peer = new Peer(1L, 0);
        TestClient client = peer.loginWithSeeds();
        // 14 bytes: an 8-byte encoded name, the 4-byte message number 7, and the text "hi".
        byte[] message = ByteBuffer.allocate(14).putLong(Utility.encodeName("gus")).putInt(7).put((byte) 'h').put((byte) 'i').array();
        peer.send(230, message);
        // The same number sent twice is shown once.
        peer.send(230, message);
        // A status for a name not on the list, with status byte 1, adds it as a friend.
        peer.send(248, ByteBuffer.allocate(9).putLong(Utility.encodeName("gus")).put((byte) 1).array());
        pollUntil(() -> client.friendCount == 1, client);
        assertEquals(1, client.messages.size());
        assertEquals("gushi", client.messages.get(0));
    }

    @Test
    void capsFriendsAt100AndIgnoresAt50() throws Exception {
        TestClient client = new Peer(1L, 0).login();
        // 101 adds of each kind stop at 100 friends and 50 ignores, without ending the session.
        for (int i = 0; i < 101; i++) {
            client.addFriend("friend" + i);
            client.addIgnore("ignored" + i);
        }
        assertEquals(100, client.friendCount);
        assertEquals(50, client.ignoreCount);
        assertTrue(client.loggedIn);
    }
}
