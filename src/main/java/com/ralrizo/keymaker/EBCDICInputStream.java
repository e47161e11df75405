/*
 * Translates each byte read from the wrapped stream through a 256-entry table built once in the
 * constructor. Every byte value is decoded with the CP037 charset, and the low 8 bits of the
 * resulting char become that value's entry. Both read methods share the table and throw an
 * IOException for bytes whose entry is 0.
 */
package com.ralrizo.keymaker;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class EBCDICInputStream extends FilterInputStream {

    /**
     * Indexed by input byte; a 0 entry marks a byte that cannot be translated.
     */
    protected byte[] m_table;

    public EBCDICInputStream(InputStream in) throws IOException {
        super(in);
        m_table = new byte[256];

        Charset ebcdic = Charset.forName("CP037");
        if (ebcdic == null) {
            throw new IOException("CP037 not supported!");
        }

        // Build our internal conversion table
        for (int i = 0; i < m_table.length; i++) {
            m_table[i] = (byte)(i & 0xFF);
        }
        CharBuffer cb = ebcdic.decode(ByteBuffer.wrap(m_table));
        for (int i = 0; i < m_table.length; i++) {
            m_table[i] = (byte)(cb.charAt(i) & 0xFF);
        }
        // Overrides the decoded entry so input byte 10 always yields 13.
        m_table[10] = 13;
    }

    @Override
    public int read() throws IOException {
        int c;
        // Values outside 0..255, that is -1 at end of stream, skip the table and are returned as
        // read.
        c = in.read();
        // End of stream (-1) is passed through unchanged
        if (c >= 0 && c < m_table.length) {
            byte b = m_table[c & 0xFF];
            if (b != 0) {
                c = b & 0xFF;
            } else {
                throw new IOException("Conversion not supported: "+c);
            }
        }
        return c;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int result = in.read(b, off, len);
        // Only the bytes actually read are translated in place; a -1 result skips the loop.
        for (int i = 0; i < result; i++) {
            byte c = b[off+i];
            byte cnv = m_table[c & 0xFF];
            if (cnv != 0) {
                b[off+i] = cnv;
            } else {
                throw new IOException("Conversion not supported: " + c);
            }
        }
        return result;
    }
}
