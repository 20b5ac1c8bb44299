// Stand-in for the game server, a host that is not rebuilt here: it answers one client session's
// packets on loopback, with accounts, regions, friends and ignores kept in memory while it runs.
// It holds the private half of the key whose public half stubs/client.args carries, and reads the
// modulus from that same setting: java @stubs/client.args -cp target/classes stubs/GameServer.java [port]
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GameServer {

    static final BigInteger modulus = new BigInteger(System.getProperty("rsaModulus"));
    static final BigInteger privateExponent = new BigInteger("912235144137525353361560306393171652795581010874887510693058398791882344210116878536591571569858973995649003466017242872131134276614408555897877295550281");
    static final Map<Long, String> passwords = new HashMap<>();
    static final Map<Long, Session> online = new HashMap<>();
    static final Map<Long, byte[]> regions = new HashMap<>();
    static final Map<Long, Set<Long>> friends = new HashMap<>();
    static final Map<Long, Set<Long>> ignores = new HashMap<>();
    static int messageNumber;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 43594;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("listening on " + port);
            while (true) {
                new Thread(new Session(server.accept())).start();
            }
        }
    }

    static Set<Long> listOf(Map<Long, Set<Long>> lists, long name) {
        return lists.computeIfAbsent(name, key -> new HashSet<>());
    }

    static String readString(StreamReader in) {
        int start = in.offset;
        while (in.buffer[in.offset] != 0) {
            in.offset++;
        }
        return new String(in.buffer, start, in.offset++ - start, StandardCharsets.ISO_8859_1);
    }

    static class Session implements Runnable {

        final Socket socket;
        final PacketStream stream;
        long sessionId;
        long name;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            stream = new PacketStream(socket, null);
        }

        public void run() {
            byte[] buf = new byte[5000];
            try {
                while (true) {
                    int length;
                    synchronized (GameServer.class) {
                        stream.flushOutput(0);
                        length = stream.readPacket(buf);
                        if (length > 0 && !handle(stream.decodeOpcode(buf[0] & 0xff), buf, length)) {
                            break;
                        }
                    }
                    if (length == 0) {
                        Thread.sleep(10L);
                    }
                }
            } catch (IOException | InterruptedException e) {
            }
            synchronized (GameServer.class) {
                if (online.get(name) == this) {
                    online.remove(name);
                    announce();
                }
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        boolean handle(int opcode, byte[] buf, int length) throws IOException {
            System.out.println(Utility.decodeName(name) + ": packet " + opcode + ", " + (length - 1) + " bytes");
            StreamReader in = new StreamReader(buf);
            in.offset = 1;
            long target = length >= 9 ? Utility.getLong(buf, 1) : 0L;
            if (opcode == 32) {
                SecureRandom random = new SecureRandom();
                while (sessionId == 0L) {
                    sessionId = random.nextLong();
                }
                new DataOutputStream(socket.getOutputStream()).writeLong(sessionId);
            } else if (opcode == 0) {
                return login(in);
            } else if (opcode == 104) {
                return false;
            } else if (opcode == 247) {
                regions.put(name, new byte[] {buf[1], buf[2], buf[3], buf[4]});
                sendRegion();
            } else if (opcode == 232) {
                listOf(friends, name).add(target);
                sendStatus(target);
            } else if (opcode == 52) {
                listOf(friends, name).remove(target);
            } else if (opcode == 254) {
                listOf(ignores, name).add(target);
            } else if (opcode == 244) {
                listOf(ignores, name).remove(target);
            } else if (opcode == 59) {
                Session to = online.get(target);
                if (to != null && !listOf(ignores, target).contains(name)) {
                    to.stream.newPacket(230);
                    to.stream.putLong(name);
                    to.stream.putInt(++messageNumber);
                    to.stream.putBytes(buf, 9, length - 9);
                    to.send();
                }
            } else if (opcode == 249) {
                byte[] text = (Utility.decodeName(name) + ": " + new String(buf, 1, length - 1, StandardCharsets.ISO_8859_1))
                        .getBytes(StandardCharsets.ISO_8859_1);
                for (Session to : online.values()) {
                    if (to != this) {
                        to.stream.newPacket(168);
                        to.stream.putBytes(text, 0, text.length);
                        to.send();
                    }
                }
            } else if (opcode == 168) {
                System.out.println(Utility.decodeName(name) + ": command " + readString(in));
            }
            return true;
        }

        boolean login(StreamReader in) throws IOException {
            boolean reconnecting = in.readUnsignedByte() == 1;
            in.offset += 3;
            byte[] block = new byte[in.readUnsignedByte()];
            System.arraycopy(in.buffer, in.offset, block, 0, block.length);
            StreamReader rsa = new StreamReader(new BigInteger(block).modPow(privateExponent, modulus).toByteArray());
            int[] seeds = new int[4];
            if (rsa.readUnsignedByte() != 10) {
                return false;
            }
            for (int i = 0; i < 4; i++) {
                seeds[i] = rsa.readInt();
            }
            if (seeds[2] != (int) (sessionId >> 32) || seeds[3] != (int) sessionId) {
                return false;
            }
            rsa.readInt();
            long user = Utility.encodeName(readString(rsa));
            String password = readString(rsa);
            int response = 0;
            if (passwords.containsKey(user) && !passwords.get(user).equals(password)) {
                response = 3;
            } else if (reconnecting) {
                response = 1;
                if (online.containsKey(user)) {
                    online.get(user).socket.close();
                }
            } else if (online.containsKey(user)) {
                response = 4;
            }
            socket.getOutputStream().write(response);
            if (response > 1) {
                return false;
            }
            name = user;
            passwords.put(name, password);
            stream.initCipher(seeds);
            online.put(name, this);
            sendRegion();
            stream.newPacket(54);
            stream.putByte(listOf(friends, name).size());
            for (long friend : listOf(friends, name)) {
                stream.putLong(friend);
                stream.putByte(online.containsKey(friend) ? 1 : 0);
            }
            send();
            stream.newPacket(154);
            stream.putByte(listOf(ignores, name).size());
            for (long ignored : listOf(ignores, name)) {
                stream.putLong(ignored);
            }
            send();
            announce();
            return true;
        }

        void announce() {
            for (Session other : online.values()) {
                if (listOf(friends, other.name).contains(name)) {
                    other.sendStatus(name);
                }
            }
        }

        void sendRegion() {
            stream.newPacket(137);
            stream.putBytes(regions.getOrDefault(name, new byte[4]), 0, 4);
            send();
        }

        void sendStatus(long friend) {
            stream.newPacket(248);
            stream.putLong(friend);
            stream.putByte(online.containsKey(friend) ? 1 : 0);
            send();
        }

        void send() {
            try {
                stream.flushPacket();
            } catch (IOException ignored) {
            }
        }
    }
}
