package store.jedflix.pilot;

import android.content.Context;

/** Numeric version for the host's settings screen, whose version name is not a number. */
public final class SettingsCompat {
    public static long versionCode(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }
}
