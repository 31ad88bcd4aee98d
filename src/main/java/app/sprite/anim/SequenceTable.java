/*
 * Lazily parses animation sequences from one resource, with one slot per sequence as counted by
 * the resource's getFrameCount. get hands out shared instances and create hands out unshared ones,
 * and all of them draw through the same FrameCache.
 */
package app.sprite.anim;

import app.resource.RawResource;
import app.resource.Resource;

public final class SequenceTable {
    private SimpleSequence[] sequences;
    private SimpleSequence last;
    private int count;
    private Resource data;
    private FrameCache pool;

    public SequenceTable(String path, FrameCache pool) {
        count = 0;

        try {
            data = Resource.loadResource(path, 0);
            this.pool = pool;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("error when new SimpleSequences's binData!")
                    .append(e.getMessage()).toString());
        }
        count = data.getFrameCount();
        sequences = new SimpleSequence[count];
        last = null;
    }

    public final SimpleSequence get(int index, int frameBase) {
        // A cached sequence is returned as is, so frameBase matters only on the first get for that
        // index.
        if (last != null && last.index == index)
            return last;
        if (sequences[index] != null) {
            last = sequences[index];
            return sequences[index];
        }
        sequences[index] = new SimpleSequence(pool, index, frameBase);
        sequences[index].load(((RawResource) data).getRawData(), ((RawResource) data).getFrameOffset(index));
        last = sequences[index];
        return last;
    }

    /**
     * The result is not stored in the table, so its tick and current frame are independent of the
     * shared instance.
     */
    public final SimpleSequence create(int index, int frameBase) {
        SimpleSequence sequence;
        sequence = new SimpleSequence(pool, index, frameBase);
        sequence.load(((RawResource) data).getRawData(), ((RawResource) data).getFrameOffset(index));
        return sequence;
    }
}
