/*
 * Runs a game client's network session: login opens a socket, sends one byte derived from the name
 * hash, reads a session id, then sends an RSA-encrypted block of random seeds and credentials and
 * starts the stream cipher from those same seeds. After login, the caller is expected to call
 * pollServer repeatedly; it sends keepalives, flushes output, reads one packet into inBuffer and
 * passes it to handlePacket, which updates the friend, ignore and region state or hands the packet
 * to handleOtherPacket. Outgoing actions for friends, ignores, chat, commands and the viewport
 * write packets on the same connection, and some also update the local lists at once. Empty
 * protected hooks let a subclass react to login results, messages and the session closing.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

public class GameSessionClient extends GameShell {

    /**
     * Sent as a two-byte value in the login packet.
     */
    public static int clientVersion = 1;
    /**
     * Copied onto each new PacketStream just after it is opened.
     */
    public static int worldId = 0;
    public String host = decrypt("");
    public int port = 43594;
    String username;
    String password;
    /**
     * Replaced on every login attempt; pollServer and every send method assume a successful login
     * has set it, since none of them checks for null.
     */
    public PacketStream connection;
    /**
     * Holds one incoming packet. Byte 0 is the encoded opcode and the payload starts at index 1,
     * which is why handlePacket's offsets start at 1.
     */
    byte[] inBuffer;
    /**
     * Number of reconnect attempts left after an exception during login; retryLogin sets it to 10
     * and successful responses reset it to 0.
     */
    int retryCount;
    /**
     * Time of the last outgoing traffic; pollServer sends a keepalive when more than 5000 ms pass
     * without any.
     */
    long lastPingTime;
    public int friendCount;
    public long friendNames[];
    /**
     * Parallel to friendNames: the entry at index i holds the status byte of the friend whose name
     * hash is at the same index. sortFriends keeps the two arrays aligned.
     */
    public int friendMemberFlags[];
    public int ignoreCount;
    public long ignoreNames[];
    public int regionX;
    public int regionY;
    public int regionZ;
    public int regionPlane;
    /**
     * Set once in the static initialiser and used to encrypt the credential block in login.
     */
    private static BigInteger rsaModulus;
    private static BigInteger rsaExponent;
    /**
     * Eight-byte value read from the server before the credentials are sent; its two halves become
     * the last two cipher seed words.
     */
    public long sessionId;
    /**
     * Once nonzero, every later login call shows an error, waits 2 seconds and returns without
     * connecting; the only assignment here is 1500 on response 14.
     */
    public int loginDelay;
    /**
     * 1 after response 25 and 0 after response 0; both paths then call onLoginComplete.
     */
    public int loginResult;
    private final int recentMessageCount = 100;
    /**
     * Ring buffer of the last 100 private-message hashes, used to drop duplicate deliveries.
     */
    private int recentMessageHashes[];
    private int recentMessageIndex;

    protected final void login(String username, String password,
            boolean reconnecting) {
        // When Utility.mode isn't 0 the method does nothing at all.
        if (Utility.mode == 0) {
            if (loginDelay > 0) {
                onLoginError(decrypt(""), decrypt(""));
                try {
                    Thread.sleep(2000L);
                } catch (Exception ignored) {
                }
                onLoginError(decrypt(""), decrypt(""));
                return;
            }
            try {
                this.username = username;
                // The fields keep the raw input for retries, while the local copies are passed
                // through Utility.formatString with limit 20 before being sent.
                username = Utility.formatString(username, 20);
                this.password = password;
                password = Utility.formatString(password, 20);
                // An all-blank name is refused before any socket is opened.
                if (username.trim().length() == 0) {
                    onLoginError(decrypt(""), decrypt(""));
                    return;
                }
                if (reconnecting) {
                    drawStatus(decrypt(""), decrypt(""));
                } else {
                    onLoginError(decrypt(""), decrypt(""));
                }
                // openSocket and the stream reads throw on network failure, which sends control to
                // the catch block and its retry logic.
                connection = new PacketStream(openSocket(host, port), this);
                connection.worldId = worldId;
                long nameHash = Utility.encodeName(username);
                connection.newPacket(32);
                // Only bits 16–20 of the name hash go out, a value from 0 to 31; for example, a
                // hash of 0x1F0000 sends 31.
                connection.putByte((int) (nameHash >> 16 & 31L));
                connection.flushPacket();
                sessionId = connection.getLong();
                // A zero session id is treated as a refusal and ends the attempt before any
                // credentials are sent.
                if (sessionId == 0L) {
                    onLoginError(decrypt(""), decrypt(""));
                    return;
                }
                System.out.println(decrypt("") + sessionId);
                int randomState = 0;
                // randomState becomes 1 only when running as an applet and the parameter
                // comparison succeeds; any exception, such as no applet context, leaves it 0.
                try {
                    if (isApplet()
                            && getParameter(decrypt("")).equals("")) {
                        randomState = 1;
                    }
                } catch (Exception ignored) {
                }
                // Two random words from SecureRandom plus the high and low 32 bits of sessionId
                // form the four seed words; for sessionId 0x0000000500000009 they are 5 and 9.
                SecureRandom random = new SecureRandom();
                int seedData[] = new int[4];
                seedData[0] = random.nextInt(99999999);
                seedData[1] = random.nextInt(99999999);
                seedData[2] = (int) (sessionId >> 32);
                seedData[3] = (int) sessionId;
                StreamReader buf = new StreamReader(new byte[500]);
                buf.offset = 0;
                // The plaintext block is a marker byte 10, the four seeds, the settings hash, then
                // the formatted name and password; encryptRsa runs over this whole block.
                buf.putByte(10);
                buf.putInt(seedData[0]);
                buf.putInt(seedData[1]);
                buf.putInt(seedData[2]);
                buf.putInt(seedData[3]);
                buf.putInt(getSettingsHash());
                buf.putString(username);
                buf.putString(password);
                buf.encryptRsa(rsaModulus, rsaExponent);
                connection.newPacket(0);
                connection.putByte(reconnecting ? 1 : 0);
                connection.putShort(clientVersion);
                connection.putByte(randomState);
                // Only the first buf.offset bytes are sent, so the 500-byte backing array is a
                // capacity limit, not the payload size.
                connection.putBytes(buf.buffer, 0, buf.offset);
                connection.flushPacket();
                // The cipher starts only after the login packet has been flushed, so that packet
                // is written before the cipher exists and only later traffic can use it.
                connection.initCipher(seedData);
                int response = connection.readByte();
                System.out.println(decrypt("") + response);
                // Responses 25 and 0 both count as success and differ only in loginResult;
                // response 1 goes to onReconnect.
                if (response == 25) {
                    loginResult = 1;
                    retryCount = 0;
                    onLoginComplete();
                    return;
                }
                if (response == 0) {
                    loginResult = 0;
                    retryCount = 0;
                    onLoginComplete();
                    return;
                }
                if (response == 1) {
                    retryCount = 0;
                    onReconnect();
                    return;
                }
                // During a reconnect, any other response closes the session instead of showing the
                // specific error messages below.
                if (reconnecting) {
                    username = "";
                    password = "";
                    onSessionClosed();
                    return;
                }
                if (response == -1) {
                    onLoginError(decrypt(""), decrypt(""));
                    return;
                }
                if (response == 3) {
                    onLoginError(decrypt(""), decrypt(""));
                    return;
                }
                if (response == 4) {
                    onLoginError(decrypt(""), decrypt(""));
                    return;
                }
                if (response == 5) {
                    onLoginError(decrypt(""), decrypt(""));
                    return;
                }
                if (response == 6) {
                    onLoginError(decrypt(""), decrypt(""));
                    return;
                }
                if (response == 7) {
                    onLoginError(decrypt(""), decrypt(""));
                    return;
                }
                if (response == 8) {
                    onLoginError(decrypt(""), decrypt(""));
                    return;
                }
                if (response == 9) {
                    onLoginError(decrypt(""), decrypt(""));
                    return;
                }
                if (response == 10) {
                    onLoginError(decrypt(""), decrypt(""));
                    return;
                }
                if (response == 11) {
                    onLoginError(decrypt(""), decrypt(""));
                    return;
                }
                if (response == 12) {
                    onLoginError(decrypt(""), decrypt(""));
                    return;
                }
                // Response 14 is the only one that sets loginDelay, which blocks every later login
                // call in this class.
                if (response == 14) {
                    onLoginError(decrypt(""), decrypt(""));
                    loginDelay = 1500;
                    return;
                }
                if (response == 15) {
                    onLoginError(decrypt(""), decrypt(""));
                    return;
                }
                if (response == 16) {
                    onLoginError(decrypt(""), decrypt(""));
                    return;
                }
                if (response == 17) {
                    onLoginError(decrypt(""), decrypt(""));
                    return;
                }
                if (response == 20) {
                    onLoginError(decrypt(""), decrypt(""));
                    return;
                }
                // Any code not listed gets the generic error pair.
                onLoginError(decrypt(""), decrypt(""));
                return;
            } catch (Exception e) {
                System.out.println(e);
                // Only exceptions are retried, and each retry first waits 5 seconds. After
                // retryLogin sets the count to 10, up to ten recursive attempts follow before
                // falling through to the closing code below.
                if (retryCount > 0) {
                    try {
                        Thread.sleep(5000L);
                    } catch (Exception ignored) {
                    }
                    retryCount--;
                    login(this.username, this.password, reconnecting);
                    return;
                }
            }
            // Reached once an exception leaves no retries: a reconnect clears the stored
            // credentials and closes the session, and a fresh login shows an error.
            if (reconnecting) {
                this.username = "";
                this.password = "";
                onSessionClosed();
                return;
            }
            onLoginError(decrypt(""), decrypt(""));
            return;
        }
    }

    protected final void logout() {
        if (connection != null) {
            try {
                // A failure to send the logout packet is ignored, so the local state is cleared
                // either way.
                connection.newPacket(104);
                connection.flushPacket();
            } catch (IOException e) {
            }
        }
        username = "";
        password = "";
        onSessionClosed();
    }

    protected void retryLogin() {
        System.out.println(decrypt(""));
        // Gives the exception path in login ten delayed retries with the stored raw credentials,
        // in reconnect mode.
        retryCount = 10;
        login(username, password, true);
    }

    protected final void drawStatus(String line1, String line2) {
        Graphics graphics = getGraphics();
        Font font = new Font(decrypt(""), Font.BOLD, 15);
        // Drawn on a fixed 512×344 area: the box is 280×50 with its corner at (116, 147), and the
        // two lines are centred at y 162 and 182.
        int width = 512;
        int height = 344;
        graphics.setColor(Color.black);
        graphics.fillRect(width / 2 - 140, height / 2 - 25, 280, 50);
        graphics.setColor(Color.white);
        graphics.drawRect(width / 2 - 140, height / 2 - 25, 280, 50);
        drawCenteredString(graphics, line1, font, width / 2, height / 2 - 10);
        drawCenteredString(graphics, line2, font, width / 2, height / 2 + 10);
    }

    protected final void pollServer() {
        long currentTime = System.currentTimeMillis();
        // Any traffic sent since the last check counts as activity, so a keepalive goes out only
        // after more than 5000 ms of silence.
        if (connection.hasSentData()) {
            lastPingTime = currentTime;
        }
        if (currentTime - lastPingTime > 5000L) {
            lastPingTime = currentTime;
            connection.newPacket(186);
            connection.finishPacket();
        }
        try {
            // A write failure is treated as a lost connection and starts retryLogin instead of
            // reading.
            connection.flushOutput(20);
        } catch (IOException e) {
            retryLogin();
            return;
        }
        // A subclass can override canPoll to stop incoming packets being read while output is
        // still flushed.
        if (!canPoll()) {
            return;
        }
        int length = connection.readPacket(inBuffer);
        // Handles at most one packet per call; a length of 0 or less means nothing was read.
        if (length > 0) {
            handlePacket(inBuffer[0] & 0xff, length);
        }
    }

    private final void handlePacket(int encodedOpcode, int length) {
        // The raw byte is mapped through the connection before being compared with the opcode
        // numbers below.
        int opcode = connection.decodeOpcode(encodedOpcode);
        // Opcodes 168 and 125 don't return, so after onMessage or logout the same packet also
        // reaches handleOtherPacket.
        if (opcode == 168) {
            onMessage(new String(inBuffer, 1, length - 1));
        }
        if (opcode == 125) {
            logout();
        }
        if (opcode == 67) {
            onLogout();
            return;
        }
        if (opcode == 54) {
            // The count comes from one unsigned byte and is capped at the array size. Entries are
            // 9 bytes each, an 8-byte name then a status byte: entry 1 has its name at 11–18 and
            // its status at 19.
            friendCount = Math.min(Utility.toUnsigned(inBuffer[1]), friendNames.length);
            for (int i = 0; i < friendCount; i++) {
                friendNames[i] = Utility.getLong(inBuffer, 2 + i * 9);
                friendMemberFlags[i] = Utility.toUnsigned(inBuffer[10 + i * 9]);
            }
            sortFriends();
            return;
        }
        // Updates one friend with an 8-byte name at 1–8 and a status at 9. A change between zero
        // and nonzero posts a message, and an unknown name is appended if there is room. The list
        // is re-sorted in every case.
        if (opcode == 248) {
            long nameHash = Utility.getLong(inBuffer, 1);
            int memberFlag = inBuffer[9] & 0xff;
            for (int i = 0; i < friendCount; i++) {
                if (friendNames[i] != nameHash) {
                    continue;
                }
                if (friendMemberFlags[i] == 0 && memberFlag != 0) {
                    onMessage(decrypt("") + Utility.decodeName(nameHash) + decrypt(""));
                }
                if (friendMemberFlags[i] != 0 && memberFlag == 0) {
                    onMessage(decrypt("") + Utility.decodeName(nameHash) + decrypt(""));
                }
                friendMemberFlags[i] = memberFlag;
                sortFriends();
                return;
            }
            if (friendCount < friendNames.length) {
                friendNames[friendCount] = nameHash;
                friendMemberFlags[friendCount] = memberFlag;
                friendCount++;
            }
            sortFriends();
            return;
        }
        if (opcode == 154) {
            // Ignore entries are 8-byte names with no status, so entry i starts at 2 + 8i.
            ignoreCount = Math.min(Utility.toUnsigned(inBuffer[1]), ignoreNames.length);
            for (int i = 0; i < ignoreCount; i++) {
                ignoreNames[i] = Utility.getLong(inBuffer, 2 + i * 8);
            }
            return;
        }
        if (opcode == 137) {
            // Array elements are signed bytes, so each region value ranges from -128 to 127.
            regionX = inBuffer[1];
            regionY = inBuffer[2];
            regionZ = inBuffer[3];
            regionPlane = inBuffer[4];
            return;
        }
        if (opcode == 230) {
            // Payload layout: sender name at 1–8, a 4-byte message hash at 9–12, and the encoded
            // text from 13 to the end of the packet.
            long nameHash = Utility.getLong(inBuffer, 1);
            int messageHash = Utility.getInt(inBuffer, 9);
            // skip private messages that were already shown
            for (int i = 0; i < recentMessageCount; i++) {
                if (recentMessageHashes[i] == messageHash) {
                    return;
                }
            }
            recentMessageHashes[recentMessageIndex] = messageHash;
            // The index wraps from 99 back to 0, so the oldest hash is overwritten once 100
            // messages have been stored.
            recentMessageIndex = (recentMessageIndex + 1) % recentMessageCount;
            // The text is decoded from the bytes after the header, then passed through
            // ProfanityFilter before being shown.
            String messageText = ProfanityFilter.censor(TextDecoder.decode(inBuffer, 13, length - 13));
            onMessage(decrypt("") + Utility.decodeName(nameHash) + decrypt("") + messageText);
            return;
        }
        handleOtherPacket(opcode, length, inBuffer);
    }

    /**
     * A bubble sort that puts higher status values first. Because it swaps only when strictly
     * less, friends with equal status keep their order, and names move with their flags.
     */
    private final void sortFriends() {
        boolean swapped = true;
        while (swapped) {
            swapped = false;
            for (int i = 0; i < friendCount - 1; i++) {
                if (friendMemberFlags[i] < friendMemberFlags[i + 1]) {
                    int tempFlag = friendMemberFlags[i];
                    friendMemberFlags[i] = friendMemberFlags[i + 1];
                    friendMemberFlags[i + 1] = tempFlag;
                    long tempName = friendNames[i];
                    friendNames[i] = friendNames[i + 1];
                    friendNames[i + 1] = tempName;
                    swapped = true;
                }
            }
        }
    }

    protected final void sendViewport(int x, int y, int width, int height) {
        connection.newPacket(247);
        // Each value goes out as one byte.
        connection.putByte(x);
        connection.putByte(y);
        connection.putByte(width);
        connection.putByte(height);
        connection.finishPacket();
    }

    protected final void addIgnore(String name) {
        // The packet is sent even when the name is already present, because the local check comes
        // after it.
        long nameHash = Utility.encodeName(name);
        connection.newPacket(254);
        connection.putLong(nameHash);
        connection.finishPacket();
        for (int i = 0; i < ignoreCount; i++) {
            if (ignoreNames[i] == nameHash) {
                return;
            }
        }
        // The local list stops growing at 50 entries, though the packet has already gone out.
        if (ignoreCount >= 50) {
            return;
        }
        ignoreNames[ignoreCount++] = nameHash;
    }

    protected final void removeIgnore(long nameHash) {
        connection.newPacket(244);
        connection.putLong(nameHash);
        connection.finishPacket();
        for (int i = 0; i < ignoreCount; i++) {
            if (ignoreNames[i] == nameHash) {
                ignoreCount--;
                // Shifts later entries left by one to close the gap, keeping the list in order. A
                // name that isn't found leaves the list unchanged.
                for (int j = i; j < ignoreCount; j++) {
                    ignoreNames[j] = ignoreNames[j + 1];
                }

                return;
            }
        }

    }

    protected final void addFriend(String name) {
        connection.newPacket(232);
        connection.putLong(Utility.encodeName(name));
        connection.finishPacket();
        long nameHash = Utility.encodeName(name);
        for (int i = 0; i < friendCount; i++) {
            if (friendNames[i] == nameHash) {
                return;
            }
        }
        // Adds a local entry with status 0 when the name is new and fewer than 100 friends are
        // stored. The server packet is sent in every case.
        if (friendCount >= 100) {
            return;
        } else {
            friendNames[friendCount] = nameHash;
            friendMemberFlags[friendCount] = 0;
            friendCount++;
            return;
        }
    }

    protected final void removeFriend(long nameHash) {
        connection.newPacket(52);
        connection.putLong(nameHash);
        connection.finishPacket();
        for (int i = 0; i < friendCount; i++) {
            if (friendNames[i] != nameHash) {
                continue;
            }
            friendCount--;
            // Both parallel arrays shift together so names and flags stay paired.
            for (int j = i; j < friendCount; j++) {
                friendNames[j] = friendNames[j + 1];
                friendMemberFlags[j] = friendMemberFlags[j + 1];
            }

            break;
        }
        // Posted whether or not the name was in the local list.
        onMessage(decrypt("") + Utility.decodeName(nameHash) + decrypt(""));
    }

    protected final void sendPrivateChat(long nameHash, byte compressedText[], int textLength) {
        connection.newPacket(59);
        connection.putLong(nameHash);
        // Only the first textLength bytes of the compressed text are sent.
        connection.putBytes(compressedText, 0, textLength);
        connection.finishPacket();
    }

    protected final void sendChatBytes(byte compressedText[], int textLength) {
        connection.newPacket(249);
        connection.putBytes(compressedText, 0, textLength);
        connection.finishPacket();
    }

    protected final void sendCommand(String command) {
        connection.newPacket(168);
        // Shares opcode number 168 with the incoming message packet, but this one goes out as a
        // string command.
        connection.putString(command);
        connection.finishPacket();
    }

    /**
     * Receives two lines of text for every failed or refused login attempt, and also for the
     * status shown when a fresh login starts.
     */
    protected void onLoginError(String line1, String line2) {
    }

    protected void onReconnect() {
    }

    protected void onLoginComplete() {
    }

    protected void onSessionClosed() {
    }

    protected void onLogout() {
    }

    /**
     * Gets the decoded opcode, the packet length and the raw buffer, with the payload starting at
     * index 1.
     */
    protected void handleOtherPacket(int opcode, int length, byte data[]) {
    }

    protected void onMessage(String message) {
    }

    protected boolean canPoll() {
        return true;
    }

    /**
     * Written into the encrypted login block, so a subclass can send its own value there.
     */
    protected int getSettingsHash() {
        return 0;
    }

    public GameSessionClient() {
        username = "";
        password = "";
        inBuffer = new byte[5000];
        // Friend arrays hold 200 entries, while addFriend stops adding locally at 100.
        friendNames = new long[200];
        friendMemberFlags = new int[200];
        ignoreNames = new long[100];
        recentMessageHashes = new int[recentMessageCount];
    }

    // XORs each character with a repeating five-value key
    private static String decrypt(String s) {
        // Works on a copy of the characters; applying the same key twice restores the input.
        char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 117;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 116;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }

    static {
        // Each value comes from a system property, with a fallback default. A value that isn't a
        // decimal integer makes BigInteger throw, so the class fails to initialise.
        rsaModulus = new BigInteger(System.getProperty("rsaModulus", decrypt("")));
        rsaExponent = new BigInteger(System.getProperty("rsaExponent", decrypt("")));
    }
}
