package unnamed;

import base.Compressor$NullPointerException;

import java.util.Hashtable;

/**
 * Prefix-code compressor. The dictionary string defines codes for symbol sequences, and the input
 * is encoded by longest match against a tree of Hashtables.
 */
public class DictionaryCompressor {

	private Hashtable dictionaryTree;
	private int maxCode;
	private int clearCode;
	private long totalIn;
	private long totalOut;
	/**
	 * All output of one call must fit in this buffer, or in the allocSize buffer; nothing here
	 * enlarges it.
	 */
	private byte buf[] = new byte[256 * 1024 - 4];
	private int bits = 0;
	private int bp = 0;
	private Character cached0[];
	private Short cached1[];



	/**
	 * @param dictionary a string describing the symbols of the dictionary
	 */
	public DictionaryCompressor(String dictionary) {
		
		totalOut = 0;
		totalIn = 0;
		dictionaryTree = new Hashtable(1, 1);
		initCaches();
		buildDictionary(dictionary);
	}

	
	
	private final void writeBits(int code) 
{
try {
// The top 8 bits of code hold its bit length and the low 24 bits the code itself, written least
// significant bit first. Example: (3 << 24) + 5 writes the three bits 1, 0, 1. The value must fit
// in its length, because its high bits are added into the next byte.
int n = code >> 24;
		code -= (n << 24);

		// bits is the number of bits already used in buf[bp]. The new code first fills the
		// remaining 8 - bits positions.
		if (bits != 0 && n > 0)
{   n += (bits - 8);
			code <<= bits;
			buf[bp++] += (byte) code;
			code >>= 8;
			bits = 0;
		}

		while (n > 0)
{   buf[bp++] = (byte) code;
			code >>= 8;
			n -= 8;
		}
		if (n < 0) {
			bp--;
			// Leave the partly filled byte current, remembering how many bits of it are used.
			bits = n + 8;
		}
} catch (Compressor$NullPointerException e) { }
	}



	/**
	 * Reverses the low `bits` bits: val 0b110, bits 3 gives 0b011.
	 */
	private final int reverseBits(int val, int bits) {
		int res = 0;
		int s = 1, d = 1 << (bits - 1);
		for (int i = 0; i < bits; i++, s <<= 1, d >>= 1)
			if ((val & s) != 0)
				res += d;



		return res;
	}


	
	/**
	 * compresses an byte array (octets)
	 * @param in the byte array to compress
	 * @param allocSize the size to allocate for compression; if not positive,
	 *  the default buffer of 256 KiB - 4 bytes is used
	 * @return the compressed byte array
	 */
	public byte[] compressBytes(byte[] in, int allocSize) {
		try {
		char as[] = new char[in.length];
		// Each byte becomes one char from 0 to 255, so bytes match dictionary symbols one to one.
		for (int i = 0; i < in.length; i++) as[i] = (char) (in[i] & 255);
		return compress(new String(as), allocSize);
		} catch (Compressor$NullPointerException e) { return null; }
	}

	
	
	/**
	 * Compresses an input string to an byte array
	 * 
	 * @param in the string to compress
	 * @param allocSize the size to allocate for compression; if not positive,
	 *        the default buffer is used
	 * @return the compressed byte array
	 */
	public synchronized byte[] compress(String in, int allocSize) 
{
byte[]  oldBuf = null;
// compress is synchronized because buf, bits and bp are shared; a temporary buffer is swapped in
// and restored at the end.
if (allocSize > 0) {
	oldBuf = buf;
	buf = new byte[allocSize];
}bits = 0;
		bp = 0;
		byte[] res;

		int ilen = in.length();
		totalIn += ilen;
		int i = 0;
		while (i < ilen) 
{
			Integer val = null;
			// At least one char is consumed per round, even when nothing matches.
			int cptr = i + 1;
			Hashtable encodingTable = dictionaryTree;
			// follow the tree as long as possible and remember the longest match
			for (; i < ilen; i++) {
				char ch = in.charAt(i);
				Integer zval = (Integer) encodingTable.get(charKey(ch)); 
				if (zval != null) {
					cptr = i+1;
					val = zval;
				}
				// Character keys hold the code of an entry ending at this char; Short keys hold
				// the child node for longer entries.
				encodingTable = (Hashtable) encodingTable.get(shortKey(ch));
				if (encodingTable == null) break;
			}
			i = cptr;

			if (val == null) 
{
	 // Unknown char: the escape code is followed by the raw char as a 16-bit literal (0x10 in the
	 // length byte).
	 writeBits(clearCode);
				writeBits(0x10000000 + in.charAt(cptr - 1));
			}
			else {
				writeBits(val.intValue());
			}
		}



		// Completes the last partial byte before the length is taken.
		flush();
		res = new byte[bp];
		System.arraycopy(buf, 0, res, 0, bp);
		totalOut += bp;
		if (allocSize > 0) buf = oldBuf;
		return res;
	}

	
	
