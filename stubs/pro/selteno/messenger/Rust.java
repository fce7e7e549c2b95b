/*
 * Stand-in for the app's native Rust core, which is not built here. It keeps every IPC message
 * that it is handed, so a caller can see what reached the Rust side.
 */
package pro.selteno.messenger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Rust {
    /** Each entry is {webViewId, url, message}, in the order received. */
    public static final List<String[]> received = new CopyOnWriteArrayList<>();

    public static void ipc(String webViewId, String url, String message) {
        received.add(new String[]{webViewId, url, message});
    }
}
