/**
 * Masks offensive words, phrases and dotted four-number groups in a message with '*', using tables
 * that load must fill from four streams before censor runs. censor lowercases a copy of the
 * message and passes that one char array through the phrase, word, suffix and number rules, each
 * of which masks in place. It then writes whitelist entries back and restores capitals outside
 * masked ranges. Word and suffix patterns accept look-alike characters, repeats and inserted
 * characters. A match is spared by per-pattern pairs of neighbouring character classes or, when it
 * is spread across gaps, by a sorted table of short-word hashes. Every table and flag is a static
 * field shared by all calls.
 */
public class ProfanityFilter {   
  
  /**
   * Word patterns filled by loadWordPatterns; entry j pairs with wordExceptions[j], and
   * applyWordPatterns walks both from the last index to the first.
   */
  static char[][] wordPatterns;
  /**
   * Per-pattern exception pairs of (class before the match, class after the match) from charClass,
   * sorted by first byte and then by second byte for the binary search in containsPair; the entry
   * is null when a pattern has none.
   */
  static byte[][][] wordExceptions;
  /**
   * Suffix patterns and their exception pairs use the same layout as the word tables, but are
   * applied in a single pass after the word rules.
   */
  static char[][] suffixPatterns;
  static byte[][][] suffixExceptions;
  /**
   * Phrase patterns are matched with matchLeetChar. phraseModes[j] holds the mode that matchPhrase
   * checks against the context codes; a mode other than 1, 2 or 3 never censors.
   */
  static char[][] phrasePatterns;
  static int[] phraseModes;
  /**
   * Hashes of known short words from hashWord. isInWordTable binary-searches this table, so it
   * must be sorted ascending and must not be empty.
   */
  static int[] wordHashes;
  /**
   * The debug flags only gate console output; debugPhrase also controls a print inside matchWord.
   */
  static boolean debugPhrase = false;
  static boolean debugWord = false;
  /**
   * When false, censor skips case restoration and returns the masked text entirely in lowercase.
   */
  static boolean enabled = true;
  static int minRunLength = 3;
  
  /**
   * Strings that censor writes back over masked text after all rules have run; censor skips any
   * entry of length zero.
   */
  static String[] whitelist = { decodeString(""), decodeString(""), 
    decodeString(""), decodeString(""), decodeString("") };
  
  
  /**
   * Fills every table that censor reads, and each loader consumes only its own stream.
   */
  public static void load(StreamReader hashes, StreamReader words, 
      StreamReader suffixes, StreamReader phrases) {
    
    loadWordPatterns(words);
    loadSuffixPatterns(suffixes);
    loadHashes(hashes);
    loadPhrases(phrases);
    
  }
  
  /**
   * Stream layout: a readUnsignedShort phrase count, then for each phrase one byte of mode, one
   * byte of length and that many one-byte characters, so phrase characters range only from 0 to
   * 255.
   */
  public static void loadPhrases(StreamReader in) {  
    int c = in.readUnsignedShort();
    phrasePatterns = new char[c][];
    phraseModes = new int[c];
    for (int i = 0; i < c; i++) {
      
      phraseModes[i] = in.readUnsignedByte();
      
      char[] pattern = new char[in.readUnsignedByte()];
      for (int j = 0; j < pattern.length; j++) {
        pattern[j] = (char) in.readUnsignedByte();
      }
      
      phrasePatterns[i] = pattern;
      
    }   
  }
  
  /**
   * Sizes both arrays from the count and leaves the per-pattern records to loadPatterns, which
   * fills these arrays in place.
   */
  public static void loadWordPatterns(StreamReader in) {
    int c = in.readUnsignedShort();
    wordPatterns = new char[c][];
    wordExceptions = new byte[c][][];
    loadPatterns(in, wordPatterns, wordExceptions);
  }
  
  public static void loadSuffixPatterns(StreamReader in) {
    int c = in.readUnsignedShort();
    suffixPatterns = new char[c][];
    suffixExceptions = new byte[c][][];
    loadPatterns(in, suffixPatterns, suffixExceptions);
  }
  
  /**
   * Stream layout: a readUnsignedShort count followed by that many readInt values, kept in stream
   * order, so the stream must already be sorted ascending for isInWordTable.
   */
  public static void loadHashes(StreamReader in) {
    wordHashes = new int[in.readUnsignedShort()];
    for (int i = 0; i < wordHashes.length; i++) {
      wordHashes[i] = in.readInt();
    }
  }
  
