package unnamed;

import java.util.List;
import kotlin.collections.ArraysKt;

/** Kotlin's array-to-list view as the minified callers name it. */
public final class he {
    public static <T> List<T> B(T[] array) { return ArraysKt.asList(array); }
}
