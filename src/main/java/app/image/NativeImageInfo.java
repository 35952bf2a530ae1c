package app.image;

import d.j_2;
import d.r.x;
import d.w.d.i_2;

import java.util.Arrays;
import java.util.Map;

public final class NativeImageInfo {

    private byte[] imageBytes;
    private int width;
    private int height;

    public NativeImageInfo(byte[] imageBytes, int width, int height) {
        i_2.b(imageBytes, "imageBytes");
        this.imageBytes = imageBytes;
        this.width = width;
        this.height = height;
    }

    /**
     * imageBytes goes into the map as the same array instance.
     */
    public final Map<String, Object> toMap() {
        return x.a(
                new j_2("imageBytes", this.imageBytes),
                new j_2("width", Integer.valueOf(this.width)),
                new j_2("height", Integer.valueOf(this.height))
        );
    }

    public String toString() {
        // Arrays.toString lists every byte, so this text grows with the image size.
        return "NativeImageInfo(imageBytes=" + Arrays.toString(this.imageBytes) + ", width=" + this.width + ", height=" + this.height + ")";
    }

    public boolean equals(Object other) {
        if (this != other) {
            if ((other instanceof NativeImageInfo)) {
                NativeImageInfo info = (NativeImageInfo) other;
                if ((i_2.a(this.imageBytes, info.imageBytes)) && (this.width == info.width) && (this.height == info.height)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Hashes array contents, not identity; example: bytes hash 1, width 2 and height 3 give 31 *
     * (2 + 31) + 3 = 1026.
     */
    public int hashCode() {
        byte[] bytes = this.imageBytes;
        int i;
        if (bytes != null) {
            i = Arrays.hashCode(bytes);
        } else {
            i = 0;
        }
        int j = this.width;
        int m = this.height;
        return 31 * (j + i * 31) + m;
    }
}
