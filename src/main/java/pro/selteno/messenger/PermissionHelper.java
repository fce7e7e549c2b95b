/*
 * Answers two permission questions. hasPermission checks whether a permission name is listed among
 * the permissions the app requests in its own package info; it does not check whether that
 * permission is granted. hasAllPermissions checks the runtime grant for every name in an array.
 */
package pro.selteno.messenger;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.core.content.ContextCompat;

public final class PermissionHelper {
    /** Объявлено ли разрешение в манифесте приложения. */
    public static boolean hasPermission(Context context, String permission) {
        String[] permissions;
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo packageInfo;
            // From Android 13 the lookup takes its flags wrapped in PackageInfoFlags; earlier
            // versions use the int overload.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                packageInfo = pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS));
            } else {
                packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            }
            // requestedPermissions is null when the app declares no permissions.
            permissions = packageInfo != null ? packageInfo.requestedPermissions : null;
        } catch (Exception e) {
            // Any lookup failure is treated the same as an empty list.
            permissions = null;
        }
        // A missing or empty list answers false for every name.
        if (permissions == null || permissions.length == 0) return false;
        List list = Arrays.asList(Arrays.copyOf(permissions, permissions.length));
        return new ArrayList<>(list).contains(permission);
    }

    /** Все перечисленные разрешения предоставлены (grant == PackageManager.PERMISSION_GRANTED). */
    public static boolean hasAllPermissions(Context context, String[] permissions) {
        // An empty array returns true, since no name fails the check.
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }
}