  /**
   * For each slot this reads a one-byte length and that many one-byte characters, then a
   * readUnsignedShort pair count and two bytes per pair. The byte casts keep values below 128
   * unchanged, and charClass only produces 1 to 38.
   */
  public static void loadPatterns(StreamReader in, char[][] patterns, 
      byte[][][] exceptions) {
    
    for (int i = 0; i < patterns.length; i++) {
      char[] pattern = new char[in.readUnsignedByte()];
      for (int j = 0; j < pattern.length; j++) {
        pattern[j] = (char) in.readUnsignedByte();
      }
      patterns[i] = pattern;
      
      byte[][] exception = new byte[in.readUnsignedShort()][2];
      for (int j = 0; j < exception.length; j++) {
        exception[j][0] = (byte) in.readUnsignedByte();
        exception[j][1] = (byte) in.readUnsignedByte();
      }
      
      // Patterns without exceptions keep a null entry.
      if (exception.length > 0) {
        // matchWord tests for null before it calls containsPair, which reads exceptions[0] and
        // would fail on an empty array.
        exceptions[i] = exception;
      }
    }   
  }
  
  // Censor text and identify profane words entirely 
  // or partially censored.
  public static String censor(String message) {
    // Work on a lowercase copy of the text.
    String lowercase = message.toLowerCase();
    // text is the working buffer that every rule masks in place, while orig keeps the caller's
    // case for applyMask.
    char[] text = lowercase.toCharArray();
    char[] orig = message.toCharArray();
    
    // Apply phrase, word, suffix and number rules.
    applyPhrasePatterns(text);
    applyWordPatterns(text);
    // Suffix rules run after the word rules, so stars already written can be skipped as inserted
    // characters inside a suffix match.
    applySuffixPatterns(text);
    maskNumbers(text);
    
    // Uncensor whitelist words
    int index;
    for (int i = 0; i < whitelist.length; i++) {
      index = -1;
      // indexOf searches the lowercased message, so an entry matches regardless of case and is
      // written back in lowercase. Each search restarts one past the last hit. The length test
      // keeps an empty entry, which indexOf finds at every index, from looping without end.
      while (whitelist[i].length() > 0 && (index = lowercase.indexOf(whitelist[i], index + 1)) != -1) {
        // Unmask censored character ranges.
        char[] white = whitelist[i].toCharArray();
        for (int j = 0; j < white.length; j++) {
          // Overwrites any stars in the found range with the entry's own characters, which undoes
          // the masking of every rule there.
          text[j + index] = white[j];
        }         
      } 
    }
    
    if (enabled) {
      // Apply mask on original while preserving case except
      // inside of censored range.
      applyMask(orig, text);
      // Fix capitalization for neighbouring letters. 
      fixCapitals(text);
    }
    
    return new String(text);
  }
  
  // Apply mask on original while preserving case except
  // inside of censored range.
  public static void applyMask(char[] orig, char[] text) {
    // Only ASCII capitals at unmasked positions come back; other characters already match, and
    // non-ASCII capitals stay as toLowerCase left them. Example: orig "AbC" with text "*bc" gives
    // "*bC".
    for (int i = 0; i < orig.length; i++) {
      if (text[i] != '*' && isUpperLetter(orig[i])) {
        text[i] = orig[i];  
      } 
    }
  }
  
  // Fix capitalization for neighbouring letters.
  public static void fixCapitals(char[] text) {
    // lowercase is true at the start of each run of ASCII letters and turns false at the run's
    // first lowercase letter; after that, capitals in the run are lowered. Example: "HeLLo"
    // becomes "Hello" while "HELLO" stays as it is, and any non-letter, '*' included, starts a new
    // run.
    boolean lowercase = true;
    
    char c;
    for (int j = 0; j < text.length; j++) {         
      c = text[j]; // current character
      if (isAsciiLetter(c)) {
        if (lowercase) {
          if (isLowerLetter(c)) {
            lowercase = false;
          }
        } else {
          if (isUpperLetter(c)) {
            // Shifts A–Z to a–z by the fixed ASCII distance between the two ranges.
            text[j] = (char) (c + 'a' - 'A');
          } 
        }  
      } else {
        lowercase = true;
      } 
    }
  }
  
