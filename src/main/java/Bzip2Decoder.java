/**
 * Decompresses a bzip2 stream held in a byte array into a caller-supplied output array. decompress
 * seeds a fresh BlockState with the input cursor and output capacity and passes it to
 * decodeStream. For each block, decodeStream reads the header, symbol bitmap, selectors and
 * Huffman code lengths, decodes the MTF and run-length symbols into BlockState.tt, inverts the
 * Burrows-Wheeler transform and calls unRunLength to expand the last run-length layer into the
 * output. All input passes through readBits, which keeps a bit buffer and a byte cursor in the
 * state. Reading begins at a block header, so the input must start there rather than at a file
 * signature.
 */
public class Bzip2Decoder {

  /**
   * Decodes len bytes of input starting at off into output, writing at most outLen bytes from
   * index 0, and returns the number of bytes written. For example, with outLen 1000 and 300 bytes
   * of room left when decoding stops, it returns 700. Every counter and cursor starts from zero
   * here, so nothing carries over from an earlier call except the tt array held statically by
   * BlockState.
   */
  public static int decompress(byte[] output, int outLen, byte[] input, int len, int off) {
    BlockState state = new BlockState();
    state.input = input;
    state.inputPos = off;
    state.output = output;
    state.outPos = 0;
    state.inputLeft = len;
    state.outLeft = outLen;
    state.bitCount = 0;
    state.bitBuf = 0;
    state.totalInLo = 0;
    state.totalInHi = 0;
    state.totalOutLo = 0;
    state.totalOutHi = 0;
    state.blockCount = 0;
    // Runs until the end-of-stream marker, or until a block does not fit into the remaining
    // output, and leaves outLeft at the space still unused.
    decodeStream(state);
    return outLen - state.outLeft;
  }

  /**
   * Undoes the final run-length coding of a block, writing as many bytes as fit into the output.
   */
  private static void unRunLength(BlockState state) {
    // Local copies of the expansion state. They are written back at the end, so state records
    // exactly where expansion stopped: the byte owed, how many copies are still owed, and the tt
    // cursor.
    byte cutByte = state.pendingByte;
    int repeat = state.runCount;
    int t = state.tIndex;
    int outByte = state.lastByte;
    int[] tt = BlockState.tt;
    int cpt = state.nextPos;
    byte[] cpOut = state.output;
    int cpOutOff = state.outPos;
    int cpOutLeft = state.outLeft;
    int origOut = cpOutLeft;
    // t counts tt entries fetched and is 1 after decodeStream fetches the first one. The loop
    // fetches one entry past the last byte so it can compare the last byte with a successor, which
    // makes the block exhausted when t equals blockLen + 1. For block "AB": fetch A (t=1), fetch B
    // (t=2), emit A, fetch the wrapped-around entry (t=3), emit B, stop.
    int lastByteBlockOffset = state.blockLen + 1;
    loop:
    do {
      // flush what is left of the current run
      if (repeat > 0) {
        // Emits all but the last copy and stops with repeat still exact if the output fills. The
        // final copy is written below, so a full buffer at that point sets repeat to 1 and leaves
        // one copy owed.
        while (true) {
          if (cpOutLeft == 0)
            break loop;
          if (repeat == 1)
            break;
          cpOut[cpOutOff] = cutByte;
          repeat--;
          cpOutOff++;
          cpOutLeft--;
        }
        if (cpOutLeft == 0) {
          repeat = 1;
          break;
        }
        cpOut[cpOutOff] = cutByte;
        cpOutOff++;
        cpOutLeft--;
      }
      // readRun is false on a fresh pass and becomes true after two equal bytes are seen, which
      // sends the next pass into the longer-run check.
      boolean readRun = false;
      while (true) {
        if (readRun) {
          // two equal bytes in a row: the following symbols give the run length
          repeat = 2;
          // Each tt entry holds a byte in its low 8 bits and the index of the next entry above
          // them, so following the chain yields the block's bytes in their original order.
          int s = tt[cpt];
          byte b = (byte) (s & 0xff);
          cpt = s >> 8;
          // If the block ends while a run is being measured, the repeat counted so far stands and
          // outByte keeps its value, so the next pass stops at the t check.
          if (++t != lastByteBlockOffset) {
            if (b != outByte) {
              outByte = b;
            } else {
              repeat = 3;
              s = tt[cpt];
              b = (byte) (s & 0xff);
              cpt = s >> 8;
              if (++t != lastByteBlockOffset) {
                if (b != outByte) {
                  outByte = b;
                } else {
                  // Four equal bytes in a row: the following entry is a count of further copies,
                  // so repeat becomes count + 4. For example, A A A A 3 B gives seven A's and then
                  // B.
                  s = tt[cpt];
                  b = (byte) (s & 0xff);
                  cpt = s >> 8;
                  t++;
                  repeat = (b & 0xff) + 4;
                  // The entry after the count becomes the next byte to examine. These two fetches
                  // are not checked against the block end.
                  s = tt[cpt];
                  outByte = (byte) (s & 0xff);
                  cpt = s >> 8;
                  t++;
                }
              }
            }
          }
          // Returns to the top of the outer loop, which flushes repeat copies of cutByte before
          // anything else is read.
          continue loop;
        }
        readRun = true;
        // Block exhausted: repeat 0 means nothing is owed. decodeStream treats tIndex == blockLen
        // + 1 together with runCount == 0 as a block written out in full.
        if (t == lastByteBlockOffset) {
          repeat = 0;
          break loop;
        }
        // cutByte is the byte about to be emitted, and outByte is replaced by its successor for
        // the next comparison.
        cutByte = (byte) outByte;
        int s = tt[cpt];
        byte b = (byte) (s & 0xff);
        cpt = s >> 8;
        t++;
        if (b != outByte) {
          outByte = b;
          // No room for the single byte: repeat 1 keeps it owed in runCount and stops expansion.
          if (cpOutLeft == 0) {
            repeat = 1;
            break loop;
          }
          cpOut[cpOutOff] = cutByte;
          cpOutOff++;
          cpOutLeft--;
          readRun = false;
        } else {
          // Two equal bytes with more of the block left: loop again with readRun set to look for a
          // longer run. At the block end, the fetched entry is the one past the end, so only
          // cutByte is emitted.
          if (t != lastByteBlockOffset)
            continue;
          if (cpOutLeft == 0) {
            repeat = 1;
            break loop;
          }
          cpOut[cpOutOff] = cutByte;
          cpOutOff++;
          cpOutLeft--;
          readRun = false;
        }
      }
    } while (true);
    // Adds the bytes written in this call to the 64-bit output total kept as two ints. The high
    // word is bumped when the low word compares lower after the addition.
    int oldCount = state.totalOutLo;
    state.totalOutLo += origOut - cpOutLeft;
    if (state.totalOutLo < oldCount) state.totalOutHi++;
    state.pendingByte = cutByte;
    state.runCount = repeat;
    state.tIndex = t;
    state.lastByte = outByte;
    BlockState.tt = tt;
    state.nextPos = cpt;
    state.output = cpOut;
    state.outPos = cpOutOff;
    state.outLeft = cpOutLeft;
  }

