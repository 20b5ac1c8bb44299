/*
 * Decodes bytes one character per byte with ISO-8859-1.
 */
import java.nio.charset.StandardCharsets;

public class TextDecoder {

    public static String decode(byte[] data, int off, int len) {
        return new String(data, off, len, StandardCharsets.ISO_8859_1);
    }
}
