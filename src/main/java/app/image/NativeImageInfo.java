/*
 * Holds an encoded image's bytes with its width and height, offering a map form, a full-byte
 * string, equality and a hash.
 */
package app.image;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.Map;

public final class NativeImageInfo {

    private byte[] imageBytes;
    private int width;
    private int height;

    public NativeImageInfo(byte[] imageBytes, int width, int height) {
        Intrinsics.checkParameterIsNotNull(imageBytes, "imageBytes");
        this.imageBytes = imageBytes;
        this.width = width;
        this.height = height;
    }

    /**
     * The imageBytes entry holds the stored array itself, not a copy.
     */
    public final Map<String, Object> toMap() {
        return MapsKt.mapOf(
                new Pair("imageBytes", this.imageBytes),
                new Pair("width", this.width),
                new Pair("height", this.height)
        );
    }

    public String toString() {
        return "NativeImageInfo(imageBytes=" + Arrays.toString(this.imageBytes) + ", width=" + this.width + ", height=" + this.height + ")";
    }

    public boolean equals(Object other) {
        if (this != other) {
            if ((other instanceof NativeImageInfo)) {
                NativeImageInfo info = (NativeImageInfo) other;
                // areEqual on arrays falls back to Object.equals, so two instances are equal only
                // when they share the same array. The hash below uses the array's content.
                if ((Intrinsics.areEqual(this.imageBytes, info.imageBytes)) && (this.width == info.width) && (this.height == info.height)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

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
        // Width 10, height 20 and a content hash of 1 give 31 * (10 + 31) + 20 = 1291.
        return 31 * (j + i * 31) + m;
    }
}
