/*
 * Holds one replaceable ByteBuffer reference, written by the gallery plugin's thumbnail task.
 */
package image.gallery;

import java.nio.ByteBuffer;

class BufferHolder {

    ByteBuffer buffer;
    public ByteBuffer getBuffer() {
        return buffer;
    }
    public void setBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }
}
