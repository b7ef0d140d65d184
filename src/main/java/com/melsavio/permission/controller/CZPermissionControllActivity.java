/*
 * Shows a grid of five tools whose icons and labels come from two parallel arrays indexed by grid
 * position. onItemClick maps the same position to a destination: 0 opens AutoStartAppListActivity,
 * 4 opens AppSplitListActivity, and 1 to 3 go through startSystemSettingsPage, which opens a
 * system Settings fragment. The order of the arrays and of the switch cases must stay in
 * agreement.
 */
package com.melsavio.permission.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

public class CZPermissionControllActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * getCount uses this array's length and indexes ITEM_NAME_RES with the same position, so both
     * arrays need the same length and order.
     */
    private static int[] ITEM_ICON_RES = new int[] {
        R.drawable.icon_auto_start,
        R.drawable.icon_battery_usage,
        R.drawable.icon_location_settings,
        R.drawable.icon_app_management,
        R.drawable.icon_app_split,
    };

    private static int[] ITEM_NAME_RES = new int[] {
            R.string.item_name_auto_start,
            R.string.item_name_battery_usage,
            R.string.item_name_location_setting,
            R.string.item_name_app_management,
            R.string.item_name_app_split,
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStatusBarColor exists from Lollipop on; any exception is swallowed, so a colour
        // failure does not stop the screen from loading.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            try {
                getWindow().setStatusBarColor(getResources().getColor(R.color.cz_status_bar));
            } catch(Exception e) {
                // Do NOTHING
            }
        }

        setContentView(R.layout.activity_security_center);

        GridView grid = (GridView) findViewById(R.id.grid);
        grid.setOnItemClickListener(this);
        grid.setAdapter(new ItemAdapter());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is the grid index, which is also the index into both resource arrays.
        switch (position) {
            case 0:
                startActivity(new Intent(this, AutoStartAppListActivity.class));
                break;
            case 1:
                startSystemSettingsPage(position);
                break;
            case 2:
                startSystemSettingsPage(position);
                break;
            case 3:
                startSystemSettingsPage(position);
                break;
            case 4:
                startActivity(new Intent(this, AppSplitListActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Picks a Settings fragment by position; a position outside 1 to 3 leaves the name empty, so
     * no activity is started.
     */
    private void startSystemSettingsPage(int position) {
        String fragmentName = "";
        switch (position) {
            case 1:
                fragmentName = "com.android.settings.fuelgauge.PowerUsageSummary";
                break;
            case 2:
                fragmentName = "com.android.settings.location.LocationSettings";
                break;
            case 3:
                fragmentName = "com.android.settings.applications.ManageApplications";
                break;
            default:
                break;
        }

        if (!TextUtils.isEmpty(fragmentName)) {
            // Open the settings fragment directly through SubSettings
            Intent intent = new Intent();
            // Starts Settings' SubSettings by explicit class name with the fragment extra. The
            // title comes from the same position; for example, position 2 gives the location
            // settings fragment titled with item_name_location_setting.
            intent.setClassName("com.android.settings", "com.android.settings.SubSettings");
            intent.setAction(Intent.ACTION_MAIN);
            intent.putExtra(":settings:show_fragment", fragmentName);
            if (!TextUtils.isEmpty(fragmentName)) {
                intent.putExtra(":settings:show_fragment_title", getString(ITEM_NAME_RES[position]));
            }
            startActivity(intent);
        }
    }

    private class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return ITEM_ICON_RES.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply its position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on each call, and convertView is not used.
            View container = LayoutInflater.from(CZPermissionControllActivity.this).inflate(R.layout.security_center_item, null);
            TextView tv = (TextView) container.findViewById(R.id.grid_item);
            // The icon is placed above the label, in the top slot of the relative drawables.
            tv.setCompoundDrawablesRelativeWithIntrinsicBounds(0, ITEM_ICON_RES[position], 0, 0);
            tv.setText(ITEM_NAME_RES[position]);
            return container;
        }
    }
}