	/**
	 * Build the compression dictionary.
	 * 
	 * @param dictionary the dictionary string
	 */
	private final void buildDictionary(String dictionary) 

{	int len = dictionary.length(), pos = -33;
		// Each entry has a header char: either 255 followed by length-1 and the code size, or
		// length and size packed as val/21+1 and val%21 (header 44 gives length 3, size 2). Codes
		// are canonical: the previous code plus one, widened with zero bits to codesize, with pos
		// as the current length. The start values give the first entry the all-zero code.
		int code = 1, codesize = 0;
		int entryLen;
		for (int i = 0; i < len; i += entryLen + 1)
{   char val = dictionary.charAt(i);

			if (val == 255)
{   entryLen = dictionary.charAt(i + 1) + 1;
				codesize = dictionary.charAt(i + 2);
				i+=2;
			} else {
				entryLen = val/21+1;
				codesize = val % 21;

}

			if ((code & 1) == 0)
{   code++;
				for (int j = pos; j < codesize; j++)
{   code <<= 1;
					pos++;
				}
			}

			else {
				while ((code & 1) == 1)
{   code >>= 1;
					pos--;
				}
				code++;
				for (int j = pos; j < codesize; j++)
{   code <<= 1;
					pos++;
				}
			}


			
			Integer entryCoded;
			// Stored reversed because writeBits emits least significant bit first, with the length
			// in the top byte.
			entryCoded = new Integer(reverseBits(code, codesize) +(codesize << 24));
			String entry = dictionary.substring(i + 1, i + entryLen + 1);
		
			// The first 8 bits of the first code longer than 8 bits. This is a proper prefix of a
			// code, so padding made of it never completes a symbol.
			if (maxCode == 0 && codesize > 8)
			maxCode = 0x08000000 + reverseBits(code >> (codesize - 8), 8);	

			// An entry of three backslashes defines the escape code and is not added to the tree.
			if (entryLen == 3 && entry.equals("\\\\\\"))
			clearCode = entryCoded.intValue();
			else
			addEntry(entry, entryCoded);

 			}
	}

	
	
	private final void initCaches() 
{
try {
	cached0 = new Character[256];
		cached1 = new Short[256];
		for (int i = 0; i < cached0.length; i++)
{   cached0[i] = new Character((char) i);
			cached1[i] = new Short((short) i);
		}
} catch (Compressor$NullPointerException e) { }
	}

	
	/**
	 * Adds a combination of characters representing a pattern with a particular
	 * code associated with it. optimized version for String keys.
	 * @param ch The string of character to add.
	 * @param entryCoded The code.
	 **/
	private final void addEntry(String ch, Object entryCoded) 
{	try {
	insertNode(this.dictionaryTree, ch, 0, entryCoded);
	} catch (Compressor$NullPointerException e) { }
	}

	
	
	private final void insertNode(Hashtable node, String ch, int pos, Object entryCoded) 




{	char val = ch.charAt(pos);
		// Last char of the entry. A second entry with the same chars throws.
		if (pos + 1 >= ch.length())
{   if (node.get(charKey(val)) != null) 
{
	throw new RuntimeException("ERROR while constructing tree "
					+ ch);


		}
			node.put(charKey(val), entryCoded);
		} else {
			Hashtable newnode = (Hashtable) node.get(shortKey(val));
			if (newnode == null)
{   newnode = new Hashtable(1, 1);
				node.put(shortKey(val), newnode);
			}
			insertNode(newnode, ch, pos + 1, entryCoded);
		}
	}

	
	
	private final Character charKey(int si) 
{	try {
	// Keys are masked to 16 bits; the first 256 come from the caches.
	si = si & 0x0000ffff;
		return (si < cached0.length) ? cached0[si] : new Character((char) si);
	} catch (Compressor$NullPointerException e) { return null; }
	}

	
	
	private final Short shortKey(int si) 
{	try {
	si = si & 0x0000ffff;
		return (si < cached1.length) ? cached1[si] : new Short((short) si);
	} catch (Compressor$NullPointerException e) { return null; }
	}

	
	
	/**
	 * Repeats the fill code until the partial byte is complete and bp moves on.
	 */
	private final void flush() 
{
try {
 int pos=bp;

		// pad the last partial byte with filling code bits
		if (this.bits != 0)
	{   while (pos==bp) 
{
	writeBits(maxCode);}}
} catch (Compressor$NullPointerException e) { }
	}

	
	
	/**
	 * Returns the compression ratio.
	 * @return the compression ratio as (totalOut/totalIn).
	 */
	public float compressionRatio() 
{	try {
	// Float division: gives NaN when nothing has been compressed yet.
	return ((float) totalOut) / ((float) totalIn);
	} catch (Compressor$NullPointerException e) { return 0.0F; }
	}

	
	
	public long getTotalIn()
	{
	
		return totalIn;
	}
}
