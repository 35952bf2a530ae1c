/*
 * Photo record with an id, a URI string, a width and a height, offering a map form, a readable
 * string, equality on all four fields and a matching hash.
 */
package app.image;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

/**
 * Photo entity
 */

public final class Photo {
    private String id;
    private String uriString;
    private int width;
    private int height;

    /**
     * Throws through Intrinsics when id or uriString is null. Width and height are taken without
     * range checks.
     */
    public Photo(String id, String uriString, int width, int height) {
        Intrinsics.checkParameterIsNotNull(id, "id");
        Intrinsics.checkParameterIsNotNull(uriString, "uriString");
        this.id = id;
        this.uriString = uriString;
        this.width = width;
        this.height = height;
    }

    /**
     * The keys are "id", "uriString", "width" and "height", with the ints boxed as Integer values.
     */
    public final Map <String, Object> toMap() {
        return MapsKt.mapOf(
                new Pair("id", this.id),
                new Pair("uriString", this.uriString),
                new Pair("width", this.width),
                new Pair("height", this.height)
        );
    }

    public String toString() {
        return "Photo(id=" + this.id + ", uriString=" + this.uriString + ", width=" + this.width + ", height=" + this.height + ")";
    }

    public boolean equals(Object other) {
        if (this != other) {
            if ((other instanceof Photo)) {
                Photo photo = (Photo) other;
                if ((Intrinsics.areEqual(this.id, photo.id)) && (Intrinsics.areEqual(this.uriString, photo.uriString)) && (this.width == photo.width) && (this.height == photo.height)) {
                    return true;
                }
            }
            return false;
        }
        return true;

    }

    public int hashCode() {
        String id = this.id;

        int i;
        if (id != null) {
            i = id.hashCode();
        } else {
            i = 0;
        }

        String uriString = this.uriString;

        int j;
        if (uriString != null) {
            j = uriString.hashCode();
        } else {
            j = 0;
        }

        int k = this.width;
        int m = this.height;
        // Equals 31 * (31 * (31 * idHash + uriHash) + width) + height. Hashes 1 and 2 with width 3
        // and height 4 give 31 * 1026 + 4 = 31810.
        return 31 * (31 * (j + i * 31) + k) + m;
    }
}
