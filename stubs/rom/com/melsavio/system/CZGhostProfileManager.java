/*
 * Stand-in for the ROM's app split service, the system service "czghostprofilemanager" that the
 * phone's framework provides. It keeps, in memory, the apps that have a second copy (run as
 * user 999) and the optional whitelist of apps that may be split.
 */
package com.melsavio.system;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class CZGhostProfileManager {
    /** Intent extra that tells the framework not to redirect the start into the split profile. */
    private static final String EXTRA_SKIP_GHOST_PROFILE = "skip_ghost_profile";

    private final PackageManager mPm;
    private final List<String> mSupportApps;
    private final List<String> mGhostApps = new ArrayList<>();

    /**
     * @param supportApps the whitelist, or null for none: then every app may be split
     */
    public CZGhostProfileManager(Context context, List<String> supportApps) {
        mPm = context.getPackageManager();
        mSupportApps = supportApps;
    }

    public static void setSkipGhostProfileFlagToIntent(Intent intent, boolean skip) {
        intent.putExtra(EXTRA_SKIP_GHOST_PROFILE, skip);
    }

    /**
     * The whitelist, or null when none is set.
     */
    public synchronized List<String> getSupportApps() {
        return mSupportApps == null ? null : new ArrayList<>(mSupportApps);
    }

    public synchronized List<String> getGhostApps() {
        return new ArrayList<>(mGhostApps);
    }

    /**
     * Refuses (false) a package that is not installed, not on a set whitelist, or already split.
     */
    public synchronized boolean addGhostApp(String packageName) {
        try {
            mPm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if (mSupportApps != null && !mSupportApps.contains(packageName)
                || mGhostApps.contains(packageName)) {
            return false;
        }
        return mGhostApps.add(packageName);
    }

    /**
     * Refuses (false) a package that is not split.
     */
    public synchronized boolean removeGhostApp(String packageName) {
        return mGhostApps.remove(packageName);
    }
}
