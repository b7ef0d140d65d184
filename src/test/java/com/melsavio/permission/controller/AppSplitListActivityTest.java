/*
 * Robolectric tests of the split-app list: each boots a fake device with apps whose flags mark
 * them as system, split or whitelisted, opens the list activity and taps controls through Device.
 * They then check the grouped entries, the ghost profile manager's split apps, toasts and dialogs.
 * The entries helper reads the adapter, so it sees every entry; the buttons helper sees only rows
 * that are laid out.
 */
package com.melsavio.permission.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melsavio.system.CZGhostProfileManager;

import device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.UserInstrumentation.class)
public class AppSplitListActivityTest {

    /**
     * Lines are package;label;lastUpdateTime;flags. Phone is a system app and Bravo Camera lacks
     * w, so with this whitelist only Alpha Chat (split), Charlie Music and Delta Maps qualify;
     * Feedback carries w but is still left out.
     */
    private static final List<String> APPS = Arrays.asList(
            "com.android.phone;Phone;1000;sw",
            "com.melsavio.feedback;Feedback;1500;w",
            "com.alpha.chat;Alpha Chat;3000;gw",
            "com.delta.maps;Delta Maps;5000;w",
            "com.charlie.music;Charlie Music;2000;w",
            "com.bravo.camera;Bravo Camera;4000;");

    private AppSplitListActivity mActivity;

    private AppSplitListActivity open(List<String> apps, Intent intent) {
        Device.boot(apps);
        // setup() runs the activity through create, start and resume, so the list is built before
        // open returns; a null intent means a plain launch.
        mActivity = Robolectric.buildActivity(AppSplitListActivity.class, intent).setup().get();
        return mActivity;
    }