  /**
   * Decodes blocks one after another until the end-of-stream marker, or until unRunLength cannot
   * write a whole block, sharing decoding tables, the MTF list and counts through state. Many
   * loops assign their bounds and flags indirectly, for example through lhs, rhs and clearing, so
   * control often returns to an enclosing loop instead of falling through. Malformed group counts,
   * selectors, code lengths and origin pointers raise IllegalStateException.
   */
  private static void decodeStream(BlockState state) {
    // Each step below is guarded by Utility.mode, and the path described in these comments is the
    // one taken when it is 0.
    int mode = Utility.mode;
    int groupMinLen = 0;
    int[] limit = null;
    int[] base = null;
    int[] perm = null;
    // A block size of 1 sizes tt at 100000 entries, so a decoded block may hold at most that many
    // bytes.
    state.blockSize = 1;
    // tt is held statically by BlockState, allocated on the first call and reused by every later
    // one, so one decode has to finish before another starts.
    int[] tt = BlockState.tt;
    if (mode == 0) {
      if (tt == null) {
        tt = new int[state.blockSize * 100000];
        BlockState.tt = tt;
      }
    } else {
      BlockState.tt = tt;
    }
    int running = 1;
    blocks:
    while (running != 0) {
      // First byte of a block header, or of the end-of-stream marker.
      byte magic = readByte(state);
      header:
      {
        if (mode == 0) {
          // 23 marks the end of the stream
          if (magic == 23) {
            return;
          }
          // Skips the other five bytes of the six-byte block magic and then the four-byte block
          // checksum. Neither is compared against anything.
          readByte(state);
          readByte(state);
          readByte(state);
          readByte(state);
          readByte(state);
          state.blockCount++;
          readByte(state);
          readByte(state);
          readByte(state);
          readByte(state);
          if (mode != 0) {
            state.randomised = false;
            break header;
          }
          // In the bzip2 format this bit marks a randomised block.
          magic = readBit(state);
        }
        if (magic != 0) {
          state.randomised = true;
          if (mode != 0) {
            state.randomised = false;
          }
        } else {
          state.randomised = false;
        }
      }
      int randomFlag = state.randomised ? 1 : 0;
      if (mode == 0) {
        if (randomFlag != 0) {
          System.out.println(xorString(""));
        }
        // origPtr is a 24-bit big-endian value built from three bytes. For example, bytes 0x00
        // 0x01 0x02 give 258.
        state.origPtr = 0;
        byte high = readByte(state);
        state.origPtr = state.origPtr << 8 | high & 0xff;
        byte mid = readByte(state);
        state.origPtr = state.origPtr << 8 | mid & 0xff;
        byte low = readByte(state);
        state.origPtr = state.origPtr << 8 | low & 0xff;
        // randomFlag is reset, so the range loop below starts at index 0 whatever the flag was.
        randomFlag = 0;
      }
      int i = randomFlag;
      int lhs = 0;
      int rhs = 0;
      int clearing;
      // which 16-byte ranges of the byte bitmap are present
      while (true) {
        // Reads 16 flags. inUse16[i] is set when bit i is 1, meaning bytes i*16 to i*16+15 have
        // their own flag row below.
        if (i < 16) {
          byte bit = readBit(state);
          rangeBit:
          {
            if (mode == 0) {
              lhs = bit;
              rhs = 1;
              if (mode != 0) {
                clearing = 1;
                break;
              }
              if (lhs != rhs) {
                state.inUse16[i] = false;
                break rangeBit;
              }
              state.inUse16[i] = true;
            }
            if (mode != 0) {
              state.inUse16[i] = false;
            }
          }
          i++;
          if (mode == 0) {
            continue;
          }
        }
        // clearing starts at 0, so the first pass through the next loop only reaches the
        // assignments at its end, which set lhs=0, rhs=256 and clearing=1.
        i = 0;
        clearing = 0;
        break;
      }
      // Clears inUse[0..255] one entry per pass, using the assignments at the bottom of this loop
      // to set up the next pass. When i reaches 256, the bitmap reading starts from range 0.
      while (true) {
        if (clearing != 0) {
          if (lhs < rhs) {
            state.inUse[i] = false;
            i++;
            if (mode == 0) {
              if (mode == 0) {
                clearing = 0;
                continue;
              }
              i = 0;
            }
          } else {
            i = 0;
          }
          // Each pass handles range i. left and right are re-seeded here because the bit loop
          // reuses them for its comparison.
          while (true) {
            int left = i;
            int right = 16;
            bitmap:
            while (true) {
              int value;
              if (left < right) {
                value = state.inUse16[i] ? 1 : 0;
                if (mode == 0) {
                  rangeBits:
                  {
                    if (mode == 0) {
                      if (value == 0) {
                        break rangeBits;
                      }
                      value = 0;
                    }
                    int j = value;
                    // One bit per byte in range i, so bit 1 of range 6 (j=1) marks byte 97.
                    while (j < 16) {
                      byte bit = readBit(state);
                      if (mode == 0) {
                        left = bit;
                        right = 1;
                        if (mode != 0) {
                          continue bitmap;
                        }
                        if (left == right) {
                          state.inUse[i * 16 + j] = true;
                        }
                        j++;
                      }
                      if (mode != 0) {
                        break;
                      }
                    }
                  }
                  // Next range. The break leaves the bitmap loop, and the enclosing loop re-seeds
                  // left from the new i.
                  i++;
                  if (mode == 0) {
                    break;
                  }
                  collectUsedBytes(state);
                  i = state.nInUse + 2;
                  value = readBits(3, state);
                }
              } else {
                // After all 16 ranges, seqToUnseq is built, and i becomes the alphabet size nInUse
                // + 2: RUNA, RUNB, MTF positions 1 to nInUse-1, and end-of-block. With two bytes
                // in use there are 4 symbols and end-of-block is 3.
                collectUsedBytes(state);
                i = state.nInUse + 2;
                value = readBits(3, state);
              }
              // nGroups is the number of Huffman tables, read as 3 bits. Only 2 to 6 are accepted.
              int nGroups = value;
              if (nGroups < 2 || nGroups > 6) {
                throw new IllegalStateException("Invalid number of Huffman groups");
              }
              // selectors, each stored as a unary coded MTF index
              int nSelectors = readBits(15, state);
              // Each selector chooses the table for the next 50 symbols. The count has to fit both
              // selector arrays.
              if (nSelectors < 1 || nSelectors > state.selectorMtf.length || nSelectors > state.selectors.length) {
                throw new IllegalStateException("Invalid number of selectors");
              }
              int sel = 0;
              int size;
              while (true) {
                if (sel < nSelectors) {
                  size = 0;
                  if (mode != 0) {
                    break;
                  }
                  // Each selector is coded in unary: count 1 bits until a 0 bit. For example, 1 1
                  // 0 gives MTF index 2.
                  int run = size;
                  do {
                    if (readBit(state) == 0) {
                      if (mode != 0) {
                        continue;
                      }
                      if (mode == 0) {
                        break;
                      }
                    }
                    run++;
                  } while (mode == 0);
                  // An index of nGroups or more would point past the tables in use.
                  if (run >= nGroups) {
                    throw new IllegalStateException("Invalid selector");
                  }
                  state.selectorMtf[sel] = (byte) run;
                  sel++;
                  if (mode == 0) {
                    continue;
                  }
                }
                size = 6;
                break;
              }
              // pos is the move-to-front list of table numbers, starting as 0, 1, 2 and so on.
              byte[] pos = new byte[size];
              int k = 0;
              while (true) {
                if (k < nGroups) {
                  pos[k] = (byte) k;
                  k++;
                  if (mode != 0) {
                    break;
                  }
                  if (mode == 0) {
                    continue;
                  }
                }
                k = 0;
                break;
              }
              byte picked;
              while (true) {
                if (k < nSelectors) {
                  // Undoes move-to-front: the indexed table is picked and moved to the front. For
                  // example, pos [0,1,2] with index 2 picks table 2 and becomes [2,0,1].
                  byte idx = state.selectorMtf[k];
                  picked = pos[idx];
                  if (mode != 0) {
                    break;
                  }
                  byte front = picked;
                  while (true) {
                    if (idx > 0) {
                      pos[idx] = pos[idx - 1];
                      idx--;
                      if (mode != 0) {
                        break;
                      }
                      if (mode == 0) {
                        continue;
                      }
                    }
                    pos[0] = front;
                    state.selectors[k] = front;
                    k++;
                    break;
                  }
                  if (mode == 0) {
                    continue;
                  }
                }
                picked = 0;
                break;
              }
              // delta coded code lengths of each group
              int t = picked;
              lengthGroups:
              while (true) {
                // cur is re-seeded from t for each table, because the bit loop below overwrites
                // it.
                int cur = t;
                int start;
                lengthLoop:
                while (true) {
                  if (cur < nGroups) {
                    // Each table's lengths are delta coded from a 5-bit start. Per symbol, a 0 bit
                    // stores the current length, 1 then 0 adds one, and 1 then 1 subtracts one.
                    // For example, start 5 with bits 1 0 1 0 0 stores 7.
                    int curr = readBits(5, state);
                    start = 0;
                    if (mode != 0) {
                      break;
                    }
                    int sym = start;
                    lengthSymbols:
                    while (sym < i) {
                      while (true) {
                        byte bit = readBit(state);
                        cur = bit;
                        if (mode != 0) {
                          continue lengthLoop;
                        }
                        deltaBit:
                        {
                          // A 0 bit leaves deltaBit and stores curr. A 1 bit reads a second bit
                          // that chooses increment or decrement, and the loop then reads the next
                          // bit for the same symbol.
                          if (cur == 0) {
                            if (mode == 0) {
                              if (mode == 0) {
                                break deltaBit;
                              }
                              bit = readBit(state);
                            }
                          } else {
                            bit = readBit(state);
                          }
                          if (mode == 0) {
                            if (bit == 0) {
                              curr++;
                              if (mode == 0) {
                                continue;
                              }
                            }
                            curr--;
                          }
                          if (mode == 0) {
                            continue;
                          }
                        }
                        // Lengths must be 1 to 20. createHuffmanTables indexes base up to length +
                        // 1 and clears only 23 entries.
                        if (curr < 1 || curr > 20) {
                          throw new IllegalStateException("Invalid code length");
                        }
                        // curr is not reset, so the next symbol's delta starts from this length.
                        state.lens[t][sym] = (byte) curr;
                        sym++;
                        if (mode != 0) {
                          break;
                        }
                        continue lengthSymbols;
                      }
                      break;
                    }
                    t++;
                    if (mode == 0) {
                      continue lengthGroups;
                    }
                  }
                  start = 0;
                  break;
                }
                // group is the table index here and the end-of-block symbol afterwards
                int group = start;
                // Builds one decoding table per group until group reaches nGroups.
                tableGroups:
                while (true) {
                  int cmpLeft = group;
                  int cmpRight = nGroups;
                  // maxLen is reused as the current group number once the tables are built
                  int maxLen;
                  int startPos;
                  tableLoop:
                  while (true) {
                    if (cmpLeft < cmpRight) {
                      // Scans the group's lengths for their minimum and maximum. minLen starts at
                      // 32, above any accepted length.
                      int minLen = 32;
                      maxLen = 0;
                      startPos = 0;
                      if (mode != 0) {
                        break;
                      }
                      int symIdx = startPos;
                      while (symIdx < i) {
                        cmpLeft = state.lens[group][symIdx];
                        cmpRight = maxLen;
                        if (mode != 0) {
                          continue tableLoop;
                        }
                        lengthRange:
                        {
                          if (mode == 0) {
                            if (cmpLeft > cmpRight) {
                              maxLen = state.lens[group][symIdx];
                            }
                            cmpLeft = state.lens[group][symIdx];
                            if (mode != 0) {
                              minLen = cmpLeft;
                              break lengthRange;
                            }
                            cmpRight = minLen;
                          }
                          if (cmpLeft < cmpRight) {
                            cmpLeft = state.lens[group][symIdx];
                            minLen = cmpLeft;
                          }
                        }
                        symIdx++;
                        if (mode != 0) {
                          break;
                        }
                      }
                      // The minimum length is kept per table, because decoding reads that many
                      // bits before extending a code.
                      createHuffmanTables(state.limits[group], state.bases[group], state.perms[group],
                        state.lens[group], minLen, maxLen, i);
                      state.minLens[group] = minLen;
                      group++;
                      if (mode == 0) {
                        continue tableGroups;
                      }
                    }
                    // From here, group holds the end-of-block symbol nInUse + 1, and maxLen holds
                    // the selector number. maxLen starts at -1 so that the first switch selects
                    // selector 0.
                    group = state.nInUse + 1;
                    maxLen = -1;
                    startPos = 0;
                    break;
                  }
                  // groupPos counts symbols left under the current selector. Starting at 0 forces
                  // a table switch before the first symbol.
                  int groupPos = startPos;
                  int mtfIdx = 0;
                  while (true) {
                    if (mtfIdx <= 255) {
                      // unzftab counts each byte value in the block for the inverse transform.
                      state.unzftab[mtfIdx] = 0;
                      mtfIdx++;
                      if (mode != 0) {
                        break;
                      }
                      if (mode == 0) {
                        continue;
                      }
                    }
                    // Lays out the 256 MTF values as 16 rows of 16 at the end of the 4096-entry
                    // mtfList, with row n starting at mtfBase[n] = 3840 + 16*n and value v at 3840
                    // + v. The free space in front lets the list grow toward index 0.
                    mtfIdx = 4095;
                    break;
                  }
                  int nblock = 15;
                  int zt;
                  while (true) {
                    if (nblock >= 0) {
                      zt = 15;
                      if (mode != 0) {
                        break;
                      }
                      int low = zt;
                      while (true) {
                        if (low >= 0) {
                          state.mtfList[mtfIdx] = (byte) (nblock * 16 + low);
                          mtfIdx--;
                          low--;
                          if (mode != 0) {
                            break;
                          }
                          if (mode == 0) {
                            continue;
                          }
                        }
                        // After filling row nblock, mtfIdx sits one slot before it, so the row
                        // starts at mtfIdx + 1.
                        state.mtfBase[nblock] = mtfIdx + 1;
                        nblock--;
                        break;
                      }
                      if (mode == 0) {
                        continue;
                      }
                    }
                    // nblock now counts the bytes stored in tt for this block.
                    nblock = 0;
                    zt = groupPos;
                    break;
                  }
                  if (mode == 0) {
                    // Every 50 symbols the next selector picks a table, loading its minimum
                    // length, limit, perm and base. Running out of selectors throws.
                    if (zt == 0) {
                      maxLen++;
                      if (maxLen >= nSelectors) {
                        throw new IllegalStateException("Selector index out of range");
                      }
                      groupPos = 50;
                      byte gSel = state.selectors[maxLen];
                      groupMinLen = state.minLens[gSel];
                      limit = state.limits[gSel];
                      perm = state.perms[gSel];
                      base = state.bases[gSel];
                    }
                    groupPos--;
                    zt = groupMinLen;
                  }
                  int zn = zt;
                  // Canonical Huffman decoding: read minLen bits, then append one bit at a time
                  // while the value exceeds limit for the current length. perm[code - base[len]]
                  // then gives the symbol.
                  int zvec = readBits(zn, state);
                  while (zvec > limit[zn]) {
                    zn++;
                    zvec = zvec << 1 | readBit(state);
                    if (mode != 0) {
                      continue blocks;
                    }
                    if (mode != 0) {
                      break;
                    }
                  }
                  int nextSym = perm[zvec - base[zn]];
                  // MTF and run-length decoding of the block's symbols
                  decode:
                  while (true) {
                    // Symbols are handled until the end-of-block symbol.
                    if (nextSym != group) {
                      int sym = nextSym;
                      int minuend;
                      int subtrahend;
                      mtfSym:
                      {
                        runSym:
                        {
                          // Symbols 0 and 1 are RUNA and RUNB and start a run. Any other symbol is
                          // an MTF position nn = symbol - 1.
                          if (mode == 0) {
                            if (sym != 0) {
                              minuend = nextSym;
                              subtrahend = 1;
                              if (mode != 0) {
                                break mtfSym;
                              }
                              if (minuend != subtrahend) {
                                break runSym;
                              }
                            }
                            sym = -1;
                          }
                          // es starts at -1 with weight 1. RUNA adds the weight, RUNB adds twice
                          // the weight, the weight doubles per symbol, and es++ at the end gives
                          // the run length. For example, RUNA RUNB gives -1 + 1 + 4 = 4, and then
                          // 5 copies.
                          int es = sym;
                          int runWeight = 1;
                          runLoop:
                          while (true) {
                            int factorA = 0;
                            int factorB = 0;
                            int runaSeen;
                            if (nextSym == 0) {
                              es += runWeight;
                              if (mode == 0) {
                                runaSeen = 1;
                              } else {
                                factorA = nextSym;
                                factorB = 1;
                                runaSeen = 0;
                              }
                            } else {
                              factorA = nextSym;
                              factorB = 1;
                              runaSeen = 0;
                            }
                            // On the RUNB path, 2*runWeight is added first. Both paths then set
                            // factorA and factorB so that runWeight doubles.
                            while (true) {
                              if (runaSeen != 0) {
                                factorA = runWeight;
                                factorB = 2;
                              } else if (mode == 0) {
                                if (factorA == factorB) {
                                  es += 2 * runWeight;
                                  runaSeen = 1;
                                  continue;
                                }
                                runaSeen = 1;
                                continue;
                              }
                              runWeight = factorA * factorB;
                              // Table switching also applies inside a run, since run symbols count
                              // toward the 50-symbol groups.
                              int zsel = groupPos;
                              if (mode == 0) {
                                if (zsel == 0) {
                                  maxLen++;
                                  if (maxLen >= nSelectors) {
                                    throw new IllegalStateException("Selector index out of range");
                                  }
                                  groupPos = 50;
                                  byte gSel = state.selectors[maxLen];
                                  groupMinLen = state.minLens[gSel];
                                  limit = state.limits[gSel];
                                  perm = state.perms[gSel];
                                  base = state.bases[gSel];
                                }
                                groupPos--;
                                zsel = groupMinLen;
                              }
                              int zn2 = zsel;
                              int code2 = readBits(zn2, state);
                              while (true) {
                                if (code2 > limit[zn2]) {
                                  zn2++;
                                  code2 = code2 << 1 | readBit(state);
                                  if (mode == 0) {
                                    if (mode == 0) {
                                      continue;
                                    }
                                    nextSym = perm[code2 - base[zn2]];
                                  }
                                } else {
                                  nextSym = perm[code2 - base[zn2]];
                                }
                                if (nextSym != 0) {
                                  factorA = nextSym;
                                  if (mode == 0) {
                                    factorB = 1;
                                    if (mode != 0) {
                                      runaSeen = 0;
                                      break;
                                    }
                                    // A following RUNB continues the run. RUNA reaches the
                                    // continue runLoop below.
                                    if (factorA == factorB) {
                                      continue runLoop;
                                    }
                                    // The run ends on another symbol: it repeats the byte at the
                                    // front of the MTF list, mapped back through seqToUnseq.
                                    es++;
                                    factorA = state.seqToUnseq[state.mtfList[state.mtfBase[0]] & 0xff];
                                  }
                                  int uc = factorA;
                                  // All es copies are counted at once and then stored one by one.
                                  state.unzftab[uc & 0xff] += es;
                                  do {
                                    // With the copies written, decoding goes on with the symbol
                                    // that ended the run, which is already in nextSym.
                                    if (es <= 0) {
                                      continue decode;
                                    }
                                    BlockState.tt[nblock] = uc & 0xff;
                                    nblock++;
                                    es--;
                                    if (mode != 0) {
                                      break decode;
                                    }
                                  } while (mode == 0);
                                  break runLoop;
                                }
                                continue runLoop;
                              }
                            }
                          }
                        }
                        minuend = nextSym;
                        subtrahend = 1;
                      }
                      // nn is the MTF position of the byte wanted, where 0 is the front.
                      int nn = minuend - subtrahend;
                      int divLeft = nn;
                      int divRight = 16;
                      int index;
                      int work;
                      emitByte:
                      {
                        byte uc;
                        mtfDone:
                        {
                          if (mode == 0) {
                            // Positions below 16 lie in row 0, so the entries before position nn
                            // are shifted up one, four at a time and then singly, and uc goes to
                            // the front. For example, nn=5 takes one four-step shift and then one
                            // single shift.
                            if (divLeft < divRight) {
                              // fast path: the symbol lies in the first 16 entries
                              index = state.mtfBase[0];
                              uc = state.mtfList[index + nn];
                              while (true) {
                                fastShift:
                                {
                                  if (nn > 3) {
                                    int z = index + nn;
                                    state.mtfList[z] = state.mtfList[z - 1];
                                    state.mtfList[z - 1] = state.mtfList[z - 2];
                                    state.mtfList[z - 2] = state.mtfList[z - 3];
                                    state.mtfList[z - 3] = state.mtfList[z - 4];
                                    nn -= 4;
                                    if (mode != 0) {
                                      break fastShift;
                                    }
                                    if (mode == 0) {
                                      continue;
                                    }
                                  }
                                  while (true) {
                                    if (nn > 0) {
                                      state.mtfList[index + nn] = state.mtfList[index + nn - 1];
                                      nn--;
                                      if (mode != 0) {
                                        break;
                                      }
                                      if (mode == 0) {
                                        continue;
                                      }
                                    }
                                    state.mtfList[index] = uc;
                                    break;
                                  }
                                }
                                if (mode != 0) {
                                  break;
                                }
                                break mtfDone;
                              }
                            }
                            divLeft = nn;
                            divRight = 16;
                          }
                          // General path: row nn/16, offset nn%16. For example, nn=37 gives row 2,
                          // offset 5.
                          index = divLeft / divRight;
                          int off = nn % 16;
                          int pp = state.mtfBase[index] + off;
                          uc = state.mtfList[pp];
                          // Closes the gap inside the row and moves its start one slot later. Each
                          // earlier row then gives its last entry to the front of the following
                          // row, and row 0 gains uc one slot lower, so every row keeps 16 entries.
                          while (true) {
                            if (pp > state.mtfBase[index]) {
                              state.mtfList[pp] = state.mtfList[pp - 1];
                              pp--;
                              if (mode == 0) {
                                if (mode == 0) {
                                  continue;
                                }
                                state.mtfBase[index]++;
                              }
                            } else {
                              state.mtfBase[index]++;
                            }
                            while (true) {
                              if (index > 0) {
                                state.mtfBase[index]--;
                                state.mtfList[state.mtfBase[index]] = state.mtfList[state.mtfBase[index - 1] + 16 - 1];
                                index--;
                                if (mode != 0) {
                                  break;
                                }
                                if (mode == 0) {
                                  continue;
                                }
                              }
                              state.mtfBase[0]--;
                              state.mtfList[state.mtfBase[0]] = uc;
                              break;
                            }
                            // Row 0 moves one slot toward index 0 per general-path symbol.
                            work = state.mtfBase[0];
                            if (mode == 0) {
                              // the list ran into the front of the array: repack it at the end
                              if (work == 0) {
                                // When row 0 reaches index 0, all 256 entries are copied back to
                                // the end of mtfList in row order, restoring room in front.
                                int kk = 4095;
                                int ii = 15;
                                while (ii >= 0) {
                                  work = 15;
                                  if (mode != 0) {
                                    break emitByte;
                                  }
                                  int jj = work;
                                  while (true) {
                                    if (jj >= 0) {
                                      state.mtfList[kk] = state.mtfList[state.mtfBase[ii] + jj];
                                      kk--;
                                      jj--;
                                      if (mode != 0) {
                                        break;
                                      }
                                      if (mode == 0) {
                                        continue;
                                      }
                                    }
                                    state.mtfBase[ii] = kk + 1;
                                    ii--;
                                    break;
                                  }
                                  if (mode != 0) {
                                    break;
                                  }
                                }
                              }
                              break;
                            }
                            break emitByte;
                          }
                        }
                        // The byte value, mapped through seqToUnseq, is counted and stored in the
                        // low 8 bits of the next tt entry.
                        state.unzftab[state.seqToUnseq[uc & 0xff] & 0xff]++;
                        BlockState.tt[nblock] = state.seqToUnseq[uc & 0xff] & 0xff;
                        nblock++;
                        work = groupPos;
                      }
                      // Reads the next symbol with the same table switching and code extension
                      // used for the first one, and decoding continues.
                      if (mode == 0) {
                        if (work == 0) {
                          maxLen++;
                          if (maxLen >= nSelectors) {
                            throw new IllegalStateException("Selector index out of range");
                          }
                          groupPos = 50;
                          byte gSel = state.selectors[maxLen];
                          groupMinLen = state.minLens[gSel];
                          limit = state.limits[gSel];
                          perm = state.perms[gSel];
                          base = state.bases[gSel];
                        }
                        groupPos--;
                        index = groupMinLen;
                        work = readBits(index, state);
                      }
                      int code = work;
                      while (true) {
                        if (code > limit[index]) {
                          index++;
                          code = code << 1 | readBit(state);
                          if (mode == 0) {
                            if (mode == 0) {
                              continue;
                            }
                            nextSym = perm[code - base[index]];
                          }
                        } else {
                          nextSym = perm[code - base[index]];
                        }
                        if (mode != 0) {
                          break;
                        }
                        continue decode;
                      }
                    }
                    // At end-of-block, nothing is pending, so unRunLength starts without an owed
                    // run.
                    state.runCount = 0;
                    state.pendingByte = 0;
                    state.cftab[0] = 0;
                    break;
                  }
                  // inverse Burrows-Wheeler transform
                  int ci = 1;
                  // cftab[c] takes the count of byte c-1 and, after the prefix sum below, holds
                  // the number of block bytes smaller than c. For example, counts a:2, b:1 give
                  // cftab['b'] = 2.
                  while (true) {
                    if (ci <= 256) {
                      state.cftab[ci] = state.unzftab[ci - 1];
                      ci++;
                      if (mode != 0) {
                        break;
                      }
                      if (mode == 0) {
                        continue;
                      }
                    }
                    ci = 1;
                    break;
                  }
                  while (true) {
                    if (ci <= 256) {
                      state.cftab[ci] += state.cftab[ci - 1];
                      ci++;
                      if (mode != 0) {
                        break;
                      }
                      if (mode == 0) {
                        continue;
                      }
                    }
                    ci = 0;
                    break;
                  }
                  // Each position ci stores itself in the upper bits of the next free slot for its
                  // byte. This links the sorted entries into the chain that unRunLength follows,
                  // while the low byte stays in place.
                  while (true) {
                    if (ci < nblock) {
                      byte ch = (byte) (BlockState.tt[ci] & 0xff);
                      BlockState.tt[state.cftab[ch & 0xff]] |= ci << 8;
                      state.cftab[ch & 0xff]++;
                      ci++;
                      if (mode != 0) {
                        break;
                      }
                      if (mode == 0) {
                        continue;
                      }
                    }
                    // origPtr must name a position inside this block.
                    if (state.origPtr < 0 || state.origPtr >= nblock) {
                      throw new IllegalStateException("Invalid block origin pointer");
                    }
                    // Starts the chain from origPtr's link and fetches the first byte into
                    // lastByte, so tIndex is 1 as unRunLength expects.
                    state.nextPos = BlockState.tt[state.origPtr] >> 8;
                    state.tIndex = 0;
                    state.nextPos = BlockState.tt[state.nextPos];
                    state.lastByte = (byte) (state.nextPos & 0xff);
                    state.nextPos >>= 8;
                    state.tIndex++;
                    state.blockLen = nblock;
                    unRunLength(state);
                    break;
                  }
                  // go on with the next block only if this one was written out completely
                  int status = state.tIndex;
                  // The next block is read only if tIndex reached blockLen + 1 and no copies are
                  // owed. Otherwise running becomes 0, the loop ends and the rest of the input is
                  // left unread.
                  if (mode == 0) {
                    if (status == state.blockLen + 1) {
                      status = state.runCount;
                      if (mode == 0) {
                        if (status == 0) {
                          running = 1;
                          if (mode == 0) {
                            continue blocks;
                          }
                        }
                        status = 0;
                      }
                    } else {
                      status = 0;
                    }
                  }
                  running = status;
                  if (mode != 0) {
                    return;
                  }
                  continue blocks;
                }
              }
            }
          }
        }
        // Sets up the next clearing step of the loop above: i is below 256 while inUse is still
        // being cleared.
        lhs = i;
        rhs = 256;
        clearing = 1;
      }
    }
  }

