package unnamed;

import android.content.pm.PackageManager;

/** The package-info flags asking for permissions (API 33+), as the minified callers name them. */
public final class f0 {
    public static PackageManager.PackageInfoFlags b() { return PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS); }
}
