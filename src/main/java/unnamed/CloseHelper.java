package unnamed;

import java.io.Closeable;
import kotlin.io.CloseableKt;

/** Kotlin's close-after-failure call as the minified callers name it. */
public final class CloseHelper {
    public static void closeFinally(Closeable closeable, Throwable cause) { CloseableKt.closeFinally(closeable, cause); }
}
