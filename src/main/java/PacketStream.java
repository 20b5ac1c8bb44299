/*
 * Frames packets over one socket as a 2-byte big-endian length followed by an opcode byte and
 * payload. A daemon thread started by the constructor appends incoming bytes to a growable buffer
 * under this object's monitor and wakes waiters. readByte blocks on that buffer, while readPacket
 * never waits and returns 0 until a whole packet has arrived. Outgoing packets are built in the
 * inherited buffer: newPacket reserves the header, finishPacket fills in the length and marks the
 * end of the queue, and a flush writes everything queued. After initCipher, each opcode is shifted
 * by the next value of a seeded Random, so both ends must process the same sequence of packets.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;

public class PacketStream extends StreamReader implements Runnable {

    public int worldId;
    private final InputStream in;
    private final OutputStream out;
    /**
     * Bytes received but not yet consumed; only the first receivedLength entries are valid, and
     * index 0 is always the oldest byte.
     */
    private byte[] received = new byte[5000];
    private int receivedLength;
    private boolean closed;
    private boolean failed;
    /**
     * Offset of the two-byte length header of the packet currently being written.
     */
    private int packetStart;
    /**
     * End of the last finished packet; a packet that is started but not yet finished lies past it
     * and is not written.
     */
    private int queuedLength;
    /**
     * Counts flushOutput calls since the last write, for the delay threshold.
     */
    private int flushCalls;
    /**
     * Both ciphers stay null until initCipher, and until then opcodes go out and come in
     * unchanged.
     */
    private Random outCipher;
    private Random inCipher;

    public PacketStream(Socket socket, GameShell shell) throws IOException {
        // The inherited 5000-byte buffer holds outgoing packets until they are written.
        super(new byte[5000]);
        in = socket.getInputStream();
        out = socket.getOutputStream();
        // The reader starts before the constructor returns, so bytes can arrive before any caller
        // reads.
        Thread reader = new Thread(this);
        reader.setDaemon(true);
        reader.start();
    }

    public void run() {
        byte[] chunk = new byte[5000];
        try {
            int n;
            // Ends at end of stream or on an IOException; either way closed is set below and
            // waiters are woken.
            while ((n = in.read(chunk)) > 0) {
                synchronized (this) {
                    if (receivedLength + n > received.length) {
                        // Grows to twice the needed size: 4900 bytes held plus 300 read gives
                        // 10400.
                        received = Arrays.copyOf(received, (receivedLength + n) * 2);
                    }
                    System.arraycopy(chunk, 0, received, receivedLength, n);
                    receivedLength += n;
                    // Wakes any thread waiting in readByte.
                    notifyAll();
                }
            }
        } catch (IOException e) {
        }
        synchronized (this) {
            closed = true;
            notifyAll();
        }
    }

    public void newPacket(int opcode) {
        packetStart = offset;
        // Skips the two header bytes that finishPacket fills in later.
        offset += 2;
        // putByte keeps only the low 8 bits, so opcode plus the cipher value wraps modulo 256.
        putByte(outCipher == null ? opcode : opcode + outCipher.nextInt(256));
    }

    public void putShort(int value) {
        putByte(value >> 8);
        putByte(value);
    }

    public void putLong(long value) {
        putInt((int) (value >> 32));
        putInt((int) value);
    }

    public void finishPacket() {
        // Counts the opcode and payload but not the header: an opcode plus one putInt leaves
        // offset 7 past packetStart, so length is 5.
        int length = offset - packetStart - 2;
        buffer[packetStart] = (byte) (length >> 8);
        buffer[packetStart + 1] = (byte) length;
        // Each finished packet extends the queue, so several can be sent by one write.
        queuedLength = offset;
    }

    public void flushPacket() throws IOException {
        finishPacket();
        writeQueued();
    }

    public boolean hasSentData() {
        return queuedLength > 0;
    }

    public void flushOutput(int delay) throws IOException {
        synchronized (this) {
            // Counts as lost only once the peer has closed and every received byte has been
            // consumed, so packets already buffered can still be read. Once set, failed stays
            // true.
            failed |= closed && receivedLength == 0;
        }
        if (failed) {
            throw new EOFException("connection lost");
        }
        // With a delay of 0 or 1, every call writes; with 3, every third call writes.
        if (++flushCalls >= delay) {
            flushCalls = 0;
            writeQueued();
        }
    }

    private void writeQueued() throws IOException {
        try {
            out.write(buffer, 0, queuedLength);
            out.flush();
        } catch (IOException e) {
            failed = true;
            throw e;
        }
        // Reset only after a successful write. On failure, failed is set so the next flushOutput
        // throws.
        offset = queuedLength = 0;
    }

    public synchronized int readByte() throws IOException {
        // Waits until bytes arrive or the reader thread marks the stream closed.
        while (receivedLength == 0 && !closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
        // Gives -1 only when the stream is closed and fully drained.
        if (receivedLength == 0) {
            return -1;
        }
        int value = received[0] & 0xff;
        consume(1);
        return value;
    }

    public long getLong() throws IOException {
        long value = 0L;
        for (int i = 0; i < 8; i++) {
            int b = readByte();
            if (b < 0) {
                throw new EOFException();
            }
            // Builds a big-endian value; eight bytes 00..00 01 give 1.
            value = value << 8 | b;
        }
        return value;
    }

    public synchronized int readPacket(byte[] buf) {
        // Also returns 0 for a complete packet whose length is 0, after consuming its two header
        // bytes. buf must hold at least length bytes.
        int length = receivedLength < 2 ? 0 : Utility.getShort(received, 0);
        if (receivedLength < 2 + length) {
            return 0;
        }
        System.arraycopy(received, 2, buf, 0, length);
        consume(2 + length);
        return length;
    }

    private void consume(int length) {
        receivedLength -= length;
        // Shifts the unread tail to the front, keeping received[0] as the next byte.
        System.arraycopy(received, length, received, 0, receivedLength);
    }

    public void initCipher(int[] seeds) {
        long seed = 0L;
        for (int value : seeds) {
            // Folds the seeds in base 31: {1, 2, 3, 4} gives 1, 33, 1026, then 31810.
            seed = seed * 31L + value;
        }
        outCipher = new Random(seed);
        // Both ciphers start from the same seed, so one end's outgoing sequence matches the other
        // end's incoming sequence while every packet passes through exactly one newPacket and one
        // decodeOpcode.
        inCipher = new Random(seed);
    }

    public int decodeOpcode(int opcode) {
        // Subtraction binds tighter than &, so the result is (opcode - next) & 0xff: 5 with a draw
        // of 200 gives 61.
        return inCipher == null ? opcode : opcode - inCipher.nextInt(256) & 0xff;
    }
}
