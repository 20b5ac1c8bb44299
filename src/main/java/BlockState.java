/**
 * Holds mutable per-instance fields and preallocated tables with no behaviour of its own:
 * 256-entry flag and byte maps, six rows of 258-entry tables, and 18002-entry selector arrays. The
 * static tt array is the only state shared by every instance.
 */
public class BlockState {

  public static int[] tt;

  byte[] input;
  int inputPos;
  int inputLeft;
  int totalInLo;
  int totalInHi;
  byte[] output;
  int outPos;
  int outLeft;
  int totalOutLo;
  int totalOutHi;
  int bitBuf;
  int bitCount;
  int blockCount;
  int blockSize;
  boolean randomised;
  int origPtr;
  int blockLen;
  byte pendingByte;
  int runCount;
  int tIndex;
  int lastByte;
  int nextPos;
  int nInUse;
  boolean[] inUse = new boolean[256];
  boolean[] inUse16 = new boolean[16];
  byte[] seqToUnseq = new byte[256];
  byte[] selectorMtf = new byte[18002];
  byte[] selectors = new byte[18002];
  byte[][] lens = new byte[6][258];
  int[][] limits = new int[6][258];
  int[][] bases = new int[6][258];
  int[][] perms = new int[6][258];
  int[] minLens = new int[6];
  int[] unzftab = new int[256];
  int[] cftab = new int[257];
  byte[] mtfList = new byte[4096];
  int[] mtfBase = new int[16];
}
