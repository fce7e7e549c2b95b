package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/** Kotlin's file and stream text calls as the minified callers name them. */
public final class IoSupport {
    public static String readText(File file) { return FilesKt.readText(file, Charsets.UTF_8); }
    public static void writeText(OutputStream out, String text, Charset charset) throws IOException { out.write(text.getBytes(charset)); }
}
