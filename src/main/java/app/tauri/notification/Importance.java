package app.tauri.notification;

/** A channel's importance; value is the NotificationManager level it names. */
public enum Importance {
    None(0), Min(1), Low(2), Default(3), High(4), Max(5);

    public final int value;

    Importance(int value) { this.value = value; }
}
