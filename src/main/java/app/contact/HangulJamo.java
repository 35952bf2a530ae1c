/*
 * Splits text into one group per character, breaking each precomposed Hangul syllable into its
 * leading consonant, its open syllable and, when it has a final consonant, the full syllable. It
 * also maps compatibility consonants to leading conjoining jamo through a single shared instance
 * with a private constructor.
 */
package app.contact;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class HangulJamo {

    public static final HangulJamo instance = new HangulJamo();
    private static final Integer[] compatConsonants =
            new Integer[]{12593, 12594, 12596, 12599, 12600, 12601, 12609, 12610, 12611, 12613,
                    12614, 12615, 12616, 12617, 12618, 12619, 12620, 12621, 12622};

    private HangulJamo() {
    }

    // Maps a compatibility consonant to the matching leading conjoining jamo.
    public final char toConjoiningJamo(char character) {
        // The table has 19 entries, so indexes 0 to 18 map to 4352 to 4370. A character not in the
        // table gives -1 and is returned unchanged.
        int i = ArraysKt.indexOf(compatConsonants, Integer.valueOf(character));
        if (i >= 0) {
            character = (char) (4352 + i);
        }
        return character;
    }

    public final List<List<Character>> decompose(String text) {
        Intrinsics.checkParameterIsNotNull(text, "text");
        List<List<Character>> letterGroups = new ArrayList<>();
        char[] chars = text.toCharArray();
        for (char c : chars) {
            if ((44032 <= c) && (55215 >= c)) {
                // Leading consonant, the syllable without final consonant, and the full syllable if it has one.
                List<Character> syllableParts = new ArrayList<>();
                // The offset equals (lead * 21 + vowel) * 28 + final. For offset 647, j = 23, lead
                // k = 1 and vowel m = 2, so the group is 4353, 44676 and the original 44679.
                int i = c - '\uac00';
                int j = i / 28;
                int k = j / 21;
                int m = j % 21;
                syllableParts.add(Character.valueOf((char) (4352 + k)));
                k = 44032 + k * 588 + m * 28;
                syllableParts.add(Character.valueOf((char) k));
                if (c != k) {
                    syllableParts.add(Character.valueOf(c));
                }
                letterGroups.add(syllableParts);
            } else {
                letterGroups.add(CollectionsKt.listOf(c));
            }
        }
        return letterGroups;
    }
}
