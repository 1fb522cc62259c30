/*
 * Reads big-endian primitives and modified UTF-8 strings in the manner of java.io.DataInput, from
 * either a String or a byte array, advancing a single position. In String mode each char is one
 * unit: readByte keeps its low 8 bits and readChar returns the whole char. In byte mode readChar
 * consumes two bytes as a short. read returns -1 when position equals length, but readByte indexes
 * without a length check, so reading past the end throws the String or array index exception.
 */
package base.module;

public class ProtocolDataInputStream
{
    private final String text;
    private final byte[] bytes;
    /**
     * length is fixed at construction from the source; position starts wherever the caller asks.
     */
    private final int length;
    private int position;

    public ProtocolDataInputStream(String text, int position)
    {
        this.text = text;
        bytes = null;

        this.position = position;
        length = text.length();
    }

    public ProtocolDataInputStream(byte[] bytes, int position)
    {
        this.bytes = bytes;
        text = null;

        this.position = position;
        length = bytes.length;
    }

    public int read()
    {
        // At the end of input this returns -1 rather than throwing; a byte 0xFE reads as 254.
        return (position == length) ? -1 : readByte() & 0xFF;
    }

    public byte readByte()
    {
        try
        {
            // Casting a char to byte keeps its low 8 bits: 'A' (0x41) gives 65, and char 0x1FF
            // gives -1.
            return (bytes == null) ? (byte) text.charAt(position++) : bytes[(position++)];
        }
        catch (ProtocolDataInputStreamFault _ex)
        {
            return 0;
        }
    }

    public boolean readBoolean()
    {
        // Only exactly 1 is true; 2 or -1 read as false.
        return readByte() == 1;
    }

    public char readChar()
    {
        return (bytes == null) ? text.charAt(position++) : (char) readShort();
    }

    public double readDouble()
    {
        try
        {
            return Double.longBitsToDouble(readLong());
        }
        catch (ProtocolDataInputStreamFault _ex)
        {
            return 0.0D;
        }
    }

    public float readFloat()
    {
        try
        {
            return Float.intBitsToFloat(readInt());
        }
        catch (ProtocolDataInputStreamFault _ex)
        {
            return 0.0F;
        }
    }

    public void readFully(byte[] buffer)
    {
        try
        {
            readFully(buffer, 0, buffer.length);
        }
        catch (ProtocolDataInputStreamFault _ex)
        {
        }
    }

    public void readFully(byte[] buffer, int offset, int length)
    {
        try
        {
            for (int i = 0; i < length; i++)
            {
                // Fills length bytes starting at buffer[offset], one readByte per byte.
                buffer[(offset + i)] = readByte();
            }
        }
        catch (ProtocolDataInputStreamFault _ex)
        {
        }
    }

    public int readInt()
    {
        try
        {
            // Java evaluates operands left to right, so the first byte read is the most
            // significant: bytes 00 00 01 02 give 258.
            return ((readByte() & 0xFF) << 24) + ((readByte() & 0xFF) << 16) + ((readByte() & 0xFF) << 8) + (readByte() & 0xFF);
        }
        catch (ProtocolDataInputStreamFault _ex)
        {
            return 0;
        }
    }

    public String readLine()
    {
        try
        {
            // Always throws UnsupportedOperationException, which the catch clause does not
            // intercept.
            throw new UnsupportedOperationException();
        }
        catch (ProtocolDataInputStreamFault _ex)
        {
        }
        return null;
    }

    public long readLong()
    {
        try {
            // The top byte is left unmasked, because shifting by 56 pushes the sign-extension bits
            // out of the long; the result is the same as with masking.
            return ((long) readByte() << 56) + ((long) (readByte() & 0xFF) << 48) + ((long) (readByte() & 0xFF) << 40) + ((long) (readByte() & 0xFF) << 32) +
                    ((long) (readByte() & 0xFF) << 24) + ((readByte() & 0xFF) << 16) + ((readByte() & 0xFF) << 8) + (readByte() & 0xFF);
        }
        catch (ProtocolDataInputStreamFault _ex)
        {
            return 0L;
        }
    }

