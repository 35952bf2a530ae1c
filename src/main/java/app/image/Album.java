package app.image;

import d.j_2;
import d.r.x;
import d.w.d.g_2;
import d.w.d.i_2;

import java.util.Map;

/**
 * Album entity
 */
public final class Album {
    private String id;
    private String name;
    private int count;

    public Album(String id, String name, int count) {
        i_2.b(id, "id");
        i_2.b(name, "name");
        this.id = id;
        this.name = name;
        this.count = count;
    }


    public Album(String id, String name, int count, int mask, g_2 defaultConstructorMarker) {
        // When mask has bit 4 set, count is replaced by 0; other bits are ignored here.
        this(id, name, (mask & 4) != 0 ? 0 : count);

    }

    public final Map<String, Object> toMap() {
        return x.a(
                new j_2("id", (this.id)),
                new j_2("name", (this.name)),
                new j_2("count", (Integer.valueOf(this.count)))
        );
    }

    public String toString() {
        // Example: name "Camera" and count 12 give "Camera(12)".
        return "" + this.name + "(" + this.count + ')';
    }

    /**
     * Albums are equal when their ids match; name and count play no part.
     */
    public boolean equals(Object other) {
        Object candidate = other instanceof Album ? other : null;
        Album album = (Album) candidate;
        Object otherId;
        if (album != null) {
            otherId = (Object) album.id;
        } else {
            otherId = null;
        }
        return i_2.a(otherId, (Object) this.id);
    }

    public int hashCode() {
        return this.id.hashCode() * 31 + this.name.hashCode();
    }

    public final int getCount() {
        return count;
    }

    public final void setCount(int count) {
        this.count = count;
    }
}
