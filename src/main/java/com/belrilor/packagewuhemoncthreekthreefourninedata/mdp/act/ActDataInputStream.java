/*
 * Extends DataInputStream with readers for little-endian integers and for fixed-size,
 * length-prefixed or zero-terminated strings, trimming trailing zero padding from the strings. The
 * scratch buffers are static, so all instances share them, and each reader copies its result out
 * before returning.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.act;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.EncodingConversions;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ActDataInputStream extends DataInputStream {

    public static final String DEFAULT_CHARSET = "ISO-8859-1";
    private static final int STRINGBYTES_SIZE = 256;
    private static final byte[] intBytes = new byte[4];
    private static final byte[] stringBytes = new byte[STRINGBYTES_SIZE];

    public ActDataInputStream(final InputStream is) {
        super(is);
    }

    public int readWinCEInt() throws IOException {
        readFully(intBytes);
        // Bytes are least significant first: 01 02 00 00 gives 0x0201, or 513.
        return (intBytes[3] << 24) | (intBytes[2] & 0xff) << 16 |
                (intBytes[1] & 0xff) << 8 | intBytes[0] & 0xff;
    }

    public int readWinCEShort() throws IOException {
        readFully(intBytes, 0, 2);
        // Reads an unsigned little-endian 16-bit value: 34 12 gives 0x1234, or 4660.
        return (intBytes[1] & 0xff) << 8 | intBytes[0] & 0xff;
    }

    public byte[] readWinCEStringBytes(final int size) throws IOException {
        byte[] buff = stringBytes;
        int n = size;
        // Sizes above 256 get a fresh buffer instead of the shared one.
        if ( n > STRINGBYTES_SIZE ) {
            buff = new byte[n];
        }
        readFully(buff, 0, n);
        while ( n > 0 && buff[n-1] == 0 ) {
            n--;
        }
        // Copying keeps callers from holding the shared buffer. For example, size 300 with two
        // trailing zeros returns a new 298-byte array.
        if ( n <= STRINGBYTES_SIZE || n != buff.length ) {
            byte[] buff1 = new byte[n];
            System.arraycopy(buff, 0, buff1, 0, n);
            buff = buff1;
        }
        return buff;
    }

    public String readWinCEUnicodeString(final int n) throws IOException {
        char[] buff = new char[n];
        for (int i = 0; i < n; i++) {
            buff[i] = (char) readWinCEShort();
        }
        int n1 = n;
        while ( n1 > 0 && buff[n1-1] == 0 ) {
            n1--;
        }
        return new String(EncodingConversions.iso8859ToUnicode(buff), 0, n1);
    }

    public String readWinCEString(final int size) throws IOException {
        byte[] buff = stringBytes;
        int n = size;
        if ( n > STRINGBYTES_SIZE ) {
            buff = new byte[n];
        }
        readFully(buff, 0, n);
        while ( n > 0 && buff[n-1] == 0 ) {
            n--;
        }
        return new String(EncodingConversions.iso8859ToUnicode(buff, 0, n));
    }

    public String readWinCEUnicodeString() throws IOException {
        // The length prefix is a 16-bit character count, whereas readWinCEString below takes a
        // 32-bit byte count.
        return readWinCEUnicodeString(readWinCEShort());
    }

    public String readWinCEString() throws IOException {
        return readWinCEString(readWinCEInt());
    }

    public String readZeroTerminatedString() throws IOException {
        int n = 0;
        int c;
        // Bytes collect in the shared buffer until a zero byte, end of stream or 256 bytes. The
        // byte that stopped the loop is already held in c.
        for ( c = read(); c > 0 && n < STRINGBYTES_SIZE; c = read(), n++ ) {
            stringBytes[n] = (byte) c;
        }
        String ret = null;
        // A positive c here means the buffer filled, so its 256 bytes are copied and reading
        // continues byte by byte up to the terminator.
        if ( c > 0 ) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(stringBytes);
            for ( ; c > 0; c = read()) {
                baos.write(c);
            }
            ret = new String(EncodingConversions.iso8859ToUnicode(baos.toByteArray(), 0, baos.size()));
        } else {
            ret = new String(EncodingConversions.iso8859ToUnicode(stringBytes, 0, n));
        }
        return ret;
    }

}
