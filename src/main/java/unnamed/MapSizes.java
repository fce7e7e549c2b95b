package unnamed;

import kotlin.collections.MapsKt;

/** Kotlin's hash map capacity for an expected size, as the minified callers name it. */
public final class MapSizes {
    public static int capacity(int expectedSize) { return MapsKt.mapCapacity(expectedSize); }
}