  // Apply word list censoring rules.
  public static void applyWordPatterns(char[] text) {
    // Two passes over the word list.
    for (int i = 0; i < 2; i++) {
      // Each pass walks the list from the last pattern to the first. The second pass is needed
      // because stars written by the first pass can still be skipped as inserted characters, or
      // read as 'o' by matchSymbolChar, so some patterns match only once neighbouring text is
      // masked.
      for (int j = wordPatterns.length - 1; j >= 0; j--) {
        matchWord(text, wordPatterns[j], wordExceptions[j]);
      }      
    }
  } 
  
  // Apply suffix rules.
  public static void applySuffixPatterns(char[] text) {
    for (int j = suffixPatterns.length - 1; j >= 0; j--) {
      matchWord(text, suffixPatterns[j], suffixExceptions[j]);
    }  
  }
  
  public static void applyPhrasePatterns(char[] text) {    
    // lcontext is a word-masked copy that only feeds leftContext; text itself is not word-masked
    // at this point.
    char[] lcontext = text.clone();
    applyWordPatterns(lcontext);
        
    // rcontext starts equal to lcontext, and matchPhrase writes only to text, so both copies show
    // stars from word rules alone, never stars from phrase rules.
    char[] rcontext = lcontext.clone();
    
    for (int j = 0; j < phrasePatterns.length; j++) {
      matchPhrase(text, lcontext, rcontext, phrasePatterns[j], phraseModes[j]);  
    }
  }
  
  // Looks for spread out characters allowing for misspellings.
  // When matched it censors the entire phrase.
  // index (start/end) ranges matches as censors.
  public static void matchPhrase(char[] text, char[] lcontext, 
      char[] rcontext, char[] pattern, int mode) {
    // Less characters than pattern, skip the word.
    if (pattern.length > text.length) {
      return;
    }
    
    char prev, next;
    boolean censored;
    
    // Iterate each possible start.
    int index, len, j;
    // For each start, the inner loop consumes text while the next pattern character matches, extra
    // copies of the previous pattern character repeat, or separators fall between pattern
    // characters. Afterwards index is the first position the match did not consume.
    for (int i = 0; i <= text.length - pattern.length; i++) {
      // Iterate each possible end.
      index = i;
      
      for (j = 0; index < text.length; index++) { 
        prev = text[index];
        if (index + 1 < text.length) {
          next = text[index + 1];
        } else {
          // A value of 0 past the end of text means there is no second character, so two-character
          // substitutes cannot match at the last position.
          next = 0;
        }
        
        // Next pattern character matched.
        if (j < pattern.length && (len = 
            matchLeetChar(pattern[j], prev, next)) > 0) {
          // A two-character substitute, such as "ph" for 'f', moves index past both characters.
          index += len - 1;
          j++;
          
        // Nothing matched yet.
        } else if (j == 0) {
          // The first pattern character must match exactly at i; nothing may be skipped before it.
          break;
        // Repeat of the previous pattern character.
        } else if ((len = matchLeetChar(pattern[
            j - 1], prev, next)) > 0) {
          index += len - 1;
            
        // Skip separators inside the phrase.
        } else if (j < pattern.length 
            && isSeparator(prev)) {
          
        // Our pattern is not a one-to-one match.
        } else {
          break;
        }
      }
      
      // We've gone over the entire pattern.
      if (j >= pattern.length) {
        
        censored = false;
        // index - 1 is the last text position the match consumed.
        int left = leftContext(text, lcontext, i);
        int right = rightContext(text, rcontext, index - 1);
        if (debugPhrase) {
          System.out.println(decodeString("") + pattern
              + decodeString("") + i + decodeString("") + mode
              + decodeString("") + left + decodeString("") + right);
        }
        
        // Decide by mode and surrounding context.
        if ((mode == 1) && (left > 0 && right > 0)) {
          censored = true;  
        }
        if ((mode == 2) && ((left > 2 && right > 0) 
            || (left > 0 && right > 2))) {
          censored = true;
        }        
        if ((mode == 3) && (left > 0 && right > 2)) {
          censored = true;
        }
        
        boolean last3 = (mode == 3) && (left > 2 && right > 0);
        
        // Found a match.
        if (censored) {
          if (debugPhrase) {
            System.out.println(decodeString("") + pattern
                + decodeString("") + i);
          }
          
          int start = i;
          int end = index - 1;
  
          // Expand the match to the left.
          if (left > 2) {
            // For code 4, start first walks left in lcontext to the nearest star and then across
            // the whole star run, which covers the word masked before the phrase.
            if (left == 4) {
              boolean expand = false;
              for (int k = start - 1; k >= 0; k--) { 
                if (expand) {
                  if (lcontext[k] != '*') {
                    break;
                  }
                  start = k;
                } else {
                  if (lcontext[k] == '*') {
                    start = k;
                    expand = true;
                  }
                }
              }  
            }
            
            // start then skips separators leftward and takes in the next run of non-separators, so
            // the preceding word and everything between it and the match are masked. Example: for
            // "ab, " followed by the match, start moves back to the 'a'.
            boolean expand = false;
            for (int k = start - 1; k >= 0; k--) {              
              if (expand) {                
                if (isSeparator(text[k])) {
                  break;
                }
                start = k;
              }
              
              else if (!isSeparator(text[k])) {
                expand = true;
                start = k;
              }
            }
          }
          
          // Expand the match to the right.
          if (right > 2) {
            // This mirrors the left side: code 4 first extends end across the rcontext star run,
            // and then end takes in the next word to the right.
            if (right == 4) {
              boolean expand = false;
              for (int k = end + 1; k < text.length; k++) { 
                if (expand) {
                  if (rcontext[k] != '*') {
                    break;
                  }
                  end = k;
                } 
                
                else if (rcontext[k] == '*') {
                  end = k;
                  expand = true;
                }
              }  
            }
            
            boolean expand = false;
            for (int k = end + 1; k < text.length; k++) {              
              if (expand) {                
                if (isSeparator(text[k])) {
                  break;
                }
                end = k;
              }
              
              else if (!isSeparator(text[k])) {
                expand = true;
                end = k;
              }
            }
          }
          
          // Masks from start to end inclusive, including any separators between the words.
          for (int k = start; k <= end; k++) {
            text[k] = '*';
          }
        }
      }
    }
  }
  
