package unnamed;

import kotlin.text.StringsKt;

/** Kotlin text calls as the minified callers name them (trim, isBlank, contains, trimEnd). */
public final class jl0 {
    public static CharSequence V(CharSequence s) { return StringsKt.trim(s); }
    public static boolean L(CharSequence s) { return StringsKt.isBlank(s); }
    public static boolean G(CharSequence s, CharSequence other) { return StringsKt.contains(s, other, false); }
    public static String W(String s, char... chars) { return StringsKt.trimEnd(s, chars); }
}
