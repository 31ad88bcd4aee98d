/*
 * Plays one animation sequence: load reads frame ids with a duration, transform and offset for
 * each frame, and advance steps currentFrame by ticks. draw makes the FrameSet for frame id plus
 * frameBase current in the shared FrameCache and draws it relative to that set's origin.
 * isFinished compares against frameTicks, which only reset and frame changes set.
 */
package app.sprite.anim;

import app.render.ImageDrawer;

public final class SimpleSequence {
    private FrameCache pool;
    protected int index;
    private int frameBase;

    private int[] frames;
    private int[] offsetX, offsetY;
    private int[] transforms;
    private int[] durations;

    private int tick;
    private int frameTicks;
    public int currentFrame;
    private int width;

    public SimpleSequence(FrameCache pool, int index, int frameBase) {
        this.index = 0;
        this.frameBase = 0;
        this.tick = 0;
        this.frameTicks = 0;
        this.currentFrame = 0;
        if (this.pool == null) {
            this.pool = pool;
        }
        this.index = index;
        this.frameBase = frameBase;
    }

    // Load N frames: index, duration, transform, offsetX, offsetY.
    public final void load(byte[] data, int off) {
        try {
            int position = off;
            // The first eight bytes, four 2-byte fields, are skipped. width is taken from whatever
            // set is current in the pool at load time, or -1 if none is.
            position += 2;
            position += 2;
            this.width = this.pool.getWidth();
            position += 2;
            position += 2;
            int length = FrameSet.readShortAsInt(data, position);
            position += 2;

            this.frames = new int[length];
            this.durations = new int[length];
            this.offsetX = new int[length];
            this.offsetY = new int[length];
            this.transforms = new int[length];
            // Each entry is 7 bytes: frame id (2), unsigned duration (1), signed transform (1),
            // and x and y offsets (2 each).
            for (int i = 0; i < length; i++) {
                this.frames[i] = FrameSet.readShortAsInt(data, position);
                position += 2;
                this.durations[i] = data[position] & 255;
                position++;
                this.transforms[i] = data[position];
                position++;
                this.offsetX[i] = FrameSet.readShort(data, position);
                position += 2;
                this.offsetY[i] = FrameSet.readShort(data, position);
                position += 2;
            }
        } catch (Exception e) {
            System.out.println("load simpleSequence");
            e.printStackTrace();
        }
    }

    public final void reset() {
        this.currentFrame = 0;
        this.tick = 0;
        this.frameTicks = this.durations[this.currentFrame];
    }

    public final void advance() {
        if (this.frameTicks == -1)
            return;
        // A duration of 100 or more holds the frame, and advance changes nothing. Otherwise, with
        // durations {2,3}, two advances move to frame 1 and three more wrap back to frame 0.
        if (this.durations[this.currentFrame] < 100) {
            this.tick++;
            if (this.tick >= this.durations[this.currentFrame]) {
                this.tick = 0;
                this.currentFrame++;
                if (this.currentFrame >= this.durations.length)
                    this.currentFrame = 0;
                this.frameTicks = this.durations[this.currentFrame];
            }
        }
    }

    public final boolean isFinished() {
        // True on the last frame once tick reaches its duration minus one. With durations {2,3}
        // that is frame 1 at tick 2, one advance before the wrap to frame 0.
        if (this.tick >= this.frameTicks - 1 && this.currentFrame >= this.durations.length - 1)
            return true;
        return false;
    }

    public final int frameCount() {
        return this.durations.length;
    }

    // Direction 2 mirrors the X offset around the frame width; directions 1 and 3
    // negate the Y offset.
    public final void draw(int x, int y, int anchor, int direction, int palIndex) {
        // Selecting the frame makes it current in the pool, so the width and origin read next
        // belong to it. Anchor 20 makes FrameSet.draw apply no anchor shift.
        this.pool.getFrame(this.frames[this.currentFrame] + this.frameBase);
        this.width = this.pool.getWidth();
        if (direction == 2) {
            // Mirroring measures the origin from the right edge: at x 100 with width 32, originX
            // 10 and offsetX 4, the left edge is 100-22-4 = 74, against 94 for other directions.
            this.pool.draw(x - (this.width - this.pool.getOriginX()) - this.offsetX[this.currentFrame],
                    y - this.pool.getOriginY() + this.offsetY[this.currentFrame], 20,
                    ImageDrawer.combineTransforms(direction, this.transforms[this.currentFrame]), palIndex);
        } else if (direction == 3 || direction == 1) {
            this.pool.draw(x - this.pool.getOriginX() + this.offsetX[this.currentFrame],
                    y - this.pool.getOriginY() - this.offsetY[this.currentFrame], 20,
                    ImageDrawer.combineTransforms(direction, this.transforms[this.currentFrame]), palIndex);
        } else {
            this.pool.draw(x - this.pool.getOriginX() + this.offsetX[this.currentFrame],
                    y - this.pool.getOriginY() + this.offsetY[this.currentFrame], 20,
                    ImageDrawer.combineTransforms(direction, this.transforms[this.currentFrame]), palIndex);
        }
    }

    public final int getTick() {
        return this.tick;
    }

    public final void setTick(int tick) {
        this.tick = tick;
    }
}