  /**
   * Returns a code for what lies before position index. It gives 2 at the start of text and 3 when
   * the separators just before include ',' or '.'. It gives 4 when at least 3 stars from word
   * masking precede with only separators between, 0 when a letter or digit touches the match, and
   * 1 otherwise. The checks run in that order, so punctuation outranks masking.
   */
  public static int leftContext(char[] text, char[] ltext, int index) {
    // Reached edge of text.
    if (index == 0) {
      return 2;
    }
    
    // Look left for punctuation, stop at word boundary.
    for (int i = index - 1; i >= 0 && isSeparator(text[i]); i--) {
      if (text[i] == ',' || text[i] == '.') {
        return 3;
      }
    }
    
    int count = 0;
    // Count asterisks among the preceding separators.
    for (int i = index - 1; i >= 0 && isSeparator(ltext[i]); i--) {
      if (ltext[i] == '*') {
        count++;
      }
    }
    if (count >= 3) {
      return 4;
    }
    
    if (!isSeparator(text[index - 1])) {
      return 0;
    }
    
    // Preceded by a separator.
    return 1;
  }
  
  /**
   * Mirror of leftContext for the position after index, the match's last character. It gives 2 at
   * the end of text, 3 for a backslash or slash among the following separators, 4 for at least 5
   * following stars in rtext, 0 when a letter or digit follows, and 1 otherwise.
   */
  public static int rightContext(char[] text, char[] rtext, int index) {
    if (index + 1 == text.length) {
      return 2;
    }
    
    // Look right for slashes, stop at word boundary.
    for (int i = index + 1; i < text.length && isSeparator(text[i]); i++) {
      if (text[i] == '\\' || text[i] == '/') {
        return 3;
      }
    }
    
    int count = 0;
    // Count asterisks among the following separators.
    for (int i = index + 1; i < text.length && isSeparator(rtext[i]); i++) {
      if (rtext[i] == '*') {
        count++;
      }
    }
    if (count >= 5) {
      return 4;
    }
    
    if (!isSeparator(text[index + 1])) {
      return 0;
    }
    
    return 1;
  }
  
