package app.font;

/**
 * Sequential big-endian reader over a byte array.
 */
public final class ByteReader {

    // source data
    byte[] data;

    // read position
    private int position;

    public ByteReader(byte[] sourceData) {

        this.data = sourceData;
        this.position = 0;
    }

    public final int readUnsignedByte() {

        // Masking yields 0..255. Reading past the end of data throws
        // ArrayIndexOutOfBoundsException.
        return this.data[this.position++] & 0xFF;
    }

    public final int readInt() {

        // big endian
        return (readUnsignedByte() << 24) | (readUnsignedByte() << 16) | (readUnsignedByte() << 8)
                | readUnsignedByte();
    }

    public final char readChar() {

        // This is an unsigned 16-bit big-endian value in the range 0..65535.
        return (char) ((readUnsignedByte() << 8) | readUnsignedByte());
    }
}
