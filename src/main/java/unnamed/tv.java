package unnamed;

import kotlin.jvm.internal.Intrinsics;

/** Kotlin's null-safe equality as the minified callers name it. */
public final class tv {
    public static boolean a(Object first, Object second) { return Intrinsics.areEqual(first, second); }
}