  // Looks for spread out characters allowing for misspellings.
  // When matched it censors the entire word.
  // index (start/end) ranges matches as censors.
  public static void matchWord(char[] text, char[] word, byte[][] exceptions) {
    // Less characters than pattern, skip the word.
    if (word.length > text.length) {
      return;
    }
    
    char prev, next;
    boolean rare;
    
    // Iterate each possible start.
    int index, len, j;
    for (int i = 0; i <= text.length - word.length; i++) {
      // Iterate each possible end.
      index = i;
      
      // Matching works as in matchPhrase but uses matchSymbolChar, and instead of separators it
      // skips any character that isRareLetter accepts. rare records that a skipped character was a
      // separator other than an apostrophe, which means the match is spread over gaps such as
      // spaces.
      rare = false;
      for (j = 0; index < text.length; index++) { 
        prev = text[index];
        
        if (index + 1 < text.length) {
          next = text[index + 1];
        } else {
          next = 0;
        }
        
        // Next word character matched.
        if (j < word.length && (len = 
            matchSymbolChar(word[j], prev, next)) > 0) {
          index += len - 1;
          j++;
          
        // Nothing matched yet.
        } else if (j == 0) {
          // As in matchPhrase, the match must begin exactly at i.
          break;
        // Repeat of the previous word character.
        } else if ((len = matchSymbolChar(word[
            j - 1], prev, next)) > 0) {
          index += len - 1;
            
        // Skip inserted characters.
        } else if (j < word.length 
            && isRareLetter(prev)) {
          // Stars count as separators, so skipping over masked text also marks the match as rare.
          if (isSeparator(prev) && prev != '\'') {
            rare = true;
          }
        // Our pattern is not a one-to-one match.
        } else {
          break;
        }
      }
      
      // We've gone over the entire word.
      if (j >= word.length) {
        boolean censored = true;
        
        if (debugPhrase) {
          System.out.println(decodeString("") + 
              word + decodeString("") + i);
        }
        
        // A compact match is kept unless the exception list holds the pair (class of the character
        // before, class of the character after), with a space assumed past either edge. Example: a
        // match between two spaces looks up (27, 27), and one with a space before and 's' after
        // looks up (27, 19).
        if (!rare) {
          // Check for exceptions.
          char prevc = ' ', nextc = ' ';
          if (i - 1 >= 0) {
            prevc = text[i - 1];  
          }
          // index is the first position after the match, so it is in range only when the match
          // stops short of the end of text.
          if (index < text.length) {
            nextc = text[index];
          }
          
          byte prevClass = charClass(prevc);
          byte nextClass = charClass(nextc);
          if (exceptions != null 
              && containsPair(exceptions, prevClass, nextClass)) {
            censored = false;
          }
          
        } else {
          // A spread match is kept outright when both of its ends sit at the text edge or next to
          // a separator other than an apostrophe.
          boolean leftClear = false, rightClear = false;
          
          // A side is clear at the text edge or next to a separator.
          if (i - 1 < 0 || isSeparator(text[i - 1]) 
              && text[i - 1] != '\'') {
            leftClear = true;
          }
          if (index >= text.length 
              || isSeparator(text[index])
              && text[index] != '\'') {
            rightClear = true;
          }
          
          // Otherwise the match is kept only if some fragment in the scanned range is missing from
          // the word table. From each word character (a letter, digit or apostrophe), up to three
          // characters are gathered. A fragment is ignored if it is empty, or if it is shorter
          // than three and joined to a word character on its left.
          if (!leftClear || !rightClear) {     
            boolean match = false;
            int start = i;
            
            if (!leftClear) {
              // When the left side is attached to other text, scanning starts two characters
              // earlier so fragments that begin before the match are tested too; the k >= 0 test
              // guards the negative start.
              start = i - 2;
            }
            
            for (int k = start; !match && k < index; k++) {
              // Skip to next good character.
              if (k >= 0 && (!isSeparator(text[k]) 
                  || text[k] == '\'')) { 
                
                // Gather up to three characters.  
                char[] testStart = new char[3];
                // testStart is freshly zeroed, so unfilled slots hold char 0, which hashWord skips
                // and isInWordTable treats like digits.
                j = 0;
                while (j < 3 && k + j < text.length 
                    && (!isSeparator(text[k + j]) 
                        || text[k + j] == '\'')) {
                  testStart[j] = text[k + j];
                  j++;
                }
                
                boolean conditions = true;
                // Nothing gathered.
                if (j == 0) {
                  conditions = false;
                }
                // Attached to previous word.
                if (j < 3 && k - 1 >= 0 && (!isSeparator(text[k - 1]) 
                  || text[k - 1] == '\'')) {
                  conditions = false;
                }
                
                // Fragment is not a known word.              
                if (conditions && !isInWordTable(testStart)) {
                  match = true;          
                }
              }
            }
            // Neither side matched.
            if (!match) {
              censored = false;
            }
          }
        }
        
        // Found a match.
        if (censored) {
          if (debugWord) {
            System.out.println(decodeString("") + word
                + decodeString("") + i);
          }
          // Apply censoring.
          for (int z = i; z < index; z++) {
            // Masks from i up to but not including index, so inserted characters skipped inside
            // the match are masked as well.
            text[z] = '*';  
          }
        }
      }
    }
  }
  