  /**
   * Reads the next 8 bits as a byte, most significant bit first.
   */
  private static byte readByte(BlockState state) {
    return (byte) readBits(8, state);
  }

  /**
   * Reads the next single bit as 0 or 1.
   */
  private static byte readBit(BlockState state) {
    return (byte) readBits(1, state);
  }

  /**
   * Reads the next n bits of the input.
   *
   * @param n number of bits to read
   * @return the n bit number as an integer
   */
  private static int readBits(int n, BlockState state) {
    // Appends whole input bytes until n bits are buffered. Nothing checks inputLeft, so reading
    // past the end of the array throws ArrayIndexOutOfBoundsException.
    while (state.bitCount < n) {
      state.bitBuf = (state.bitBuf << 8) | (state.input[state.inputPos] & 0xff);
      state.bitCount += 8;
      state.inputPos++;
      state.inputLeft--;
      state.totalInLo++;
      if (state.totalInLo == 0)
        state.totalInHi++;
    }
    // Bits come out most significant first. Fewer than 8 bits stay buffered between calls, so n up
    // to 24 fits in the int. For example, with 3 bits buffered and n=5, one byte is added, giving
    // 11 bits, and the top 5 are returned.
    int value = (state.bitBuf >> (state.bitCount - n)) & ((1 << n) - 1);
    state.bitCount -= n;
    return value;
  }

