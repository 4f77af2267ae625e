/*
 * Holds a frame index and the start and end frames around it.
 */
package app.clip.model;

public class KeyFrame {

    public int startFrame, endFrame, frameIndex;

    /**
     * Arguments come in frameIndex, startFrame, endFrame order.
     */
    public KeyFrame(int frameIndex, int startFrame, int endFrame) {
        this.startFrame = startFrame;
        this.frameIndex = frameIndex;
        this.endFrame = endFrame;
    }
}
