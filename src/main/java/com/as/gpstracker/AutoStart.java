package com.as.gpstracker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Opens a device maker's autostart manager. Only the known screens below are tried, in order, and
 * only one that resolves through PackageManager is used.
 */
final class AutoStart {
    /**
     * Entries are tried in this order and the first that resolves wins, so where two entries share
     * a package the earlier screen is preferred.
     */
    private static final ComponentName[] COMPONENTS = {
            // Xiaomi (MIUI)
            new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            // Huawei (EMUI)
            new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            // Honor and older Huawei
            new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            // Oppo (ColorOS)
            new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            // Oppo (older)
            new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
            // Vivo
            new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
            // Letv
            new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
            // Asus
            new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity")
    };

    /**
     * Says whether this device has one of the known autostart screens.
     */
    static boolean isAvailable(Context context) {
        return find(context) != null;
    }

    /**
     * Starts the first known autostart screen that resolves; false when none does. Errors from
     * startActivity are left to the caller.
     */
    static boolean open(Context context) {
        Intent intent = find(context);
        if (intent == null)
            return false;
        // Needed because the context may not be an activity, such as the application, and that can
        // only start an activity into a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    /**
     * Returns an intent for the first entry that resolves, or null when none does. Each call
     * builds new intents, so the flag that open adds never carries into a later lookup.
     */
    private static Intent find(Context context) {
        PackageManager packageManager = context.getPackageManager();
        for (ComponentName component : COMPONENTS) {
            Intent intent = new Intent().setComponent(component);
            // A null result means this screen is absent on the device, and the next entry is
            // tried.
            if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null)
                return intent;
        }
        return null;
    }
}
