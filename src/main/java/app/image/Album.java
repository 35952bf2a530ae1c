/*
 * Album record with an id, a name and a mutable item count, offering a map form, a "name(count)"
 * string and equality decided by id alone.
 */
package app.image;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

/**
 * Album entity
 */
public final class Album {
    private String id;
    private String name;
    private int count;

    public Album(String id, String name, int count) {
        Intrinsics.checkParameterIsNotNull(id, "id");
        Intrinsics.checkParameterIsNotNull(name, "name");
        this.id = id;
        this.name = name;
        this.count = count;
    }


    public Album(String id, String name) {
        // Passes mask 4 so that the defaulting constructor sets count to 0.
        this(id, name, 0, 4, null);
    }

    public Album(String id, String name, int count, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        // Bit 4 of mask selects the default: mask 4 with count 9 gives 0, and mask 0 with count 9
        // keeps 9.
        this(id, name, (mask & 4) != 0 ? 0 : count);

    }

    public final Map<String, Object> toMap() {
        return MapsKt.mapOf(
                new Pair("id", this.id),
                new Pair("name", this.name),
                new Pair("count", this.count)
        );
    }

    public String toString() {
        return "" + this.name + "(" + this.count + ')';
    }

    public boolean equals(Object other) {
        // Null or a non-Album leaves otherId null. Because id is checked as non-null at
        // construction, the result is then false.
        Object candidate = other instanceof Album ? other : null;
        Album album = (Album) candidate;
        Object otherId;
        if (album != null) {
            otherId = (Object) album.id;
        } else {
            otherId = null;
        }
        return Intrinsics.areEqual(otherId, this.id);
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
