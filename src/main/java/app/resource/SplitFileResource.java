package app.resource;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Resource splitted into multiple external files. Reads the entry count first and does not load the data itself.
 */
public final class SplitFileResource extends BinResource {

    public SplitFileResource() {
        this.hasData = false;
    }

    /**
     * Loads the entry count information from the given stream.
     * @param stream Input stream positioned at the start of the resource header.
     */
    public final void load(DataInputStream stream) throws IOException {
        // This format puts a file count before the usual header.
        int fileCount = stream.readUnsignedShort();
        super.load(stream);
        // Replaces the table count, so getFrameCount returns fileCount.
        this.entryCount = fileCount + 1;
    }

    /**
     * Opens a component file for a specific frame.
     * @param index Frame index whose file should be opened.
     * @return An open DataInputStream, or null if it cannot be opened.
     */
    public final DataInputStream openFrameStream(int index) {
        try {
            // The index is zero-padded to three digits: 7 opens name_007, 42 name_042, 123
            // name_123.
            return new DataInputStream(Resource.class.getResourceAsStream("/" + this.resourceName + "_"
                    + (index < 10 ? "00" + index : (index < 100 ? "0" + index : "" + index))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
