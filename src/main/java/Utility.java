/**
 * Static helpers for big-endian reads, name hashing and packing, and lookup of named entries in a
 * single-array archive.
 */
public class Utility {

    public static int mode = 0;

    public static int toUnsigned(byte value) {
        return value & 0xff;
    }

    public static int getShort(byte[] data, int off) {
        // Bytes 0x01 0x02 give 258.
        return (data[off] & 0xff) << 8 | data[off + 1] & 0xff;
    }

    public static int getInt(byte[] data, int off) {
        return getShort(data, off) << 16 | getShort(data, off + 2);
    }

    public static long getLong(byte[] data, int off) {
        // The mask stops the low int from sign-extending over the high half.
        return (long) getInt(data, off) << 32 | getInt(data, off + 4) & 0xffffffffL;
    }

    static int getMedium(byte[] data, int off) {
        // Reads three bytes: 0x01 0x00 0x02 gives 65538.
        return (data[off] & 0xff) << 16 | getShort(data, off + 1);
    }

    public static int hashName(String name) {
        // Upper-casing first makes the lookup case-insensitive, so "FIRST" and "first" match.
        return name.toUpperCase().hashCode();
    }

    // Returns the named entry of an archive with extra zero bytes after it, or null
    public static byte[] loadData(String name, int extra, byte[] archive) {
        // Layout: a 2-byte entry count, then one 10-byte header per entry (4-byte name hash,
        // 3-byte size, 3-byte stored size), then the entries' data in header order.
        int count = getShort(archive, 0);
        int hash = hashName(name);
        int dataOffset = 2 + count * 10;
        for (int i = 0; i < count; i++) {
            int header = 2 + i * 10;
            int size = getMedium(archive, header + 4);
            int storedSize = getMedium(archive, header + 7);
            if (getInt(archive, header) == hash) {
                byte[] data = new byte[size + extra];
                // Sizes that differ mean the stored bytes are compressed; equal sizes are copied
                // as they are.
                if (size != storedSize) {
                    Bzip2Decoder.decompress(data, size, archive, storedSize, dataOffset);
                } else {
                    System.arraycopy(archive, dataOffset, data, 0, size);
                }
                return data;
            }
            // Skips over the data of each entry that does not match.
            dataOffset += storedSize;
        }
        return null;
    }

    public static String formatString(String text, int length) {
        StringBuilder s = new StringBuilder(text);
        // Pads with spaces, then cuts to exactly length: ("ab", 4) gives "ab  ", and ("abcdef", 4)
        // gives "abcd".
        while (s.length() < length) {
            s.append(' ');
        }
        return s.substring(0, length);
    }

    public static long encodeName(String name) {
        String s = name.toLowerCase();
        long hash = 0L;
        // Packs up to 12 characters as base-37 digits: letters are 1 to 26, digits are 27 to 36,
        // and anything else adds 0. "ab" gives 1 * 37 + 2 = 39.
        for (int i = 0; i < s.length() && i < 12; i++) {
            char c = s.charAt(i);
            hash *= 37L;
            if (c >= 'a' && c <= 'z') {
                hash += 1 + c - 'a';
            } else if (c >= '0' && c <= '9') {
                hash += 27 + c - '0';
            }
        }
        // Drops trailing zero digits, so "ab " and "ab" both give 39. A zero digit inside the name
        // is kept.
        while (hash % 37L == 0L && hash != 0L) {
            hash /= 37L;
        }
        return hash;
    }

    public static String decodeName(long hash) {
        StringBuilder s = new StringBuilder();
        while (hash != 0L) {
            // Peels digits from the low end and prepends them, so 39 gives 'b' and then 'a',
            // producing "ab". A zero digit becomes a space.
            int c = (int) (hash % 37L);
            hash /= 37L;
            s.insert(0, c == 0 ? ' ' : c < 27 ? (char) ('a' + c - 1) : (char) ('0' + c - 27));
        }
        return s.toString();
    }
}
