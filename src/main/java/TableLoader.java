/**
 * Parses a packed byte image into parallel static arrays, one group per table (entries, records,
 * bindings, exports, members, parts, layers, cells, lists, tails), where index i across a group's
 * arrays describes item i. loadTables pulls two buffers out of the input, one of zero-terminated
 * strings and one of fixed-width numbers, and keeps a separate cursor for each: readString
 * advances only stringOffset, while readByte, readShort and readInt advance only valueOffset. Each
 * table begins with a short count and is then read field by field, one field for all items before
 * the next field, so loop order must match the data layout exactly. Member name strings are
 * interned into the shared nameTable through internName. Both buffers are dropped when loading
 * ends, so the read helpers work only while loadTables runs.
 */
public class TableLoader {

    // Name pools
    public static String[] spareNames = new String[5000];
    /**
     * Pool filled by internName, which adds a name only when no case-insensitive match exists
     * among the first nameCount slots.
     */
    public static String[] nameTable = new String[5000];
    /**
     * Number of used slots in nameTable, and also the index the next newly interned name receives.
     */
    public static int nameCount;
    public static String[] spareTitles = new String[5000];
    public static int spareValue;

    // Entry table
    public static int entryCount;
    public static String[] altNames;
    public static String[] altTitles;
    public static String[] entryTypes;
    public static int[] entryBases;
    public static int[] entrySizes;
    public static int[] entryFlagsA;
    public static int[] entryFlagsB;
    public static int[] entryLinks;
    public static int[] entryWeights;
    public static int[] entryModes;
    public static int[] entryDefaults;
    /**
     * One past the largest entryBases value read; loadTables only raises it and never resets it,
     * so across several loads it keeps the largest value seen.
     */
    public static int maxIndex;

    // Record table
    public static int recordCount;
    public static String[] recordNames;
    public static String[] recordTitles;
    public static String[] recordTypes;
    public static int[] exportFlags;
    public static int[] kindCodes;
    public static int[] flagCodes;
    public static int[] groupCodes;
    public static int[] classCodes;
    /**
     * Twelve operand slots per record, each holding a byte value from 0 to 254, or -1 for an empty
     * slot.
     */
    public static int[][] operandTable;
    public static int[] offsetsA;
    public static int[] offsetsB;
    public static int[] offsetsC;
    public static int[] offsetsD;
    public static int[] recordStarts;
    public static int[] recordEnds;
    public static int[] recordLinks;
    public static int[] recordFlags;
    public static int[] recordRefs;

    // Bindings (names and types)
    public static int bindingCount;
    public static String[] bindingNames;
    public static String[] bindingTypes;

    // Export table
    public static int exportCount;
    public static String[] exportNames;
    public static int[] exportValues;
    public static int[] exportFlagsA;
    public static int[] exportFlagsB;
    public static int[] exportFlagsC;
    public static int[] exportFlagsD;

    // Member table
    public static int memberCount;
    public static String[] memberNames;
    public static String[] memberTitles;
    public static String[] memberActions;
    public static String[] memberAltActions;
    public static int[] memberNameIds;
    public static int[] memberFlagsA;
    public static int[] memberFlagsB;
    public static int[] memberFlagsC;
    public static int[] memberFlagsD;

    // Part table
    public static int partCount;
    public static String[] partNames;
    public static String[] partTitles;
    public static String[] partActions;
    public static String[] partAltActions;
    public static int[] partValues;
    public static int[] partOffsetsA;
    public static int[] partOffsetsB;
    public static int[] partFlagsA;
    public static int[] partFlagsB;

    // Layer table
    public static int layerCount;
    public static int[] layerFlagsA;
    public static int[] layerFlagsB;

    // Cell table
    public static int cellCount;
    public static int[] cellValues;
    public static int[] cellTypes;
    public static int[] cellFlags;

    public static int extraValue;

    // List table
    public static int listCount;
    public static String[] listNames;
    public static String[] listTitles;
    public static int[] listFlagsA;
    public static int[] listFlagsB;
    public static int[] listFlagsC;
    /**
     * Jagged array where each list's row has its own length, taken from a count byte in the value
     * buffer.
     */
    public static int[][] listRefs;
    /**
     * Sized by its own count byte, read separately from the one for listRefs, so a list's refs and
     * amounts rows can differ in length.
     */
    public static int[][] listAmounts;

