/*
 * Wraps the applet base with a few helpers: an activity check, text centred horizontally on x, and
 * a plain socket opener.
 */
import java.applet.Applet;
import java.awt.Font;
import java.awt.Graphics;
import java.io.IOException;
import java.net.Socket;

public class GameShell extends Applet {

    public boolean isApplet() {
        return isActive();
    }

    public void drawCenteredString(Graphics graphics, String text, Font font, int x, int y) {
        graphics.setFont(font);
        // Moves the start left by half the rendered width in the given font.
        graphics.drawString(text, x - getFontMetrics(font).stringWidth(text) / 2, y);
    }

    public Socket openSocket(String host, int port) throws IOException {
        return new Socket(host, port);
    }
}
