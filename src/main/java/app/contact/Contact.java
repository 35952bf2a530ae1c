/*
 * Value type for one contact: a non-null id, a name and a list of phone strings, with a key/value
 * map form, field-by-field equality, a matching hash and a readable string.
 */
package app.contact;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.Map;

/**
 * Contact entity.
 */
public final class Contact {
    private final String id;
    private final String name;
    private final List<String> phones;

    /**
     * Intrinsics throws when any argument is null. The phones list reference is kept as passed, so
     * later changes to the caller's list show through here.
     */
    public Contact(String id, String name, List<String> phones) {
        Intrinsics.checkParameterIsNotNull(id, "id");
        Intrinsics.checkParameterIsNotNull(name, "name");
        Intrinsics.checkParameterIsNotNull(phones, "phones");
        this.id = id;
        this.name = name;
        this.phones = phones;
    }

    /**
     * The keys are "id", "name" and "phones", and the phones value is the stored list itself.
     */
    public final Map<String, Object> toMap() {
        return MapsKt.mapOf(
                new Pair("id", this.id),
                new Pair("name", this.name),
                new Pair("phones", this.phones)

        );
    }

    public boolean equals(Object other) {
        if (this != other) {
            if ((other instanceof Contact)) {
                Contact contact = (Contact) other;
                if ((Intrinsics.areEqual(this.id, contact.id)) && (Intrinsics.areEqual(this.name, contact.name)) && (Intrinsics.areEqual(this.phones, contact.phones))) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        Object value = this.id;
        int i;
        if (value != null) {
            i = value.hashCode();
        } else {
            i = 0;
        }
        value = this.name;
        int j;
        if (value != null) {
            j = value.hashCode();
        } else {
            j = 0;
        }
        List<String> phones = this.phones;
        int i1 = phones != null ? phones.hashCode() : 0;
        // Combines as 31 * (31 * idHash + nameHash) + phonesHash, so hashes 1, 2 and 3 give 31 *
        // 33 + 3 = 1026.
        return (31 * (j + i * 31) + i1);
    }


    public String toString() {
        return "Contact(id=" + this.id + ", name=" + this.name + ", phones=" + this.phones + ")";
    }
}