    // Tail table
    public static int tailCount;
    public static String[] tailNames;
    public static String[] tailTitles;
    public static int[] tailFlagsA;
    public static int[] tailFlagsB;

    // Read buffers and their positions
    static byte[] stringData;
    static byte[] valueData;
    /**
     * Read position in stringData, moved only by readString.
     */
    static int stringOffset;
    /**
     * Read position in valueData, moved only by the numeric readers.
     */
    static int valueOffset;

    // Returns the index of a name in the pool, adding it if not yet present
    public static int internName(String key) {
        // A key matching the decoded marker, ignoring case, maps to index 0 and is never stored in
        // the pool.
        if (key.equalsIgnoreCase(decode(""))) {
            return 0;
        }
        // Linear scan, ignoring case. Example: with "Axe" and "Rope" stored (nameCount 2), the key
        // "rope" returns 1, while "Lamp" goes into slot 2, sets nameCount to 3 and returns 2.
        for (int sp = 0; sp < nameCount; sp++) {
            if (nameTable[sp].equalsIgnoreCase(key)) {
                return sp;
            }
        }
        // The pool has 5000 slots, so a 5001st distinct name throws
        // ArrayIndexOutOfBoundsException.
        nameTable[nameCount++] = key;
        return nameCount - 1;
    }

    public static int readByte() {
        // Masking gives 0..255 instead of Java's signed -128..127, so a stored 0xFF reads as 255,
        // which the operand loop depends on.
        int value = valueData[valueOffset] & 0xff;
        valueOffset++;
        return value;
    }

    public static int readShort() {
        // The cursor always moves two bytes, so one short costs exactly two bytes of the value
        // stream.
        int value = Utility.getShort(valueData, valueOffset);
        valueOffset += 2;
        return value;
    }

    public static int readInt() {
        int value = Utility.getInt(valueData, valueOffset);
        valueOffset += 4;
        // values above 99999999 encode negative numbers
        if (value > 99999999) {
            // Example: raw 100000005 becomes 99999999 - 100000005 = -6, and raw 100000000 becomes
            // -1, while raw 99999999 itself is returned unchanged.
            value = 99999999 - value;
        }
        return value;
    }

    // Reads a zero-terminated string
    public static String readString() {
        String s = "";
        // Builds the string one byte per char; a string with no terminator runs past the buffer
        // end and throws.
        while (stringData[stringOffset] != 0) {
            s += (char) stringData[stringOffset++];
        }
        // Skips the terminator so the cursor sits on the next string's first byte, which means an
        // empty string costs exactly one byte.
        stringOffset++;
        return s;
    }

