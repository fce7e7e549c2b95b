package unnamed;

import kotlin.jvm.internal.Intrinsics;

/** Kotlin's null-safe equality as the minified callers name it. */
public final class EqualityCheck {
    public static boolean areEqual(Object first, Object second) { return Intrinsics.areEqual(first, second); }
}
