/*
 * Converts bytes written through it into CP037 using a table built by encoding chars 0 to 255, and
 * rewrites line endings on the way. Carriage returns are dropped, and each newline becomes one
 * byte chosen by the PGPEncode.Type given at construction.
 */
package com.ralrizo.keymaker;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class EBCDICOutputStream extends FilterOutputStream {

    protected byte[] m_table;
    protected PGPEncode.Type m_encodeType;

    public EBCDICOutputStream(OutputStream out, PGPEncode.Type encodeType) throws IOException {
        super(out);
        m_encodeType = encodeType;

        m_table = new byte[256];
        Charset ebcdic = Charset.forName("CP037");
        if (ebcdic == null) {
            throw new IOException("CP037 not supported!");
        }

        // Build our internal conversion table
        char[] cc = new char[256];
        for (int i = 0; i < cc.length; i++) {
            cc[i] = (char)(i & 0xFF);
        }
        ByteBuffer bb = ebcdic.encode(CharBuffer.wrap(cc));
        for (int i = 0; i < m_table.length; i++) {
            // Entry i is the CP037 byte for char i.
            m_table[i] = bb.get(i);
        }
    }

    @Override
    public void write(int b) throws IOException {
        // Values of 256 and above are rejected before the table lookup.
        if (b >= m_table.length) {
            throw new IOException("Invalid EBCDIC conversion");
        }
        if (b != '\r') {
        	if (b == '\n') {
        		// An encode type not listed here writes nothing for the newline.
        		switch (m_encodeType) {
        			case EBCDIC_25:	out.write(0x25);	break;
        			case EBCDIC_15:	out.write(0x15);	break;
        			case EBCDIC_0A:	out.write(0x0A);	break;
        			case EBCDIC_0D:	out.write(0x0D);	break;
        		}
        	} else {
	            byte e = m_table[b & 0xFF];
            	out.write(e);
        	}
        }
    }

}
