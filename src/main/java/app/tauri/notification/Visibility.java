package app.tauri.notification;

/** A channel's lockscreen visibility; value is the Notification visibility it names. */
public enum Visibility {
    Secret(-1), Private(0), Public(1);

    public final int value;

    Visibility(int value) { this.value = value; }
}