  private static void collectUsedBytes(BlockState state) {
    // Lists the byte values in use in ascending order. For example, if only bytes 10 and 200 are
    // used, seqToUnseq starts 10, 200 and nInUse is 2.
    state.nInUse = 0;
    for (int i = 0; i < 256; i++) {
      if (state.inUse[i]) {
        state.seqToUnseq[state.nInUse] = (byte) i;
        state.nInUse++;
      }
    }
  }

  /**
   * Builds canonical Huffman decoding tables. perm lists symbols by code length and then by index,
   * limit[l] is the largest code of length l, and base[l] turns a code into a perm index. For
   * example, lengths A=1, B=2, C=2 give perm [A,B,C], limit[1]=0, limit[2]=3 and base[2]=1, so
   * code 0 decodes to A, 10 to B and 11 to C.
   */
  private static void createHuffmanTables(int[] limit, int[] base, int[] perm, byte[] length, int minLen,
                                          int maxLen, int alphaSize) {
    int i, j, pp, vec;
    pp = 0;
    for (i = minLen; i <= maxLen; i++)
      for (j = 0; j < alphaSize; j++)
        if (length[j] == i) {
          perm[pp] = j;
          pp++;
        }
    // base first counts the symbols of each length, stored one slot up, and the prefix sum then
    // makes base[l] the number of symbols shorter than l.
    for (i = 0; i < 23; i++)
      base[i] = 0;
    for (i = 0; i < alphaSize; i++)
      base[length[i] + 1]++;
    for (i = 1; i < 23; i++)
      base[i] += base[i - 1];
    for (i = 0; i < 23; i++)
      limit[i] = 0;
    // vec runs through the code values: adding the count of length l gives one past its last code,
    // and the shift moves it to the first code of length l+1.
    vec = 0;
    for (i = minLen; i <= maxLen; i++) {
      vec += (base[i + 1] - base[i]);
      limit[i] = vec - 1;
      vec <<= 1;
    }
    // Rewrites base so that code - base[l] indexes perm directly for codes of length l.
    for (i = minLen + 1; i <= maxLen; i++)
      base[i] = ((limit[i - 1] + 1) << 1) - base[i];
  }

  /**
   * XORs each character with a key that repeats every five positions, so applying it twice returns
   * the input.
   */
  private static String xorString(String text) {
    char[] chars = text.toCharArray();
    int length = chars.length;
    int i = 0;
    while (i < length) {
      int key;
      switch (i % 5) {
        case 0:
          key = 0x67;
          break;
        case 1:
          key = 0x63;
          break;
        case 2:
          key = 0x35;
          break;
        case 3:
          key = 0x1E;
          break;
        default:
          key = 0x27;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    }
    return new String(chars);
  }
}