    public short readShort()
    {
        try
        {
            // Uses read, so at the end of input a missing byte counts as -1: one remaining byte
            // 0x12 gives (0x12 << 8) + -1 = 0x11FF. The short cast turns 0xFFFF into -1.
            return (short) ((read() << 8) + read());
        }
        catch (ProtocolDataInputStreamFault _ex)
        {
        }

        return 0;
    }

    /**
     * Decodes modified UTF-8: an unsigned two-byte length followed by that many bytes. A char
     * array of utflen is large enough, since each char takes at least one byte.
     */
    public String readUTF()
    {
        ProtocolDataInputStream in = this;

        int utflen = in.readUnsignedShort();

        byte[] bytearr = new byte[utflen];
        char[] chararr = new char[utflen];

        int c = 0;
        int char2 = 0;
        int char3 = 0;

        int count = 0;
        int chararr_count = 0;

        in.readFully(bytearr, 0, utflen);

        // Fast path that copies a pure-ASCII prefix until the first byte above 127.
        while (count < utflen)
        {
            c = bytearr[count] & 0xFF;
            if (c > 127)
            {
                break;
            }
            count++;
            chararr[(chararr_count++)] = (char) c;
        }

        while (count < utflen)
        {
            c = bytearr[count] & 0xFF;
            // The high nibble selects the form: 0-7 is one byte, 12-13 is two bytes, 14 is three
            // bytes. Example: C3 A9 gives ((0xC3 & 0x1F) << 6) | (0xA9 & 0x3F) = 0xC0 | 0x29 =
            // 0xE9.
            switch (c >> 4)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                {
                    count++;
                    chararr[(chararr_count++)] = (char) c;

                    break;
                }
                case 12:
                case 13:
                {
                    count += 2;

                    // A multi-byte sequence cut off by the declared length throws a
                    // RuntimeException instead of reading beyond the bytes of this string.
                    if (count > utflen)
                    {
                        throw new RuntimeException("malformed input: partial character at end");
                    }
                    char2 = bytearr[(count - 1)];
                    // Continuation bytes must have the form 10xxxxxx.
                    if ((char2 & 0xC0) != 128)
                    {
                        throw new RuntimeException("malformed input around byte " + count);
                    }
                    chararr[(chararr_count++)] = (char) ((c & 0x1F) << 6 | char2 & 0x3F);

                    break;
                }
                case 14:
                {
                    count += 3;
                    if (count > utflen)
                    {
                        throw new RuntimeException("malformed input: partial character at end");
                    }

                    char2 = bytearr[(count - 2)];
                    char3 = bytearr[(count - 1)];
                    if (((char2 & 0xC0) != 128) || ((char3 & 0xC0) != 128))
                    {
                        throw new RuntimeException("malformed input around byte " + (count - 1));
                    }
                    chararr[(chararr_count++)] = (char) ((c & 0xF) << 12 | (char2 & 0x3F) << 6 | (char3 & 0x3F) << 0);

                    break;
                }
                // Lead bytes 10xxxxxx are continuation bytes and 1111xxxx has no form here, so
                // both are rejected.
                case 8:
                case 9:
                case 10:
                case 11:
                default:
                {
                    throw new RuntimeException("malformed input around byte " + count);
                }
            }

        }

        return new String(chararr, 0, chararr_count);
    }

    public int readUnsignedByte()
    {
        return read();
    }

    public int readUnsignedShort()
    {
        try
        {
            // & 0xFFFF maps the signed short back to 0..65535, so -1 becomes 65535.
            return readShort() & 0xFFFF;
        }
        catch (ProtocolDataInputStreamFault _ex)
        {
        }

        return 0;
    }

    public int skipBytes(int bytesToSkip)
    {
        try
        {
            // The old position is read before the assignment, so this returns new minus old after
            // clamping to length: skipping 10 bytes with 4 left moves 4 and returns 4.
            return -(position - (position = Math.min(length, position + bytesToSkip)));
        }
        catch (ProtocolDataInputStreamFault _ex)
        {
        }

        return 0;
    }
}
