/*
 * Filters a list of installed packages, always dropping the calling app's own package and keeping
 * the rest only when the subclass's accept predicate returns true. THIRD_PARTY_FILTER keeps
 * packages whose flags lack FLAG_SYSTEM. NON_SYSTEM_APP_FILTER also keeps system-flagged packages
 * whose signatures do not cover every signature of the calling package. It loads the caller's
 * signatures into fields before running the shared loop and clears them afterwards, so its accept
 * only works inside filterAppList.
 */
package com.melsavio.permission.controller;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

abstract class AppFilter {

    static AppFilter THIRD_PARTY_FILTER = new AppFilter() {

        @Override
        protected boolean accept(Context context, PackageInfo packageInfo) {
            // Masks FLAG_SYSTEM out of the application flags; a zero result means the package is
            // not a system app.
            return (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
        }
    };

    static AppFilter NON_SYSTEM_APP_FILTER = new AppFilter() {
        private PackageManager mPm;
        private HashSet<Signature> mSystemSigns;

        @Override
        public List<PackageInfo> filterAppList(Context context,
                List<PackageInfo> appList) {
            // The package manager and the caller's signatures are stored in fields for the length
            // of this call, because accept reads them once per package.
            mPm = context.getPackageManager();
            try {
                mSystemSigns = newHashSet(mPm.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNATURES).signatures);
            } catch (Exception e) {
                Log.e("NON_SYSTEM_SIGNATURE_FILTER", "Error getting system signature:", e);
            }
            List<PackageInfo> ret = super.filterAppList(context, appList);
            // Clearing both fields afterwards means this accept must not be called outside
            // filterAppList.
            mPm = null;
            mSystemSigns = null;
            return ret;
        }

        @Override
        protected boolean accept(Context context, PackageInfo packageInfo) {
            // Packages without FLAG_SYSTEM are accepted with no signature lookup.
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                return true;
            }
            try {
                // A system-flagged app is kept only if its signatures lack at least one of the
                // caller's; for example, caller {A} and app {A, B} make containsAll true, so the
                // app is rejected.
                HashSet<Signature> appSigns = newHashSet(mPm.getPackageInfo(
                        packageInfo.packageName, PackageManager.GET_SIGNATURES).signatures);
                //must not contain all system signatures
                return !appSigns.containsAll(mSystemSigns);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("NON_SYSTEM_SIGNATURE_FILTER", "Error getting app signature:", e);
            }
            // Reached only when the package can't be found, so such packages are dropped.
            return false;
        }

        private <E> HashSet<E> newHashSet(E... items) {
            // Start with a capacity that guarantees adding all the elements
            // without resizing
            int capacity = items.length * 4 / 3 + 1;
            // For 3 signatures the capacity is 3 * 4 / 3 + 1 = 5, and 5 * 0.75 = 3.75 still covers
            // all 3 elements.
            HashSet<E> set = new HashSet<E>(capacity);
            Collections.addAll(set, items);
            return set;
        }
    };

    public List<PackageInfo> filterAppList(Context context,
            List<PackageInfo> appList) {
        // A null or empty input comes back as the same reference, not as a new list.
        if (appList == null || appList.size() == 0) {
            return appList;
        }
        final String myPkgName = context.getPackageName();
        ArrayList<PackageInfo> ret = new ArrayList<PackageInfo>();

        for (PackageInfo pi : appList) {
            // The calling app's own package is skipped before accept is consulted.
            if (!myPkgName.equals(pi.packageName)) {
                if (accept(context, pi)) {
                    ret.add(pi);
                }
            }
        }
        return ret;
    }

    protected abstract boolean accept(Context context, PackageInfo packageInfo);
}
