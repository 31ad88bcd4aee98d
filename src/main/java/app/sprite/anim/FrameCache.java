/*
 * Keeps up to 50 parsed FrameSet objects keyed by sprite id, all parsed from one frame data
 * resource, and tracks one current set. getFrame must run before draw, getWidth or the origin
 * getters, because those read only the current set. Lookup tries the current set, then scans the
 * slots, then fills the first empty slot, and once all 50 are full it replaces slots round-robin.
 */
package app.sprite.anim;

import app.resource.Resource;
import app.sprite.source.FrameSource;

public final class FrameCache {
    private FrameSet[] slots;
    private FrameSet current;

    private int size;
    private int cursor;

    private Resource data;
    private FrameSource source;

    // Allocate a 50-slot cache for frame sets and load the frame data resource.
    public FrameCache(FrameSource src, String path, int flag) {
        this.size = 0;
        this.cursor = 0;

        try {
            this.source = src;
            this.data = Resource.loadResource(path, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.size = 50;
        this.slots = new FrameSet[this.size];
        this.current = null;
    }

    // Render the current frame set, if any.
    public final void draw(int x, int y, int anchor, int transform, int palIndex) {
        if (this.current == null)
            return;
        this.current.draw(x, y, anchor, transform, palIndex);
    }

    public final int getWidth() {
        if (this.current != null)
            return this.current.width;
        // -1 marks that no frame set is current; the origin getters return 0 in that case.
        return -1;
    }

    public final int getOriginX() {
        if (this.current != null)
            return this.current.originX;
        return 0;
    }

    public final int getOriginY() {
        if (this.current != null)
            return this.current.originY;
        return 0;
    }

    // Return FrameSet for spriteId – reuse in-slot if already loaded; otherwise
    // parse and store (evicting FIFO).
    public final FrameSet getFrame(int spriteId) {
        if (this.current != null && this.current.key == spriteId)
            return this.current;

        for (int i = 0; i < this.size; i++) {
            if (this.slots[i] != null && this.slots[i].key == spriteId) {
                this.current = this.slots[i];
                return this.current;
            }
        }

        for (int i = 0; i < this.size; i++) {
            if (this.slots[i] == null) {
                this.slots[i] = new FrameSet(this.source, spriteId);
                this.slots[i].load(this.data.getRawData(), this.data.getFrameOffset(spriteId));
                this.current = this.slots[i];
                return this.current;
            }
        }

        // All slots are full: the new set replaces the one at cursor. Cursor starts at 0 and
        // advances only here, so slots are replaced in the order they were filled, wrapping from
        // slot 49 back to 0.
        this.current = null;
        this.current = new FrameSet(this.source, spriteId);
        this.current.load(this.data.getRawData(), this.data.getFrameOffset(spriteId));
        // The evicted set's parsed arrays are released before the slot is overwritten.
        this.slots[this.cursor].reset();
        this.slots[this.cursor] = null;
        this.slots[this.cursor] = this.current;
        this.cursor++;
        this.cursor %= this.size;
        return this.current;
    }
}
