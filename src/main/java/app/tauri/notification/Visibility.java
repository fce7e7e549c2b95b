package app.tauri.notification;

/** A channel's lockscreen visibility; d is the Notification visibility it names. */
public enum Visibility {
    Secret(-1), Private(0), Public(1);

    public final int d;

    Visibility(int d) { this.d = d; }
}
