/*
 * Runs a console-driven client: main loads the text filter from a bundled archive, opens the
 * window, logs in with the first two program arguments, then loops until the session ends. A
 * daemon thread reads standard input into a queue, so the main loop never blocks on typing. Each
 * pass polls the server once, handles at most one typed line, then sleeps 20 ms. The session
 * callbacks below are the only code that sets or clears loggedIn, and clearing it ends the loop
 * and the process.
 */
import java.awt.Dimension;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class GameClient extends GameSessionClient {

    /**
     * Read by the main loop as its exit condition; true only between a completed login or
     * reconnect and a close or logout.
     */
    boolean loggedIn;

    public static void main(String[] args) throws Exception {
        loadFilter();
        GameClient client = new GameClient();
        client.showFrame();
        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        // Reading standard input blocks, so it runs here and hands whole lines to the main loop
        // through the queue.
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                String line;
                while ((line = in.readLine()) != null) {
                    typed.add(line);
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // If login fails, loggedIn stays false, the loop below never runs and the process exits at
        // once.
        client.login(args[0], args[1], false);
        while (client.loggedIn) {
            client.pollServer();
            // poll does not wait, so a pass with nothing typed goes straight on to the sleep.
            String line = typed.poll();
            if (line != null) {
                client.command(line);
            }
            Thread.sleep(20L);
        }
        System.exit(0);
    }

    static void loadFilter() throws IOException {
        byte[] archive;
        try (InputStream in = GameClient.class.getResourceAsStream("/filter.dat")) {
            archive = in.readAllBytes();
        }
        // Each of the four entries is looked up by name in the same archive bytes and wrapped in
        // its own reader, with no extra padding bytes.
        ProfanityFilter.load(new StreamReader(Utility.loadData("hashes", 0, archive)),
                new StreamReader(Utility.loadData("words", 0, archive)),
                new StreamReader(Utility.loadData("suffixes", 0, archive)),
                new StreamReader(Utility.loadData("phrases", 0, archive)));
    }

    void showFrame() {
        Frame frame = new Frame();
        // The preferred size is set before pack so the frame is sized around a 512 by 344 area.
        setPreferredSize(new Dimension(512, 344));
        frame.add(this);
        frame.pack();
        frame.setVisible(true);
    }

    void command(String line) {
        String[] words = line.split(" ");
        // When the line has no space, indexOf gives -1 and rest is the whole line. For "tell bob
        // hi there", words is [tell, bob, hi, there] and rest is "bob hi there".
        String rest = line.substring(line.indexOf(' ') + 1);
        if (line.equals("logout")) {
            logout();
        } else if (words[0].equals("view") && words.length == 5) {
            sendViewport(Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                    Integer.parseInt(words[3]), Integer.parseInt(words[4]));
        } else if (words[0].equals("friend") && words.length > 1) {
            addFriend(rest);
        } else if (words[0].equals("unfriend") && words.length > 1) {
            // Removal passes the base-37 encoded name, while adding passes the raw text.
            removeFriend(Utility.encodeName(rest));
        } else if (words[0].equals("ignore") && words.length > 1) {
            addIgnore(rest);
        } else if (words[0].equals("unignore") && words.length > 1) {
            removeIgnore(Utility.encodeName(rest));
        } else if (words[0].equals("tell") && words.length > 2) {
            // Drops the recipient from rest, so "tell bob hi there" sends "hi there" to the
            // encoding of "bob".
            byte[] text = rest.substring(rest.indexOf(' ') + 1).getBytes(StandardCharsets.ISO_8859_1);
            sendPrivateChat(Utility.encodeName(words[1]), text, text.length);
        } else if (line.startsWith("::")) {
            sendCommand(line.substring(2));
        } else {
            byte[] text = line.getBytes(StandardCharsets.ISO_8859_1);
            sendChatBytes(text, text.length);
        }
    }

    protected void onLoginError(String line1, String line2) {
        System.out.println(line1 + " " + line2);
    }

    /**
     * A completed login and a reconnect both keep the main loop running.
     */
    protected void onLoginComplete() {
        loggedIn = true;
    }

    protected void onReconnect() {
        loggedIn = true;
    }

    /**
     * Clearing the flag here ends the main loop, which then exits the process.
     */
    protected void onSessionClosed() {
        loggedIn = false;
    }

    protected void onLogout() {
        loggedIn = false;
    }

    protected void onMessage(String message) {
        System.out.println(message);
    }
}
