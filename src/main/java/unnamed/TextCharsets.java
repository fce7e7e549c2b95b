package unnamed;

import java.nio.charset.Charset;
import kotlin.text.Charsets;

/** Kotlin's charsets as the minified callers name them. */
public final class TextCharsets {
    public static final Charset UTF_8 = Charsets.UTF_8;
}
