package app.image;

import d.j_2;
import d.r.x;
import d.w.d.i_2;

import java.util.Map;

/**
 * Photo entity
 */

public final class Photo {
    private String id;
    private String uriString;
    private int width;
    private int height;

    public Photo(String id, String uriString, int width, int height) {
        i_2.b(id, "id");
        i_2.b(uriString, "uriString");
        this.id = id;
        this.uriString = uriString;
        this.width = width;
        this.height = height;
    }

    public final Map <String, Object> toMap() {
        return x.a(
                new j_2("id", this.id),
                new j_2("uriString", this.uriString),
                new j_2("width", Integer.valueOf(this.width)),
                new j_2("height", Integer.valueOf(this.height))
        );
    }

    public String toString() {
        return "Photo(id=" + this.id + ", uriString=" + this.uriString + ", width=" + this.width + ", height=" + this.height + ")";
    }

    /**
     * Equal only when id, uriString, width and height all match; hashCode combines the same four
     * fields.
     */
    public boolean equals(Object other) {
        if (this != other) {
            if ((other instanceof Photo)) {
                Photo photo = (Photo) other;
                if ((i_2.a((Object) this.id, (Object) photo.id)) && (i_2.a((Object) this.uriString, (Object) photo.uriString)) && (this.width == photo.width) && (this.height == photo.height)) {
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
        // Example: id hash 1, uriString hash 2, width 3 and height 4 give 31 * (31 * (2 + 31) + 3)
        // + 4 = 31810.
        return 31 * (31 * (j + i * 31) + k) + m;
    }
}