    /** The list's entries: headers as "[name]", apps as their label. */
    private List<String> entries() {
        ListView list = mActivity.findViewById(android.R.id.list);
        List<String> entries = new ArrayList<>();
        // Walks adapter positions after the header views, so entries scrolled off screen are
        // included.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            AppSplitListActivity.Entry entry = (AppSplitListActivity.Entry) list.getItemAtPosition(i);
            entries.add(entry.type == 0 ? "[" + entry.name + "]" : entry.name);
        }
        return entries;
    }

    /** The texts of the visible buttons in the row labelled name. */
    private List<String> buttons(String name) {
        ListView list = mActivity.findViewById(android.R.id.list);
        List<String> buttons = new ArrayList<>();
        // Only rows currently laid out as children are searched, so a row scrolled out of view
        // yields an empty list.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView label = row.findViewById(R.id.name);
            if (label != null && name.contentEquals(label.getText())) {
                for (int id : new int[] {R.id.btn_open, R.id.btn_switch}) {
                    if (row.findViewById(id).isShown()) {
                        buttons.add(((TextView) row.findViewById(id)).getText().toString());
                    }
                }
            }
        }
        return buttons;
    }

    private List<String> ghostApps() {
        return ((CZGhostProfileManager) mActivity.getSystemService("czghostprofilemanager"))
                .getGhostApps();
    }

    @Test
    public void listsWhitelistedAppsSplitFirstUnderGroupHeaders() {
        open(APPS, null);
        // Split comes before Not split, and each group is sorted by label.
        assertEquals(Arrays.asList("[Split]", "Alpha Chat", "[Not split]", "Charlie Music",
                "Delta Maps"), entries());
    }

    @Test
    public void withoutWhitelistListsEveryThirdPartyAppButFeedback() {
        List<String> apps = new ArrayList<>();
        for (String app : APPS) {
            // Dropping every w empties the whitelist, and Device.boot passes an empty whitelist as
            // null; this touches only the flags because no package or label here contains a w.
            apps.add(app.replace("w", ""));
        }
        open(apps, null);
        assertEquals(Arrays.asList("[Split]", "Alpha Chat", "[Not split]", "Bravo Camera",
                "Charlie Music", "Delta Maps"), entries());
    }

    @Test
    public void createSplitMovesTheAppToTheSplitGroup() {
        open(APPS, null);
        // "row/text" taps the control showing Create inside the row labelled Delta Maps.
        Device.tap(mActivity, "Delta Maps/Create");

        assertEquals(Arrays.asList("[Split]", "Alpha Chat", "Delta Maps", "[Not split]",
                "Charlie Music"), entries());
        // The split apps come back in the order they were added.
        assertEquals(Arrays.asList("com.alpha.chat", "com.delta.maps"), ghostApps());
        assertEquals("Split created", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Open", "Close"), buttons("Delta Maps"));
    }

    @Test
    public void refusedCreateShowsChangeFailed() {
        open(APPS, null);
        // The package manager no longer knows the app while its row is still shown, so the create
        // call is refused.
        shadowOf(mActivity.getPackageManager()).removePackage("com.delta.maps");
        Device.tap(mActivity, "Delta Maps/Create");

        assertEquals("Change failed", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("com.alpha.chat"), ghostApps());
    }

    @Test
    public void closeSplitAsksFirstAndOnlyOkRemovesIt() {
        open(APPS, null);
        Device.tap(mActivity, "Alpha Chat/Close");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Close split", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The buttons of a showing alert dialog are matched before anything on the screen, so this
        // taps the dialog's Cancel.
        Device.tap(mActivity, "Cancel");
        assertEquals(Arrays.asList("com.alpha.chat"), ghostApps());

        Device.tap(mActivity, "Alpha Chat/Close");
        Device.tap(mActivity, "OK");
        // The empty Split group loses its header, and Alpha Chat lands after Delta Maps at the end
        // of Not split, not at its label's sorted place.
        assertEquals(Arrays.asList("[Not split]", "Charlie Music", "Delta Maps", "Alpha Chat"),
                entries());
        assertEquals(Arrays.asList(), ghostApps());
    }

    @Test
    public void groupHeadersComeAndGoWithTheirGroups() {
        // No app carries w, so there is no whitelist and both apps are listed; each header must
        // appear only while its group has entries.
        open(Arrays.asList("com.alpha.chat;Alpha Chat;1;g", "com.bravo.camera;Bravo Camera;1;"),
                null);
        Device.tap(mActivity, "Bravo Camera/Create");
        assertEquals(Arrays.asList("[Split]", "Alpha Chat", "Bravo Camera"), entries());
        Device.tap(mActivity, "Alpha Chat/Close");
        Device.tap(mActivity, "OK");
        assertEquals(Arrays.asList("[Split]", "Bravo Camera", "[Not split]", "Alpha Chat"),
                entries());
        Device.tap(mActivity, "Bravo Camera/Close");
        Device.tap(mActivity, "OK");
        assertEquals(Arrays.asList("[Not split]", "Alpha Chat", "Bravo Camera"), entries());
        Device.tap(mActivity, "Alpha Chat/Create");
        assertEquals(Arrays.asList("[Split]", "Alpha Chat", "[Not split]", "Bravo Camera"),
                entries());
    }

    @Test
    public void openStartsTheLauncherActivityAsUser999() {
        open(APPS, null);
        Device.tap(mActivity, "Alpha Chat/Open");

        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("com.alpha.chat.MainActivity", started.getComponent().getClassName());
        // The user handle is recorded by UserInstrumentation, which this class installs through
        // @Config.
        assertEquals(999, Device.UserInstrumentation.USERS.get(started).getIdentifier());
    }

    @Test
    public void createSplitIntentScrollsToTheApp() {
        List<String> apps = new ArrayList<>();
        for (int i = 10; i < 40; i++) {
            apps.add("com.app" + i + ";App " + i + ";1;");
        }
        open(apps, new Intent().putExtra(Intent.EXTRA_PACKAGE_NAME, "com.app25")
                .putExtra("action_create_split", true));
        // Runs the main-looper tasks due within the next 2 seconds before the scroll position is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        ListView list = mActivity.findViewById(android.R.id.list);
        // header view, group header, then App 10..: App 25 is at position 17
        assertEquals(17, list.getFirstVisiblePosition());
    }

    @Test
    public void packageChangesRebuildTheList() {
        open(APPS, null);
        // Removes the package and broadcasts PACKAGE_REMOVED, which the activity must answer by
        // rebuilding the list.
        Device.tap(mActivity, "uninstall com.charlie.music");

        assertEquals(Arrays.asList("[Split]", "Alpha Chat", "[Not split]", "Delta Maps"),
                entries());
    }

    @Test
    public void uninstallingTheLastAppEmptiesTheList() {
        open(Arrays.asList("com.alpha.chat;Alpha Chat;1;g"), null);
        Device.tap(mActivity, "uninstall com.alpha.chat");
        // With no apps left, neither group header remains.
        assertEquals(Arrays.asList(), entries());
    }
}
