/*
 * Robolectric tests of the auto-start list. setUp boots a fake device where Alpha Chat and Delta
 * Maps may auto-start; the tests then tap switches and menu items and compare row texts, the
 * permission manager's allowed packages and the statistics batches that switching logs. The last
 * tests call the static comparators and the third-party filter directly on hand-built entries.
 */
package com.melsavio.permission.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.melsavio.permission.CZPermissionManager;

import device.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutoStartAppListActivityTest {

    private AutoStartAppListActivity mActivity;

    @Before
    public void setUp() {
        // Phone has flag s, so it is a system app and must not appear in the list.
        Device.boot(Arrays.asList(
                "com.android.phone;Phone;1000;s",
                "com.alpha.chat;Alpha Chat;3000;a",
                "com.delta.maps;Delta Maps;5000;a",
                "com.charlie.music;Charlie Music;2000;",
                "com.bravo.camera;Bravo Camera;4000;"));
        mActivity = Robolectric.buildActivity(AutoStartAppListActivity.class).setup().get();
    }

    /** Each row as "label state switch", or with labelsOnly just the label, in list order. */
    private List<String> rows(boolean labelsOnly) {
        ListView list = mActivity.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        // Reads laid-out children, so child index i matches adapter position only while the list
        // is not scrolled.
        for (int i = list.getHeaderViewsCount(); i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String label = ((TextView) row.findViewById(R.id.name)).getText().toString();
            rows.add(labelsOnly ? label : label + " "
                    + ((TextView) row.findViewById(R.id.state)).getText() + " "
                    + ((Switch) row.findViewById(R.id.switcher)).isChecked());
        }
        return rows;
    }

    @Test
    public void listsThirdPartyAppsAllowedFirstThenByLabel() {
        // Allowed apps come first, and each group is sorted by label.
        assertEquals(Arrays.asList(
                "Alpha Chat Allowed true",
                "Delta Maps Allowed true",
                "Bravo Camera Forbidden false",
                "Charlie Music Forbidden false"), rows(false));
    }

    @Test
    public void acceptedSwitchChangesTheStateAndLogsAClick() {
        // A label with no "/text" taps the row's first clickable text view, which here is its
        // switch.
        Device.tap(mActivity, "Bravo Camera");
        Device.tap(mActivity, "Alpha Chat");

        // Rows keep their places after switching: Alpha Chat stays first although it is now
        // forbidden.
        assertEquals(Arrays.asList(
                "Alpha Chat Forbidden false",
                "Delta Maps Allowed true",
                "Bravo Camera Allowed true",
                "Charlie Music Forbidden false"), rows(false));
        // Alpha Chat is removed, and Bravo Camera is appended after Delta Maps.
        assertEquals(Arrays.asList("com.delta.maps", "com.bravo.camera"),
                ((CZPermissionManager) mActivity.getSystemService("czpermission"))
                        .getAutoStartEnabledPackages());
        // Ten seconds lets the pending statistics batch be stored, as StatisticsTest shows.
        Device.passTime(Duration.ofSeconds(10));
        String batch = String.join("", Device.statisticsBatches());
        assertTrue(batch, batch.contains("\"e_c\":\"Click\",\"e_a\":\"autorun_allow\",\"e_l\":\"com.bravo.camera\""));
        assertTrue(batch, batch.contains("\"e_c\":\"Click\",\"e_a\":\"autorun_forbid\",\"e_l\":\"com.alpha.chat\""));
    }

    @Test
    public void refusedSwitchFlipsBackWithAToast() {
        // Uninstalling first makes the switch change fail while Bravo Camera's row is still at
        // index 2.
        Device.tap(mActivity, "uninstall com.bravo.camera");
        Device.tap(mActivity, "Bravo Camera");

        assertEquals("Bravo Camera Forbidden false", rows(false).get(2));
        assertEquals("Change failed", ShadowToast.getTextOfLatestToast());
        Device.passTime(Duration.ofSeconds(10));
        // A refused change logs no click event.
        assertEquals(Collections.emptyList(), Device.statisticsBatches());
    }

    @Test
    public void optionsMenuOrdersByStateNameAndUpdateTime() {
        Device.tap(mActivity, "Order by name");
        assertEquals(Arrays.asList("Alpha Chat", "Bravo Camera", "Charlie Music", "Delta Maps"),
                rows(true));
        Device.tap(mActivity, "Order by update time");
        // Update time descending: 5000, 4000, 3000, 2000.
        assertEquals(Arrays.asList("Delta Maps", "Bravo Camera", "Alpha Chat", "Charlie Music"),
                rows(true));
        Device.tap(mActivity, "Order by state");
        // Allowed first again, then by label.
        assertEquals(Arrays.asList("Alpha Chat", "Delta Maps", "Bravo Camera", "Charlie Music"),
                rows(true));
    }

    @Test
    public void upClosesEitherList() {
        for (Class<? extends Activity> list :
                Arrays.asList(AutoStartAppListActivity.class, AppSplitListActivity.class)) {
            Activity activity = Robolectric.buildActivity(list).setup().get();
            // Up clicks the android.R.id.home menu item, which must finish the activity.
            Device.tap(activity, "Up");
            assertTrue(activity.isFinishing());
        }
    }

    private static AutoStartAppListActivity.Entry entry(String name, boolean enabled, long time) {
        AutoStartAppListActivity.Entry entry = new AutoStartAppListActivity.Entry();
        entry.name = name;
        entry.autoStartEnabled = enabled;
        entry.updatedTime = time;
        return entry;
    }

    @Test
    public void comparatorsBreakTiesByNameAndKeepLongTimeGaps() {
        AutoStartAppListActivity.Entry a = entry("A", false, 5L);
        AutoStartAppListActivity.Entry b = entry("B", false, 5L);
        AutoStartAppListActivity.Entry old = entry("C", true, 0L);
        // 1L << 32 is 4294967296, whose low 32 bits are all zero, so its difference from 0 cast to
        // int would be 0, a tie.
        AutoStartAppListActivity.Entry newer = entry("D", false, 1L << 32);

        // Same state and time, so the name decides: A before B.
        assertTrue(AutoStartAppListActivity.STATE_COMPARATOR.compare(a, b) < 0);
        // The allowed entry comes first even though it is older.
        assertTrue(AutoStartAppListActivity.STATE_COMPARATOR.compare(newer, old) > 0);
        // Equal times fall back to names.
        assertTrue(AutoStartAppListActivity.UPDATED_TIME_COMPARATOR.compare(b, a) > 0);
        // a gap that an int cast of the difference would lose
        assertTrue(AutoStartAppListActivity.UPDATED_TIME_COMPARATOR.compare(newer, old) < 0);
        // Name order ignores state and time: C sorts after A.
        assertTrue(AutoStartAppListActivity.ALPHA_COMPARATOR.compare(old, a) > 0);

        AppSplitListActivity.Entry split = new AppSplitListActivity.Entry();
        split.name = "Z";
        split.appSplitEnabled = true;
        AppSplitListActivity.Entry normal = new AppSplitListActivity.Entry();
        normal.name = "A";
        // Split entries come before unsplit ones, whatever their names.
        assertTrue(AppSplitListActivity.STATE_COMPARATOR.compare(split, normal) < 0);
    }

    private static PackageInfo app(String name, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.flags = flags;
        return info;
    }

    @Test
    public void thirdPartyFilterDropsOwnPackageAndSystemApps() {
        Context context = RuntimeEnvironment.getApplication();
        // The own-package entry and the FLAG_SYSTEM entry must be dropped; only com.alpha.chat
        // stays.
        List<PackageInfo> apps = Arrays.asList(app(context.getPackageName(), 0),
                app("com.android.phone", ApplicationInfo.FLAG_SYSTEM), app("com.alpha.chat", 0));

        List<PackageInfo> kept = AppFilter.THIRD_PARTY_FILTER.filterAppList(context, apps);

        assertEquals(1, kept.size());
        assertEquals("com.alpha.chat", kept.get(0).packageName);
        List<PackageInfo> none = new ArrayList<>();
        // An empty list comes back as the same instance, while a list with removals comes back as
        // a new one, so == is the check.
        assertTrue(none == AppFilter.THIRD_PARTY_FILTER.filterAppList(context, none));
        assertFalse(kept == apps);
    }
}
