package unnamed;

import java.util.Set;
import kotlin.collections.SetsKt;

/** Kotlin's empty set as the minified callers name it. */
public final class EmptyElementSet {
    public static final Set INSTANCE = SetsKt.emptySet();
}
