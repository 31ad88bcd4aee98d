/*
 * Supplies the layer Resource that FrameSet.draw uses for each sub-frame's layer id.
 */
package app.sprite.source;

import app.resource.Resource;

public interface FrameSource {
    public Resource getData(int i);
}
