package app.resource;

/**
 * Raw byte resource, stored with a header, exposes the raw data as byte[].
 */
public final class RawResource extends BinResource {

    public RawResource() {
        // Makes BinResource.load read the payload as well as the table.
        this.hasData = true;
    }

    /**
     * Retrieves the stream offset of a resource item.
     * @param index ID of the resource item.
     * @return The resource’s offset, or -1 if the index is out of range.
     */
    public final int getFrameOffset(int index) {
        return (index < 0 || index >= this.entryCount) ? -1 : this.offsets[index];
    }

    /**
     * Returns the full byte data of this resource.
     * @return Byte array containing the resource payload.
     */
    public final byte[] getRawData() {
        // Returns the internal array itself. Its bytes are as read, without the key shift
        // ImageBank applies.
        return this.data;
    }
}
