/*
 * Decodes byte arrays into text with a canonical Huffman code whose table is packed into the
 * dictionary string given to the constructor. buildTree reads each entry's text length and code
 * size, assigns consecutive canonical codes, reverses them and inserts every entry into a binary
 * tree of two-slot Object arrays. decrypt reads the input bit by bit, lowest bit of each byte
 * first, walking from the root to a leaf and appending that leaf's text; one escape entry is
 * followed by a raw 16-bit char. Sizes of all decoded input and output are summed for getRate.
 */
package base;

public class DeCompressor {

    /**
     * Running totals over all decrypt calls: decoded characters and input bytes.
     */
    private long compressedSize = 0, originalSize = 0;
    /**
     * Holds the very String object stored in the escape leaf, so decrypt can match it by identity.
     */
    private Object escapeEntry;
    /**
     * Root of the code tree. A leaf has null in slot 0 and its text in slot 1; an inner node has
     * child arrays in both slots.
     */
    private Object[] tree;
    private byte[] input;
    /**
     * Bit cursor into input; bits are read from the lowest end of each byte.
     */
    private int bitIndex = 0, byteIndex = 0;
    private boolean done;

    public DeCompressor(String dictionary) {
        tree = new Object[2];
        buildTree(tree, dictionary);
    }

    // Canonical huffman code tree

    private final void buildTree(Object[] root, String dictionary) {
        String letter;
        // Starting at code 1 with length -33 makes the first code zero: stripping its one bit and
        // incrementing gives 1, which is shifted left at least 34 times and so becomes 0 at the
        // wanted length.
        int letters, nextPos, bits, code = 1, codeLength = -33, codeBlock = 0, lastCodeLength = 0, dictionaryLength = dictionary.length();
        for (int pos = 0; pos < dictionaryLength; pos += letters + 1) {
            // A header char below 255 packs both values: char 44 means 44/21+1 = 3 letters with a
            // 2-bit code. Char 255 starts a three-char header holding letters-1 and then the bit
            // count; pos moves two extra so the loop step lands after the entry text.
            letters = dictionary.charAt(pos);
            if (letters != 255) {
                letters = letters / 21 + 1;
                nextPos = pos + 1;
                bits = dictionary.charAt(pos) % 21;
            } else {
                letters = dictionary.charAt(pos + 1) + 1;
                nextPos = pos + 3;
                bits = dictionary.charAt(pos + 2);
                pos += 2;
            }
            // An even code is incremented; an odd one has its trailing one bits dropped first,
            // which equals adding one with carry, so 011 becomes 1 and then 100 at length 3. Both
            // branches then shift left to the entry's bit count.
            if ((code & 1) == 0) {
                ++code;
                for (; codeLength < bits; codeLength++) code <<= 1;
            } else {
                do {
                    code >>= 1;
                    codeLength--;
                } while ((code & 1) == 1);
                ++code;
                for (; codeLength < bits; codeLength++) code <<= 1;
            }
            // Reversed because the tree is walked from the lowest code bit and decrypt reads input
            // bits lowest first, so the code's first bit must be the first one read.
            int reverse = reverseBits(code, bits);
            letter = dictionary.substring(nextPos, nextPos + letters);
            // An entry of exactly three backslash characters is the escape marker.
            if (letters == 3 && letter.equals("\\\\\\")) this.escapeEntry = letter;
            // insert token
            insertEntry(root, letter, reverse, bits);
        }
    }

    /**
     * Prints one entry with the given code as a bit string in reading order: the code is
     * zero-padded to 32 digits, cut to its last codeLength digits and reversed. Entries with no
     * code bits print nothing.
     */
    private final void printDictionaryEntry(int codeLength, int code, String entry) {
        if (codeLength > 0) {
            String bitCode = Integer.toBinaryString(code);
            bitCode = ("000000000000000000000000000000000000000000000000000".substring(0, 32 - bitCode.length()) + bitCode).substring(32 - codeLength, 32);
            String reverseCode = "";
            for (int i = 0; i < bitCode.length(); i++) {
                reverseCode = bitCode.charAt(i) + reverseCode;
            }
            System.out.println("    [_sharedCompressorDictionary addUncompressedString:@\"" + escapeString(entry) + "\" andCompressedString:@\"" + reverseCode + "\"];");
        }
    }

