package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/** Starts a service in the foreground with its data-sync type (API 29+). */
public final class ForegroundServiceHelper {
    public static void startForegroundQ(Service service, Notification notification) {
        service.startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
