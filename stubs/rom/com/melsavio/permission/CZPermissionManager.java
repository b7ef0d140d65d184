/*
 * Stand-in for the ROM's auto-start permission service, the system service "czpermission" that
 * the phone's framework provides. It keeps, in memory, the set of packages allowed to start by
 * themselves. The host registers one instance per device.
 */
package com.melsavio.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CZPermissionManager {
    private final PackageManager mPm;
    private final Set<String> mAllowed = new LinkedHashSet<>();

    public CZPermissionManager(Context context) {
        mPm = context.getPackageManager();
    }

    public synchronized List<String> getAutoStartEnabledPackages() {
        return new ArrayList<>(mAllowed);
    }

    /**
     * Refuses (false) a package that is not installed.
     */
    public synchronized boolean setAutoStartEnabled(String packageName, boolean enabled) {
        try {
            mPm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if (enabled) {
            mAllowed.add(packageName);
        } else {
            mAllowed.remove(packageName);
        }
        return true;
    }
}
