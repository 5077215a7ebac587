package LorreLor;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that writes multi-byte values least significant byte first, as the MFER
 * byte-order frame declares.
 */
public class LittleEndianOutputStream extends FilterOutputStream {

    public LittleEndianOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    public void writeByte(int value) throws IOException {
        out.write(value);
    }

    public void writeShort(int value) throws IOException {
        out.write(value);
        out.write(value >>> 8);
    }

    public void writeInt(int value) throws IOException {
        writeShort(value);
        writeShort(value >>> 16);
    }
}