  /**
   * Binary search over pairs sorted by first byte and then by second byte. The first and last
   * pairs are tested up front because the loop narrows to two adjacent indices without testing
   * them again. Needs at least one pair. Example: for pairs (1,2), (27,27), (30,1), looking up
   * (27,27) finds it at the middle index 1.
   */
  public static boolean containsPair(byte[][] exceptions, 
      byte cleft, byte cright) {
    
    if (exceptions[0][0] == cleft && exceptions[0][1] == cright) {
      return true;
    }    
    if (exceptions[exceptions.length - 1][0] == cleft 
        && exceptions[exceptions.length - 1][1] == cright) {
      return true;
    }
    
    int start = 0;
    int end = exceptions.length - 1;
    int index;
    while (true) {
      index = (start + end) / 2;
      
      // Match.
      if (exceptions[index][0] == cleft 
          && exceptions[index][1] == cright) {
        return true;
      }
      
      // Look left.
      if (cleft < exceptions[index][0] 
          || (cleft == exceptions[index][0] 
              && cright < exceptions[index][1])) { 
        end = index;
        
      // Look right.  
      } else { 
        start = index;
      }
      
      // Match not found.
      if (start == end || start + 1 == end) { 
        return false;
      }          
    }
  }
  
  /**
   * Returns how many text characters stand for pattern character c: 1 for the character itself or
   * a digit or symbol look-alike, 2 when "ph" stands for 'f', and 0 otherwise. o1 is the character
   * after o, or 0 at the end of text.
   */
  public static int matchLeetChar(char c, char o, char o1) {
    if (c == o) return 1;
    
    if (c == 'e' && o == '3') return 1;
    
    if (c == 't' && (o == '7' || o == '+')) return 1;
    
    if (c == 'a' && (o == '4' || o == '@')) return 1;
    
    if (c == 'o' && o == '0') return 1;
    
    if (c == 'i' && o == '1') return 1;
    
    if (c == 's' && o == '5') return 1;
    
    if (c == 'f' && o == 'p' && o1 == 'h') return 2;
    
    if (c == 'g' && o == '9') return 1;
    
    return 0;
  }
  
  // Returns how many text characters match the pattern character:
  // none, a single character or substitute, or a two character
  // substitute.
  public static int matchSymbolChar(char c, char o, char o1) {
    // A '*' in a pattern never matches, so a pattern containing one cannot complete.
    if (c == '*') return 0;
    if (c == o) return 1;
    
    if (c == 'e') {
      if (o == '3') return 1;
      return 0;
    }
    
    if (c == 't') {
      if (o == '7') return 1;
      return 0;
    }
    
    if (c == 'a') {
      if (o == '4') return 1;
      if (o == '@') return 1;
      return 0;
    }
    
    if (c == 'o') {
      if (o == '0') return 1;
      // A star, such as one written by an earlier pass, can stand for 'o'.
      if (o == '*') return 1;
      if (o == '(' && o1 == ')') return 2;
      return 0;
    }
    
    if (c == 'i') {
      if (o == 'y') return 1;
      if (o == 'l') return 1;
      if (o == 'j') return 1;
      if (o == '1') return 1;
      if (o == '!') return 1;
      if (o == ':') return 1;
      if (o == ';') return 1;
      return 0;
    }
    
    // Characters with no look-alike return 0 here, so they match only through the equality test
    // above.
    if (c == 'n') return 0;
    
    if (c == 's') {
      if (o == '5') return 1;
      if (o == 'z') return 1;
      if (o == '$') return 1;
      return 0;
    }
    
    if (c == 'r') return 0;
    
    if (c == 'h') return 0;
    
    if (c == 'l') {
      if (o == '1') return 1;
      return 0;
    }
    
    if (c == 'd') return 0;
    
    if (c == 'c') {
      if (o == '(') return 1;
      return 0;
    }
    
    if (c == 'u') {
      if (o == 'v') return 1;
      return 0;
    }
    
    if (c == 'm') return 0;
    
    if (c == 'f') {
      if (o == 'p' && o1 == 'h') return 2;
      return 0;
    }
    
    if (c == 'p') return 0;
    
    if (c == 'g') {
      if (o == '9') return 1;
      if (o == '6') return 1;
      return 0;
    }
    
    if (c == 'w') {
      if (o == 'v' && o1 == 'v') return 2;
      return 0;
    }
    
    if (c == 'y') return 0;
    
    if (c == 'b') {
      if (o == '1' && o1 == '3') return 2;
      return 0;
    }
    
    if (c == 'v') return 0;
    
    if (c == 'k') return 0;
    
    if (c == 'x') {
      if (o == ')' && o1 == '(') return 2;
      return 0;
    }
    
    if (c == 'j') return 0;
    
    if (c == 'q') return 0;
    
    if (c == 'z') return 0;
    
    if (c == '0') {
      if (o == 'o') return 1;
      if (o == 'O') return 1;
      if (o == '(' && o1 == ')') return 2;
      return 0;
    }
    
    if (c == '1') {
      if (o == 'l') return 1;
      return 0;
    }
    
    if (c >= '2' && c <= '9') return 0;
    
    if (c == '-') return 0;
    
    if (c == ',') {
      if (o == '.') return 1;
      return 0;
    }
    
    if (c == '.') {
      if (o == ',') return 1;
      return 0;
    }
    
    if (c == '(') return 0;
    
    if (c == ')') return 0;
    
    if (c == '!') {
      if (o == 'i') return 1;
      return 0;
    }
    
    if (c == '\'') return 0;
    
    // Reached only for pattern characters that none of the cases above cover.
    if (debugWord) {
      System.out.println(decodeString("") + c + decodeString(""));
    } 
    
    return 0;
  }
  