    private final String escapeString(String input) {
        try {
            char c;
            StringBuffer escaped = new StringBuffer();
            for (int i = 0; i < input.length(); i++) {
                c = input.charAt(i);
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                    escaped.append(c);
                } else if (c > 7 && c < 32) {
                    String ln = Integer.toHexString(c);
                    ln = ("00000000".substring(0, 2 - ln.length()) + ln);
                    escaped.append("\\x" + ln);
                } else {
                    switch (c) {
                        case 0: escaped.append("\\0"); break;
                        case 7: escaped.append("\\7"); break;
                        case 9: escaped.append("\\t"); break;
                        case 10: escaped.append("\\n"); break;
                        case 34: escaped.append("\\\""); break;
                        case 92: escaped.append("\\\\"); break;
                        case 1: escaped.append("\\1"); break;
                        case 2: escaped.append("\\2"); break;
                        case 3: escaped.append("\\3"); break;
                        case 4: escaped.append("\\4"); break;
                        case 5: escaped.append("\\5"); break;
                        case 6: escaped.append("\\6"); break;
                        default:
                            String ln = Integer.toHexString(c);
                            ln = ("00000000".substring(0, 4 - ln.length()) + ln);
                            escaped.append("\\u" + ln);
                    }
                }
            }
            return escaped.toString();
        } catch (DeCompressor$ParseException ex) {
            return null;
        }
    }

    /**
     * Walks one level per code bit, taking the child at the lowest bit and shifting the code
     * right. Returns false when the path reaches a leaf that already holds text; at the end it
     * stores the text and returns true only if the node had no children. buildTree ignores the
     * result.
     */
    private final boolean insertEntry(Object[] node, String entry, int code, int bits) {
        if (bits == 0) {
            node[1] = entry;
            return node[0] == null;
        }
        if (node[0] == null) {
            // a leaf that already holds an entry is not split
            if (node[1] != null) return false;
            // create leafs
            node[0] = new Object[2];
            node[1] = new Object[2];
        }
        return insertEntry((Object[]) node[code & 1], entry, code >> 1, bits - 1);
    }

    /**
     * Synchronized because input and the bit cursor are instance fields used by every call. input
     * needs at least one byte, since the first readBit reads input[0]. Decoding runs until the
     * last byte's eighth bit is read, so a code left unfinished there is dropped.
     */
    public synchronized String decrypt(byte[] input) {
        try {
            if (input == null) return null;
            // Capacity guesses about 1.67 characters per input byte; the buffer grows if more are
            // needed.
            StringBuffer entry = new StringBuffer(input.length * 100 / 60);
            this.input = input;
            bitIndex = 0;
            byteIndex = 0;
            done = false;
            Object[] currentNode = tree;
            do {
                currentNode = (Object[]) currentNode[readBit()];
                if (currentNode[0] == null) {
                    // The escape leaf is followed by 16 raw bits, lowest first, forming one char:
                    // bits 1,0,0,0,0,0,1 then zeros give 65.
                    if (currentNode[1] == escapeEntry) {
                        int chr = 0;
                        for (int i = 0; i < 16; i++) {
                            int t = readBit();
                            chr += t << i;
                        }
                        entry.append((char) chr);
                    } else {
                        entry.append((String) currentNode[1]);
                    }
                    currentNode = tree;
                }
            } while (!done);
            String s = entry.toString();
            originalSize += s.length();
            compressedSize += input.length;
            return s;
        } catch (DeCompressor$ParseException ex) {
            return null;
        }
    }

    /**
     * Returns the current bit and advances; done becomes true right after the eighth bit of the
     * last byte.
     */
    private final int readBit() {
        try {
            int bit = 0;
            if ((input[byteIndex] & (1 << bitIndex)) != 0) bit = 1;
            bitIndex++;
            if (bitIndex > 7) {
                bitIndex = 0;
                byteIndex++;
                done = byteIndex == input.length;
            }
            return bit;
        } catch (DeCompressor$ParseException ex) {
            return 0;
        }
    }

    /**
     * Mirrors the low length bits: 011 with length 3 becomes 110, so 3 becomes 6.
     */
    private final int reverseBits(int bits, int length) {
        int mask = 1, newValue = 0, shift = 1 << length - 1;
        while (length > 0) {
            if ((bits & mask) != 0) newValue += shift;
            mask <<= 1;
            shift >>= 1;
            length--;
        }
        return newValue;
    }

    /**
     * Compressed bytes per decoded char over all calls; before any output this is a float 0/0,
     * which gives NaN rather than an exception.
     */
    public float getRate() {
        try {
            return (float) compressedSize / originalSize;
        } catch (DeCompressor$ParseException ex) {
            return 0;
        }
    }

    public long getOriginalSize() {
        return originalSize;
    }
}
