/*
 * Writes primitive values big-endian in the byte layout of java.io.DataOutputStream, either to a
 * byte stream or to a StringBuffer, chosen by constructor. The multi-byte writers go through
 * writeByte, which appends a byte to the stream or, in buffer mode, a char holding the low eight
 * bits. writeChar and writeChars differ: in buffer mode they append characters whole rather than
 * as two bytes each.
 */
package unnamed;

import base.module.ProtocolOutputStream$ParseException;

import java.io.ByteArrayOutputStream;

public class ProtocolWriter {

    private final StringBuffer buffer;
    private final ByteArrayOutputStream stream;

    public ProtocolWriter(StringBuffer buffer) {
	this.buffer = buffer;
	this.stream = null;
    }

    public ProtocolWriter(ByteArrayOutputStream stream) {
	this.stream = stream;
	this.buffer = null;
    }

    public void writeByte(int v) {

	// Exactly one of stream and buffer is non-null; a null stream selects buffer mode.
	if (stream == null) {
	    // Masking keeps only the low byte, so -1 becomes char 255.
	    buffer.append((char) (v & 0xFF));
	} else {
	    stream.write(v);
	}
    }

    public void writeBytes(byte[] bytes) {
	try {
	    writeBytesRange(bytes, 0, bytes.length);
	} catch (ProtocolOutputStream$ParseException e) {
	}
    }

    public void writeBytesRange(byte[] bytes, int offset, int length) {
	for (int i = 0; i < length; i++) {
	    writeByte(bytes[offset + i]);
	}

    }

    public void writeByteSafe(int v) {
	try {
	    writeByte(v);
	} catch (ProtocolOutputStream$ParseException e) {
	}
    }

    public void writeStringBytes(String s) {
	try {
	    // getBytes uses the platform default charset, so the bytes can differ between systems.
	    writeBytes(s.getBytes());
	} catch (ProtocolOutputStream$ParseException e) {
	}
    }

    public void writeChar(int v) {
	try {
	    if (stream == null) {
		buffer.append((char) v);
	    } else {
		writeByte(v >> 8);
		writeByte(v);
	    }
	} catch (ProtocolOutputStream$ParseException e) {
	}
    }

    public void writeChars(String s) {
	try {
	    if (stream == null) {
		buffer.append(s);
	    } else {
		int len = s.length();

		for (int i = 0; i < len; i++) {
		    writeChar(s.charAt(i));
		}
	    }
	} catch (ProtocolOutputStream$ParseException e) {
	}
    }

    public void writeDouble(double v) {
	try {
	    writeLong(Double.doubleToLongBits(v));
	} catch (ProtocolOutputStream$ParseException e) {
	}
    }

    public void writeFloat(float v) {
	try {
	    writeInt(Float.floatToIntBits(v));
	} catch (ProtocolOutputStream$ParseException e) {
	}
    }

    public void writeInt(int v) {
	try {
	    writeByteSafe((v >>> 24));
	    writeByteSafe((v >>> 16));
	    writeByteSafe((v >>> 8));
	    writeByteSafe(v);
	} catch (ProtocolOutputStream$ParseException e) {
	}
    }

    public void writeLong(long v) {
	try {
	    writeByteSafe((int) (v >>> 56));
	    writeByteSafe((int) (v >>> 48));
	    writeByteSafe((int) (v >>> 40));
	    writeByteSafe((int) (v >>> 32));
	    writeByteSafe((int) (v >>> 24));
	    writeByteSafe((int) (v >>> 16));
	    writeByteSafe((int) (v >>> 8));
	    writeByteSafe((int) v);
	} catch (ProtocolOutputStream$ParseException e) {
	}
    }

    public void writeShort(int v) {
	try {
	    writeByteSafe((v >>> 8));
	    writeByteSafe(v);
	} catch (ProtocolOutputStream$ParseException e) {
	}
    }

    public void writeUTF(String str) {
	try {
	    // Modified UTF-8 as in DataOutputStream: a two-byte length, then 1 byte for U+0001 to
	    // U+007F, 2 bytes for U+0000 and up to U+07FF, 3 above; e.g. "aé" is 1 + 2 = 3 bytes after
	    // the length.
	    int strlen = str.length();
	    int utflen = 0;
	    int c;

	    /* use charAt instead of copying String to char array */
	    for (int i = 0; i < strlen; i++) {
		c = str.charAt(i);
		if ((c >= 0x0001) && (c <= 0x007F)) {
		    utflen++;
		} else if (c > 0x07FF) {
		    utflen += 3;
		} else {
		    utflen += 2;
		}
	    }

	    // More than 65535 bytes cannot fit the unsigned 16-bit length prefix.
	    if (utflen > 65535)
		throw new RuntimeException("encoded string too long: " + utflen
			+ " bytes");

	    writeShort((utflen));
	    // The leading run of plain ASCII is written one byte per char before the general loop.
	    int i = 0;
	    for (i = 0; i < strlen; i++) {
		c = str.charAt(i);
		if (!((c >= 0x0001) && (c <= 0x007F)))
		    break;
		writeByteSafe(c);
	    }

	    for (; i < strlen; i++) {
		c = str.charAt(i);

		if ((c >= 0x0001) && (c <= 0x007F)) {
		    writeByteSafe(c);

		} else if (c > 0x07FF) {
		    // Three-byte form: the char's top 4 bits, middle 6 and low 6 behind the 1110, 10 and
		    // 10 markers; e.g. U+20AC gives E2 82 AC.
		    writeByteSafe(0xE0 | ((c >> 12) & 0x0F));
		    writeByteSafe(0x80 | ((c >> 6) & 0x3F));
		    writeByteSafe(0x80 | ((c >> 0) & 0x3F));
		} else {
		    writeByteSafe(0xC0 | ((c >> 6) & 0x1F));
		    writeByteSafe(0x80 | ((c >> 0) & 0x3F));
		}
	    }

	} catch (ProtocolOutputStream$ParseException e) {
	}
    }

    public void writeBoolean(boolean v) {
	writeByte(v ? 1 : 0);
    }

}