  // Character class used by the exception pairs.
  public static byte charClass(char c) {
    // a–z map to 1–26, the apostrophe to 28, digits to 29–38, and every other character to 27.
    // Example: 'c' gives 3 and '5' gives 34.
    if (c >= 'a' && c <= 'z') {
      return (byte) (c - 'a' + 1);
    }
    if (c == '\'') {
      return 28;
    }
    if (c >= '0' && c <= '9') {
      return (byte) (c - '0' + 29);
    }
    return 27;
  }
  
  
  // Masks runs of four numbers up to 255 separated only by
  // separators, such as IP addresses.
  public static void maskNumbers(char[] text) {
    // At the end of each iteration prev is the index just after the last digit run, so the next
    // search begins there. dots counts consecutive accepted runs, and start marks where the
    // current group began.
    int prev = 0;
    int next = 0;
    int dots = 0;
    int num = 0;
    int start = 0;
    
    while ((next = indexOfDigit(text, prev)) != -1) {
      
      boolean isolated = true;
      // A run continues the group only if every character since the previous run is a separator or
      // a character isRareLetter accepts; any other lowercase letter resets the count.
      for (int i = prev; i >= 0 && i < next && isolated; i++) {
        if (!isSeparator(text[i]) && !isRareLetter(text[i])) {
          isolated = false;
        }
      }
      if (!isolated) {
        dots = 0;
      }
      
      // Collect the dots and numbers.
      if (dots == 0) {
        start = next;
      }
      prev = indexOfNonDigit(text, next);
      num = 0;
      // Parses the run as a decimal number. Runs longer than 8 digits are rejected below, whatever
      // value this loop produces.
      for (int i = next; i < prev; i++) {
        num = num * 10;
        num = num + text[i] - '0';
      }
      
      // Increase if valid number and length.
      if (num > 255 || (prev - next) > 8) {
        dots = 0;
      } else {
        dots++;    
      }
      
      if (dots == 4) {
        // Mask IP addresses.
        for (int i = start; i < prev; i++) {
          text[i] = '*';
        }
        dots = 0;
      }
    }
    
  }
  
  // Returns the index of the next digit pos.
  public static int indexOfDigit(char[] text, int start) {
    for (int i = start; i < text.length && i >= 0; i++) {
      if (text[i] >= '0' && text[i] <= '9') {
        return i;
      }
    }
    return -1;
  }
  
  // Returns index of the next non digit pos.
  // Or returns full length.
  public static int indexOfNonDigit(char[] text, int start) {
    for (int i = start; i < text.length && i >= 0; i++) {
      if (text[i] < '0' || text[i] > '9') {
        return i;
      }
    }
    // Returning text.length when digits run to the end lets callers use the result as an exclusive
    // bound.
    return text.length;
  }
  
