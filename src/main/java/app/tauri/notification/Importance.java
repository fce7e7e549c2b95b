package app.tauri.notification;

/** A channel's importance; d is the NotificationManager level it names. */
public enum Importance {
    None(0), Min(1), Low(2), Default(3), High(4), Max(5);

    public final int d;

    Importance(int d) { this.d = d; }
}
