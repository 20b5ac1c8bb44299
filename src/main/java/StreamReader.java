/*
 * Reads and writes big-endian values at a single cursor over a public byte array, through the
 * shared Utility decoders. Every method moves offset past the bytes it touches, and only the
 * array's own bounds are enforced. encryptRsa replaces everything written so far with a length
 * byte and the transformed block.
 */
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class StreamReader {

    public byte[] buffer;
    public int offset;

    public StreamReader(byte[] buffer) {
        this.buffer = buffer;
        offset = 0;
    }

    public int readUnsignedByte() {
        return buffer[offset++] & 0xff;
    }

    public int readUnsignedShort() {
        // Advances first, then decodes the two bytes just passed.
        offset += 2;
        return Utility.getShort(buffer, offset - 2);
    }

    public int readInt() {
        offset += 4;
        return Utility.getInt(buffer, offset - 4);
    }

    public void putByte(int value) {
        buffer[offset++] = (byte) value;
    }

    public void putInt(int value) {
        putByte(value >> 24);
        putByte(value >> 16);
        putByte(value >> 8);
        putByte(value);
    }

    public void putBytes(byte[] data, int off, int len) {
        System.arraycopy(data, off, buffer, offset, len);
        offset += len;
    }

    public void putString(String text) {
        byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
        putBytes(data, 0, data.length);
        // Ends each string with a zero byte.
        putByte(0);
    }

    public void encryptRsa(BigInteger modulus, BigInteger exponent) {
        // The bytes written so far are read as one signed big-endian number, raised to exponent
        // modulo modulus, and written back from offset 0. putByte keeps only the low 8 bits of the
        // length.
        byte[] block = new BigInteger(Arrays.copyOf(buffer, offset)).modPow(exponent, modulus).toByteArray();
        offset = 0;
        putByte(block.length);
        putBytes(block, 0, block.length);
    }
}