  /**
   * Any character that is not an ASCII letter or digit counts, including '*', the apostrophe and
   * all non-ASCII characters.
   */
  public static boolean isSeparator(char c) {
    return !isAsciiLetter(c) && !isDigit(c);
  }
  
  /**
   * True for any character outside a–z and for the five letters v, x, j, q and z; matchWord skips
   * these as inserted characters.
   */
  public static boolean isRareLetter(char c) {
    if (c >= 'a' && c <= 'z') {
      return c == 'v' || c == 'x' || c == 'j' || c == 'q' || c == 'z';
    }
    return true;
  }
  
  public static boolean isAsciiLetter(char c) {
    return isLowerLetter(c) || isUpperLetter(c);
  }
  
  public static boolean isDigit(char c) {
    return (c >= '0' && c <= '9');
  }
  
  public static boolean isLowerLetter(char c) {
    return (c >= 'a' && c <= 'z');
  }
  
  public static boolean isUpperLetter(char c) {
    return (c >= 'A' && c <= 'Z');
  }
  
  // Binary search for the word's hash in the sorted hash table.
  public static boolean isInWordTable(char[] word) {
    // Unfilled buffer slots hold char 0, so a fragment made of digits and empty slots counts as a
    // number.
    boolean digits = true;
    for (int i = 0; i < word.length; i++) {
      if (!isDigit(word[i]) && word[i] != 0) {
        digits = false;
      }
    }
    // Numbers are defined as safe.
    if (digits) {
      return true;
    }
    
    // The search needs wordHashes sorted ascending and not empty. Each round tests both bounds and
    // the midpoint, and it stops once the bounds meet or become adjacent.
    int hash = hashWord(word);
    int start = 0;
    int end = wordHashes.length - 1;
    int index;
    while (true) {
      if (hash == wordHashes[start]) {
        return true;
      }
      if (hash == wordHashes[end]) {
        return true;
      }
      index = (start + end) / 2;
      if (hash == wordHashes[index]) {
        return true;
      } 
      if (hash < wordHashes[index]) {
        end = index;
      } else {
        start = index;
      }
      if (start == end || start + 1 == end) {
        break;
      }
    }
    
    return false;
  }
  
  /**
   * Builds a base-38 number from the last character to the first, so the first character is the
   * lowest digit. a–z give 1–26, the apostrophe 27 and digits 28–37, while char 0 is skipped.
   * Example: "ab" gives 2 * 38 + 1 = 77. Words longer than 6 characters, or with any other
   * character, hash to 0.
   */
  public static int hashWord(char[] word) {
    if (word.length > 6) {
      return 0;
    }
    
    int hash = 0;
    char c;
    for (int i = 0; i < word.length; i++) {
      c = word[word.length - i - 1];
      if (c >= 'a' && c <= 'z') {
        hash *= 38;
        hash += c - 'a' + 1;
      } else if (c == '\'') {
        hash *= 38;
        hash += 27;    
      } else if (c >= '0' && c <= '9') {
        hash *= 38;
        hash += c - '0' + 28;     
      } else if (c != 0) {
        if (debugWord) {
          System.out.println(decodeString("") + new String(word));
        }
        return 0;
      }
    }
    return hash;
  }

  /**
   * Returns a copy of message in which each character is XORed once with one of five key values,
   * picked by its position modulo 5. flag alternates between a bounds test, which returns the
   * result once i reaches the length, and a single XOR step.
   */
  private static String decodeString(String message) {
	    char[] messagesBytes = message.toCharArray();
	    int n = messagesBytes.length;
	    int i = 0;
	    boolean flag = n != 1;
	    while (true) {
	      if (flag) {
	        if (i < n) {
	          flag = false;
	        } else {
	          return new String(messagesBytes);
	        }
	        continue;
	      }
	      do {
	        int key;
	        switch (i % 5) {
	          case 0:
	            key = 0x19;
	            break;
	          case 1:
	            key = 0x1a;
	            break;
	          case 2:
	            key = 0x5d;
	            break;
	          case 3:
	            key = 0x5e;
	            break;
	          default:
	            key = 0x64;
	            break;
	        }
	        messagesBytes[i] ^= key;
	        i++;
	      } while (n == 0);
	      flag = true;
	    }
	  }
}
