/*
 * Robolectric tests of the security center's grid: it must show five labelled cells with top icons
 * under a themed status bar, open the two in-app lists, and send the other three cells to
 * Settings' SubSettings with a fragment and a title.
 */
package com.melsavio.permission.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityCenterTest {

    /**
     * JUnit creates a new instance for each test method, so each test gets its own freshly set-up
     * activity and grid.
     */
    private final CZPermissionControllActivity mActivity =
            Robolectric.buildActivity(CZPermissionControllActivity.class).setup().get();
    private final GridView mGrid = mActivity.findViewById(R.id.grid);

    private Intent tapCell(int position) {
        // The id passed is just the position; the returned intent is the next one the activity
        // started, or null if none.
        mGrid.performItemClick(mGrid.getChildAt(position), position, position);
        return shadowOf(mActivity).getNextStartedActivity();
    }

    @Test
    public void showsFiveCellsWithIconOnTopAndTheStatusBarColour() {
        String[] names = {"Auto-start", "Battery usage", "Location", "Apps", "App split"};
        assertEquals(names.length, mGrid.getChildCount());
        for (int i = 0; i < names.length; i++) {
            TextView cell = (TextView) mGrid.getChildAt(i);
            assertEquals(names[i], cell.getText().toString());
            // Index 1 of the relative compound drawables is the top drawable.
            assertNotNull(cell.getCompoundDrawablesRelative()[1]);
        }
        assertEquals(mActivity.getColor(R.color.cz_status_bar),
                mActivity.getWindow().getStatusBarColor());
    }

    @Test
    public void autoStartAndAppSplitCellsOpenTheirLists() {
        assertEquals(AutoStartAppListActivity.class.getName(),
                tapCell(0).getComponent().getClassName());
        assertEquals(AppSplitListActivity.class.getName(),
                tapCell(4).getComponent().getClassName());
    }

    @Test
    public void settingsCellsStartSubSettingsWithFragmentAndTitle() {
        String[][] pages = {
                {"com.android.settings.fuelgauge.PowerUsageSummary", "Battery usage"},
                {"com.android.settings.location.LocationSettings", "Location"},
                {"com.android.settings.applications.ManageApplications", "Apps"}};
        for (int i = 0; i < pages.length; i++) {
            // Cells 1 to 3 are the settings pages, in the order of pages.
            Intent intent = tapCell(i + 1);
            assertEquals("com.android.settings.SubSettings", intent.getComponent().getClassName());
            assertEquals(pages[i][0], intent.getStringExtra(":settings:show_fragment"));
            assertEquals(pages[i][1], intent.getStringExtra(":settings:show_fragment_title"));
        }
    }
}
