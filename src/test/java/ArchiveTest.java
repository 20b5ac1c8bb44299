/*
 * Checks archive lookup and the block decompressor against streams from the Commons Compress bzip2
 * writer. Generated text comes from a fixed-seed Random, so runs are repeatable. The cases cover a
 * stored and a compressed entry, several blocks with long runs, an empty stream, an output buffer
 * shorter than the data, and a corrupted block header.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.jupiter.api.Test;

class ArchiveTest {

    static byte[] bzip2(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A block size of 1 means 100000-byte blocks, so larger inputs span several blocks.
        try (BZip2CompressorOutputStream bz = new BZip2CompressorOutputStream(out, 1)) {
            bz.write(data);
        }
        byte[] stream = out.toByteArray();
        // Drops the 4-byte "BZh" plus block-size header, because the decoder is given the stream
        // without it.
        return Arrays.copyOfRange(stream, 4, stream.length);
    }

    static byte[] decompress(byte[] data, int outLen) throws IOException {
        byte[] out = new byte[outLen];
        byte[] stream = bzip2(data);
        // The decoder must report how many bytes it produced: the whole input, or only as much as
        // the output buffer holds.
        assertEquals(Math.min(outLen, data.length), Bzip2Decoder.decompress(out, outLen, stream, stream.length, 0));
        return out;
    }

    static byte[] text(int length, long seed) {
        Random random = new Random(seed);
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // Draws from a 12-character alphabet.
            data[i] = (byte) ("abcdefgh ,.\n".charAt(random.nextInt(12)));
        }
        return data;
    }

    @Test
    void loadsStoredAndCompressedEntriesByName() throws IOException {
        byte[] stored = "stored entry".getBytes();
        byte[] packed = text(3000, 1);
        byte[] stream = bzip2(packed);
        ByteBuffer archive = ByteBuffer.allocate(2 + 20 + stored.length + stream.length);
        archive.putShort((short) 2);
        // Equal size and stored size mark this entry as uncompressed.
        archive.putInt(Utility.hashName("first")).put(new byte[] {0, 0, (byte) stored.length, 0, 0, (byte) stored.length});
        // The stored size is the compressed stream's length, which differs from the 3000-byte
        // original, so this entry is decompressed.
        archive.putInt(Utility.hashName("second")).put(new byte[] {0, (byte) (packed.length >> 8), (byte) packed.length,
            0, (byte) (stream.length >> 8), (byte) stream.length});
        archive.put(stored).put(stream);

        // Looking up an upper-case name with 3 extra bytes still finds "first", followed by three
        // zero bytes.
        assertArrayEquals(Arrays.copyOf(stored, stored.length + 3), Utility.loadData("FIRST", 3, archive.array()));
        assertArrayEquals(packed, Utility.loadData("second", 0, archive.array()));
        assertNull(Utility.loadData("third", 0, archive.array()));
    }

    @Test
    void decodesSeveralBlocksAndLongRuns() throws IOException {
        // 350000 bytes span four 100000-byte blocks; the 69000 repeated 'z' bytes and 300 zero
        // bytes exercise long runs.
        byte[] data = text(350000, 2);
        Arrays.fill(data, 1000, 70000, (byte) 'z');
        Arrays.fill(data, 200000, 200300, (byte) 0);
        assertArrayEquals(data, decompress(data, data.length));
    }

    @Test
    void decodesEmptyStream() throws IOException {
        assertArrayEquals(new byte[0], decompress(new byte[0], 0));
    }

    @Test
    void stopsAtTheEndOfAShortOutputBuffer() throws IOException {
        byte[] data = text(250000, 3);
        // Output stops after 150000 of the 250000 bytes, and only those are compared.
        assertArrayEquals(Arrays.copyOf(data, 150000), decompress(data, 150000));
    }

    @Test
    void rejectsAnOriginPointerOutsideTheBlock() throws IOException {
        byte[] stream = bzip2(text(5000, 4));
        // In the header-stripped stream, byte 10 holds the randomised bit and the top 7 bits of
        // the 24-bit origin pointer. Writing 0x7f sets those 7 bits, which pushes the pointer far
        // past the block's length.
        stream[10] = 0x7f;
        assertThrows(IllegalStateException.class, () -> Bzip2Decoder.decompress(new byte[5000], 5000, stream, stream.length, 0));
    }
}