    /**
     * Refills every table from bytes; with debugHalt true, entries flagged in entryDefaults keep
     * their loaded values. Each call allocates fresh table arrays but leaves nameTable, nameCount
     * and maxIndex as they were, so member name ids and maxIndex build on earlier loads.
     */
    public static void loadTables(byte[] bytes, boolean debugHalt) {
        // Both buffers come from Utility.loadData on the same input, each chosen by its own
        // decoded name. Resetting both cursors to 0 lets a later call parse from the start again.
        stringData = Utility.loadData(decode(""), 0, bytes);
        stringOffset = 0;
        valueData = Utility.loadData(decode(""), 0, bytes);
        valueOffset = 0;

        // Entry table: three string fields, then numeric fields, each field for all entries in
        // turn.
        entryCount = readShort();
        altNames = new String[entryCount];
        altTitles = new String[entryCount];
        entryTypes = new String[entryCount];
        entryBases = new int[entryCount];
        entrySizes = new int[entryCount];
        entryFlagsA = new int[entryCount];
        entryFlagsB = new int[entryCount];
        entryLinks = new int[entryCount];
        entryWeights = new int[entryCount];
        entryModes = new int[entryCount];
        entryDefaults = new int[entryCount];
        for (int sp = 0; sp < entryCount; sp++) {
            altNames[sp] = readString();
        }
        for (int sp = 0; sp < entryCount; sp++) {
            altTitles[sp] = readString();
        }
        for (int sp = 0; sp < entryCount; sp++) {
            entryTypes[sp] = readString();
        }
        for (int sp = 0; sp < entryCount; sp++) {
            entryBases[sp] = readShort();
            // Example: bases 3, 10 and 7 push maxIndex to 11, provided it was not already higher.
            if (entryBases[sp] + 1 > maxIndex) {
                maxIndex = entryBases[sp] + 1;
            }
        }
        for (int sp = 0; sp < entryCount; sp++) {
            entrySizes[sp] = readInt();
        }
        for (int sp = 0; sp < entryCount; sp++) {
            entryFlagsA[sp] = readByte();
        }
        for (int sp = 0; sp < entryCount; sp++) {
            entryFlagsB[sp] = readByte();
        }
        for (int sp = 0; sp < entryCount; sp++) {
            entryLinks[sp] = readShort();
        }
        for (int sp = 0; sp < entryCount; sp++) {
            entryWeights[sp] = readInt();
        }
        for (int sp = 0; sp < entryCount; sp++) {
            entryModes[sp] = readByte();
        }
        for (int sp = 0; sp < entryCount; sp++) {
            entryDefaults[sp] = readByte();
        }
        // Entries flagged in entryDefaults are replaced unless debugHalt is set
        for (int sp = 0; sp < entryCount; sp++) {
            // Only names, titles, size, type, flagsB, link and mode are replaced, with mode forced
            // to 1. Bases, flagsA and weights keep their loaded values, and entryDefaults stays 1,
            // so later code can still tell which entries were replaced.
            if (!debugHalt && entryDefaults[sp] == 1) {
                altNames[sp] = decode("");
                altTitles[sp] = decode("");
                entrySizes[sp] = 0;
                entryTypes[sp] = "";
                entryFlagsB[sp] = 0;
                entryLinks[sp] = 0;
                entryModes[sp] = 1;
            }
        }

        // Record table. Because numeric reads never move stringOffset, recordTypes, read last
        // here, directly follows recordTitles in the string buffer.
        recordCount = readShort();
        recordNames = new String[recordCount];
        recordTitles = new String[recordCount];
        recordTypes = new String[recordCount];
        exportFlags = new int[recordCount];
        kindCodes = new int[recordCount];
        flagCodes = new int[recordCount];
        groupCodes = new int[recordCount];
        classCodes = new int[recordCount];
        operandTable = new int[recordCount][12];
        offsetsA = new int[recordCount];
        offsetsB = new int[recordCount];
        offsetsC = new int[recordCount];
        offsetsD = new int[recordCount];
        recordStarts = new int[recordCount];
        recordEnds = new int[recordCount];
        recordLinks = new int[recordCount];
        recordFlags = new int[recordCount];
        recordRefs = new int[recordCount];
        for (int sp = 0; sp < recordCount; sp++) {
            recordNames[sp] = readString();
        }
        for (int sp = 0; sp < recordCount; sp++) {
            recordTitles[sp] = readString();
        }
        for (int sp = 0; sp < recordCount; sp++) {
            exportFlags[sp] = readByte();
        }
        for (int sp = 0; sp < recordCount; sp++) {
            kindCodes[sp] = readByte();
        }
        for (int sp = 0; sp < recordCount; sp++) {
            flagCodes[sp] = readByte();
        }
        for (int sp = 0; sp < recordCount; sp++) {
            groupCodes[sp] = readByte();
        }
        for (int sp = 0; sp < recordCount; sp++) {
            classCodes[sp] = readByte();
        }
        // Row-major order: all 12 slots of record 0 come before record 1, so this block takes 12 ×
        // recordCount bytes.
        for (int row = 0; row < recordCount; row++) {
            for (int col = 0; col < 12; col++) {
                operandTable[row][col] = readByte();
                // 255 marks an empty slot
                if (operandTable[row][col] == 255) {
                    // A real value of 255 can never be stored, since 255 always becomes -1.
                    operandTable[row][col] = -1;
                }
            }
        }
        // All four offset fields go through readInt, so raw values above 99999999 come out
        // negative.
        for (int sp = 0; sp < recordCount; sp++) {
            offsetsA[sp] = readInt();
        }
        for (int sp = 0; sp < recordCount; sp++) {
            offsetsB[sp] = readInt();
        }
        for (int sp = 0; sp < recordCount; sp++) {
            offsetsC[sp] = readInt();
        }
        for (int sp = 0; sp < recordCount; sp++) {
            offsetsD[sp] = readInt();
        }
        for (int sp = 0; sp < recordCount; sp++) {
            recordStarts[sp] = readShort();
        }
        for (int sp = 0; sp < recordCount; sp++) {
            recordEnds[sp] = readShort();
        }
        for (int sp = 0; sp < recordCount; sp++) {
            recordLinks[sp] = readByte();
        }
        for (int sp = 0; sp < recordCount; sp++) {
            recordFlags[sp] = readByte();
        }
        for (int sp = 0; sp < recordCount; sp++) {
            recordRefs[sp] = readByte();
        }
        for (int sp = 0; sp < recordCount; sp++) {
            recordTypes[sp] = readString();
        }

        // Binding table: its only numeric read is the count; names and types both come from the
        // string buffer.
        bindingCount = readShort();
        bindingNames = new String[bindingCount];
        bindingTypes = new String[bindingCount];
        for (int sp = 0; sp < bindingCount; sp++) {
            bindingNames[sp] = readString();
        }
        for (int sp = 0; sp < bindingCount; sp++) {
            bindingTypes[sp] = readString();
        }

        // Export table: names from the string buffer, then one int and four byte fields per
        // export.
        exportCount = readShort();
        exportNames = new String[exportCount];
        exportValues = new int[exportCount];
        exportFlagsA = new int[exportCount];
        exportFlagsB = new int[exportCount];
        exportFlagsC = new int[exportCount];
        exportFlagsD = new int[exportCount];
        for (int sp = 0; sp < exportCount; sp++) {
            exportNames[sp] = readString();
        }
        for (int sp = 0; sp < exportCount; sp++) {
            exportValues[sp] = readInt();
        }
        for (int sp = 0; sp < exportCount; sp++) {
            exportFlagsA[sp] = readByte();
        }
        for (int sp = 0; sp < exportCount; sp++) {
            exportFlagsB[sp] = readByte();
        }
        for (int sp = 0; sp < exportCount; sp++) {
            exportFlagsC[sp] = readByte();
        }
        for (int sp = 0; sp < exportCount; sp++) {
            exportFlagsD[sp] = readByte();
        }

        // Member table: four plain string fields, one interned name, then four byte flags.
        memberCount = readShort();
        memberNames = new String[memberCount];
        memberTitles = new String[memberCount];
        memberActions = new String[memberCount];
        memberAltActions = new String[memberCount];
        memberNameIds = new int[memberCount];
        memberFlagsA = new int[memberCount];
        memberFlagsB = new int[memberCount];
        memberFlagsC = new int[memberCount];
        memberFlagsD = new int[memberCount];
        for (int sp = 0; sp < memberCount; sp++) {
            memberNames[sp] = readString();
        }
        for (int sp = 0; sp < memberCount; sp++) {
            memberTitles[sp] = readString();
        }
        for (int sp = 0; sp < memberCount; sp++) {
            memberActions[sp] = readString();
        }
        for (int sp = 0; sp < memberCount; sp++) {
            memberAltActions[sp] = readString();
        }
        for (int sp = 0; sp < memberCount; sp++) {
            // Each id is an index into nameTable, so two members whose names differ only in case
            // share one id, and a marker name gives id 0.
            memberNameIds[sp] = internName(readString());
        }
        for (int sp = 0; sp < memberCount; sp++) {
            memberFlagsA[sp] = readByte();
        }
        for (int sp = 0; sp < memberCount; sp++) {
            memberFlagsB[sp] = readByte();
        }
        for (int sp = 0; sp < memberCount; sp++) {
            memberFlagsC[sp] = readByte();
        }
        for (int sp = 0; sp < memberCount; sp++) {
            memberFlagsD[sp] = readByte();
        }

        // Part table: four string fields, then one short, two ints and two bytes per part.
        partCount = readShort();
        partNames = new String[partCount];
        partTitles = new String[partCount];
        partActions = new String[partCount];
        partAltActions = new String[partCount];
        partValues = new int[partCount];
        partOffsetsA = new int[partCount];
        partOffsetsB = new int[partCount];
        partFlagsA = new int[partCount];
        partFlagsB = new int[partCount];
        for (int sp = 0; sp < partCount; sp++) {
            partNames[sp] = readString();
        }
        for (int sp = 0; sp < partCount; sp++) {
            partTitles[sp] = readString();
        }
        for (int sp = 0; sp < partCount; sp++) {
            partActions[sp] = readString();
        }
        for (int sp = 0; sp < partCount; sp++) {
            partAltActions[sp] = readString();
        }
        for (int sp = 0; sp < partCount; sp++) {
            partValues[sp] = readShort();
        }
        for (int sp = 0; sp < partCount; sp++) {
            partOffsetsA[sp] = readInt();
        }
        for (int sp = 0; sp < partCount; sp++) {
            partOffsetsB[sp] = readInt();
        }
        for (int sp = 0; sp < partCount; sp++) {
            partFlagsA[sp] = readByte();
        }
        for (int sp = 0; sp < partCount; sp++) {
            partFlagsB[sp] = readByte();
        }

        // Layer table: two byte flags per layer, with no strings.
        layerCount = readShort();
        layerFlagsA = new int[layerCount];
        layerFlagsB = new int[layerCount];
        for (int sp = 0; sp < layerCount; sp++) {
            layerFlagsA[sp] = readByte();
        }
        for (int sp = 0; sp < layerCount; sp++) {
            layerFlagsB[sp] = readByte();
        }

        // Cell table: one int followed by two byte fields per cell.
        cellCount = readShort();
        cellValues = new int[cellCount];
        cellTypes = new int[cellCount];
        cellFlags = new int[cellCount];
        for (int sp = 0; sp < cellCount; sp++) {
            cellValues[sp] = readInt();
        }
        for (int sp = 0; sp < cellCount; sp++) {
            cellTypes[sp] = readByte();
        }
        for (int sp = 0; sp < cellCount; sp++) {
            cellFlags[sp] = readByte();
        }

        // A lone short between the cell and list tables; it must be read here or every later value
        // shifts by two bytes.
        extraValue = readShort();

        listCount = readShort();
        listNames = new String[listCount];
        listTitles = new String[listCount];
        listFlagsA = new int[listCount];
        listFlagsB = new int[listCount];
        listFlagsC = new int[listCount];
        listRefs = new int[listCount][];
        listAmounts = new int[listCount][];
        for (int sp = 0; sp < listCount; sp++) {
            listNames[sp] = readString();
        }
        for (int sp = 0; sp < listCount; sp++) {
            listTitles[sp] = readString();
        }
        for (int sp = 0; sp < listCount; sp++) {
            listFlagsA[sp] = readByte();
        }
        for (int sp = 0; sp < listCount; sp++) {
            listFlagsB[sp] = readByte();
        }
        for (int sp = 0; sp < listCount; sp++) {
            listFlagsC[sp] = readByte();
        }
        for (int sp = 0; sp < listCount; sp++) {
            // The count is one byte, so a list holds at most 255 refs, and each list costs 1 + 2 ×
            // size bytes because refs are shorts.
            int size = readByte();
            listRefs[sp] = new int[size];
            for (int c = 0; c < size; c++) {
                listRefs[sp][c] = readShort();
            }
        }
        for (int sp = 0; sp < listCount; sp++) {
            // Amounts are single bytes, so each list costs 1 + size bytes in this block.
            int size = readByte();
            listAmounts[sp] = new int[size];
            for (int c = 0; c < size; c++) {
                listAmounts[sp][c] = readByte();
            }
        }

        // Tail table, the last block; nothing is read after its flags.
        tailCount = readShort();
        tailNames = new String[tailCount];
        tailTitles = new String[tailCount];
        tailFlagsA = new int[tailCount];
        tailFlagsB = new int[tailCount];
        for (int sp = 0; sp < tailCount; sp++) {
            tailNames[sp] = readString();
        }
        for (int sp = 0; sp < tailCount; sp++) {
            tailTitles[sp] = readString();
        }
        for (int sp = 0; sp < tailCount; sp++) {
            tailFlagsA[sp] = readByte();
        }
        for (int sp = 0; sp < tailCount; sp++) {
            tailFlagsB[sp] = readByte();
        }
        // Releases both buffers; any read helper called after this throws NullPointerException
        // until loadTables runs again.
        stringData = null;
        valueData = null;
    }

    /**
     * XORs each char with a key picked by its position mod 5, cycling 103, 87, 16, 37, 35. For
     * example, the char at index 6 uses key 87 because 6 % 5 = 1. XOR undoes itself, so applying
     * decode twice returns the input.
     */
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        int sp = 0;
        while (sp < length) {
            int key;
            switch (sp % 5) {
                case 0:
                    key = 103;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 37;
                    break;
                default:
                    key = 35;
                    break;
            }
            // Every key is below 128, so only the low seven bits of each char can change.
            chars[sp] = (char) (chars[sp] ^ key);
            sp++;
        }
        return new String(chars);
    }
}
