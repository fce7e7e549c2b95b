package unnamed;

import kotlin.text.StringsKt;

/** Kotlin text calls as the minified callers name them. */
public final class StringExtensions {
    public static boolean isBlank(CharSequence s) { return StringsKt.isBlank(s); }
    public static CharSequence trim(CharSequence s) { return StringsKt.trim(s); }
    public static String take(int n, String s) { return StringsKt.take(s, n); }
    public static boolean contains(CharSequence s, CharSequence other) { return StringsKt.contains(s, other, false); }
    /** Mask bit 2 leaves startIndex at its default (the last index), as in the minified call. */
    public static int lastIndexOf(CharSequence s, char c, int startIndex, int defaults) { return StringsKt.lastIndexOf(s, c, (defaults & 2) != 0 ? StringsKt.getLastIndex(s) : startIndex, false); }
    public static String trimEnd(String s, char... chars) { return StringsKt.trimEnd(s, chars); }
}
