/*
 * Lists the installed packages that pass the third-party filter, each with a switch that turns
 * auto start on or off through the manager fetched as the "czpermission" system service.
 * initEntryData builds one Entry per package, marks those already in the manager's enabled list,
 * and sorts them with enabled apps first. The options menu re-sorts that shared list by state,
 * name or update time and installs a fresh adapter. Each switch carries its Entry and Holder as
 * tags, so onCheckedChanged can apply a change, put the switch back when the manager refuses, and
 * refresh that row's state text.
 */
package com.melsavio.permission.controller;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavio.permission.CZPermissionManager;
import com.melsavio.statisticsconfig.IStatsLogger;
import com.melsavio.statisticsconfig.StatisticsManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AutoStartAppListActivity extends Activity implements CompoundButton.OnCheckedChangeListener{

    private ListView mListView;
    private AppListAdapter mAdapter;
    /**
     * Shared model for the adapter, the sorts and the switch handler; it stays null when no
     * package passes the filter, and then the adapter shows zero rows and sorting does nothing.
     */
    private List<Entry> mEntryList;
    private CZPermissionManager mCZPm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_controll_main);

        // Both initEntryData and onCheckedChanged call this manager, so it has to be set before
        // initEntryData runs.
        mCZPm = (CZPermissionManager) getSystemService("czpermission");

        mListView = (ListView) findViewById(android.R.id.list);
        TextView listHeaderView = (TextView) LayoutInflater.from(this).inflate(R.layout.app_list_header, null,false);
        // The header is added before any adapter is set, so it sits above the first app row.
        mListView.addHeaderView(listHeaderView);

        // Fills and sorts mEntryList; if the filter returns null or an empty list it returns early
        // and mEntryList stays null.
        initEntryData();

        mAdapter = new AppListAdapter();
        mListView.setAdapter(mAdapter);

        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onNavigateUp() {
        // Up navigation only closes this screen; no parent activity is started.
        finish();
        return true;
    }


    private void initEntryData() {

        PackageManager pm = getPackageManager();
        List<PackageInfo> appList = pm.getInstalledPackages(PackageManager.GET_SIGNATURES);
        appList = AppFilter.THIRD_PARTY_FILTER.filterAppList(this, appList);
        if(appList == null || appList.size() == 0)
            return;

        final ArrayList<Entry> entryList = new ArrayList<>(appList.size());

        // A package counts as enabled only if its name is in this list, so a package missing from
        // it starts with its switch off.
        List<String> allowedApps = mCZPm.getAutoStartEnabledPackages();
        Entry entry;
        for(PackageInfo pi : appList) {
            entry = new Entry();
            entry.pkgName = pi.packageName;
            entry.name = pi.applicationInfo.loadLabel(pm).toString();
            entry.icon = pi.applicationInfo.loadIcon(pm);
            entry.autoStartEnabled = allowedApps.contains(pi.packageName);
            entry.updatedTime = pi.lastUpdateTime;
            entryList.add(entry);
        }

        mEntryList = entryList;
        // The first order shown puts enabled apps first, then sorts by name.
        sortEntryList(STATE_COMPARATOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.auto_start_action_bar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.item_order_by_state:
                sortEntryList(STATE_COMPARATOR);
                return true;
            case R.id.item_order_by_name:
                sortEntryList(ALPHA_COMPARATOR);
                return true;
            case R.id.item_order_by_update_time:
                sortEntryList(UPDATED_TIME_COMPARATOR);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sorts the shared list in place, then sets a new adapter so every row is rebuilt in the new
     * order; a null or empty list keeps the current adapter.
     */
    void sortEntryList(Comparator<Entry> comparator) {
        if(mEntryList == null || mEntryList.size() <= 0)
            return;

        Collections.sort(mEntryList, comparator);
        mAdapter = new AppListAdapter();
        mListView.setAdapter(mAdapter);

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Object obj;

        // getView sets this tag, and a switch without an Entry is ignored.
        obj = buttonView.getTag(R.id.name);
        if(obj == null)
            return;

        Entry entry = (Entry) obj;
        // setChecked in getView can fire this listener when a recycled row is rebound; the switch
        // then already matches entry.autoStartEnabled, so nothing is sent to the manager.
        if(entry.autoStartEnabled == isChecked)
            return;

        // On failure the Entry keeps its old value, so the switch is set back to match it and a
        // toast is shown.
        if(!mCZPm.setAutoStartEnabled(entry.pkgName, isChecked)) {
            // Revert the switch without re-triggering this listener
            buttonView.setOnCheckedChangeListener(null);
            buttonView.setChecked(!isChecked);
            buttonView.setOnCheckedChangeListener(this);
            Toast.makeText(this, getString(R.string.auto_start_setting_change_failed), Toast.LENGTH_SHORT).show();
            return;
        }

        // The Entry changes only after the manager accepts, which keeps the model and the
        // manager's state in step.
        entry.autoStartEnabled = isChecked;

        // The Holder tag gives direct access to the same row's state text.
        Holder holder = (Holder) buttonView.getTag(R.id.state);
        holder.tvState.setText(entry.autoStartEnabled ? R.string.app_state_allowed : R.string.app_state_forbidden);
        // A null logger only skips the event; the setting has already been applied.
        final IStatsLogger logger = StatisticsManager.getStatsLogger(this, 2);
        if (logger != null) {
            if (isChecked) {
                logger.logEvent("Click", "autorun_allow", entry.pkgName, 0.0F);
            } else {
                logger.logEvent("Click", "autorun_forbid", entry.pkgName, 0.0F);
            }
        }

    }

    private class AppListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mEntryList != null ? mEntryList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mEntryList != null ? mEntryList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Holder holder = createOrReuseHolder(convertView);
            Entry entry = mEntryList.get(position);

            holder.tvName.setText(entry.name);
            holder.tvState.setText(entry.autoStartEnabled ? R.string.app_state_allowed : R.string.app_state_forbidden);
            holder.ivIcon.setImageDrawable(entry.icon);

            // The tags are set before setChecked, so if setChecked fires onCheckedChanged on a
            // recycled switch, the handler sees this row's Entry and Holder and not the previous
            // row's.
            holder.swSwitch.setTag(R.id.name, entry);
            holder.swSwitch.setTag(R.id.state, holder);
            holder.swSwitch.setChecked(entry.autoStartEnabled);

            return holder.vContainer;
        }

        /**
         * Returns the Holder stored as the recycled view's tag; otherwise it inflates a row,
         * attaches the activity as the switch listener once, and stores the new Holder as the
         * row's tag.
         */
        private Holder createOrReuseHolder(View convertView) {
            if(convertView != null) {
                Object tag = convertView.getTag();
                if(tag != null) {
                    return (Holder)tag;
                }
            }

            View container = LayoutInflater.from(AutoStartAppListActivity.this).inflate(R.layout.app_list_item, null);
            Switch switcher = (Switch) container.findViewById(R.id.switcher);
            switcher.setOnCheckedChangeListener(AutoStartAppListActivity.this);
            Holder holder = new Holder(container,
                    (ImageView)container.findViewById(android.R.id.icon),
                    (TextView) container.findViewById(R.id.name),
                    (TextView) container.findViewById(R.id.state),
                    switcher
            );
            container.setTag(holder);
            return holder;
        }

    }

    /**
     * autoStartEnabled changes after a successful toggle, and updatedTime holds the package's
     * lastUpdateTime.
     */
    static class Entry {
        String name;
        String pkgName;
        Drawable icon;
        boolean autoStartEnabled;
        long updatedTime;
    }

    /**
     * Caches a row's child views so reused rows skip the findViewById lookups.
     */
    static class Holder {
        final View vContainer;
        final ImageView ivIcon;
        final TextView tvName;
        final TextView tvState;
        final Switch swSwitch;

        public Holder(View container, ImageView iv, TextView tv_name, TextView tv_state, Switch sw) {
            vContainer = container;
            ivIcon = iv;
            tvName = tv_name;
            tvState = tv_state;
            swSwitch = sw;
        }

    }

    /**
     * Enabled entries come before disabled ones, and ties are sorted by name with a locale-aware
     * collator; for example, an enabled "Zeta" comes before a disabled "Alpha".
     */
    static Comparator<Entry> STATE_COMPARATOR = new Comparator<Entry>() {

        // Each comparator keeps its own Collator for the default locale, created when the class is
        // initialised.
        Collator mCollator = Collator.getInstance();

        @Override
        public int compare(Entry lhs, Entry rhs) {
            if(lhs.autoStartEnabled != rhs.autoStartEnabled)
                return lhs.autoStartEnabled ? -1 : 1;

            return mCollator.compare(lhs.name, rhs.name);
        }

    };

    static Comparator<Entry> UPDATED_TIME_COMPARATOR = new Comparator<Entry>() {

        Collator mCollator = Collator.getInstance();

        @Override
        public int compare(Entry lhs, Entry rhs) {

            // Newest first: with lhs 2000 and rhs 1000 the offset is 1000, which is above zero, so
            // -1 puts lhs first. The sign is tested and the long difference is never cast to int.
            // Equal times fall back to name order.
            long offset = lhs.updatedTime - rhs.updatedTime;
            if(offset > 0)
                return -1;
            else if(offset < 0)
                return 1;

            return mCollator.compare(lhs.name, rhs.name);
        }

    };

    static Comparator<Entry> ALPHA_COMPARATOR = new Comparator<Entry>() {

        Collator mCollator = Collator.getInstance();

        @Override
        public int compare(Entry lhs, Entry rhs) {
            // Orders by name alone, using the default-locale collator.
            return mCollator.compare(lhs.name, rhs.name);
        }

    };
}
