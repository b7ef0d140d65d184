/*
 * Lists whitelisted third-party apps in two sections: apps with a ghost copy enabled and apps
 * without one, each under its own header row. initEntryData builds the list from the package
 * manager and CZGhostProfileManager, puts enabled apps first, inserts the headers and installs a
 * new adapter. It runs in onCreate and again on every package add, remove or replace broadcast. A
 * switch tap calls addGhostApp or removeGhostApp and then moves the entry between sections in
 * place, keeping mSplitCount and mNormalCount in step with the layout. The open button starts the
 * app's launcher activity as user 999.
 */
package com.melsavio.permission.controller;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.UserHandle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavio.system.CZGhostProfileManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 分屏列表界面
 *
 */
public class AppSplitListActivity extends Activity {
    private ListView mListView;
    /**
     * Layout: an optional split header at index 0, then mSplitCount split entries, then an
     * optional normal header and mNormalCount normal entries; each header is present only while
     * its count is above zero.
     */
    private List<Entry> mEntryList;
    /**
     * Both counts leave out header rows, and handleItemSwitch uses them to find the header and
     * entry indices.
     */
    private int mSplitCount;
    private int mNormalCount;
    private AppListAdapter mAdapter;

    /**
     * Supplies the whitelist and the ghost-app list, and performs the add and remove calls.
     */
    private CZGhostProfileManager mCZGpm;

    /**
     * 开启
     */
    private View.OnClickListener mOpenListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the Entry that getView attached to the button.
            Object tag = v.getTag();
            if (tag != null) {
                Entry entry = (Entry) tag;
                //首先尝试获取该包名的Launch Activity
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setPackage(entry.pkgName);
                CZGhostProfileManager.setSkipGhostProfileFlagToIntent(intent, true);
                // Resolves the package's launcher activity for user 999 with the skip flag set; if
                // nothing resolves, the tap does nothing.
                ResolveInfo ri = getPackageManager().resolveActivityAsUser(intent, 0, 999);

                if (ri != null) {
                    // A new explicit intent targets the resolved component; any error when
                    // starting it is only printed.
                    Intent activityIntent = new Intent();
                    activityIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    CZGhostProfileManager.setSkipGhostProfileFlagToIntent(activityIntent, true);
                    try {
                        startActivityAsUser(activityIntent, new UserHandle(999));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * 开关切换
     */
    private View.OnClickListener mSwitchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag != null) {
                final Entry entry = (Entry) tag;
                // Turning the feature off first needs confirmation in the warning dialog; turning
                // it on switches at once.
                if (entry.appSplitEnabled) {
                    final AlertDialog dialog = CloseSplitActivity.createWarningDialog(AppSplitListActivity.this);
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    handleItemSwitch(entry);
                                }
                            });
                    dialog.show();
                } else {
                    handleItemSwitch(entry);
                }
            }
        }
    };

    /**
     * 监听应用程序卸载，安装；刷新列表
     */
    private BroadcastReceiver mPackageChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every package change rebuilds the whole list, which drops any in-place moves made by
            // handleItemSwitch.
            initEntryData();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_controll_main);
        mCZGpm = (CZGhostProfileManager) getSystemService("czghostprofilemanager");
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setSelected(true);

        // The header view is added before setAdapter, and the list's header count later offsets
        // scroll positions in handleIntentFromStartup.
        TextView listHeaderView = (TextView) LayoutInflater.from(this).inflate(R.layout.app_list_header, null, false);
        listHeaderView.setText(R.string.app_split_header_content);
        mListView.addHeaderView(listHeaderView);

        initEntryData();
        // initEntryData has already installed an adapter; this one replaces it and reads the same
        // mEntryList.
        mAdapter = new AppListAdapter();
        mListView.setAdapter(mAdapter);

        final ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        //处理从其它页面传递过来的Intent
        handleIntentFromStartup(getIntent());

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.setPriority(Integer.MAX_VALUE);
        // Package broadcasts carry a package: URI, so the filter needs this data scheme to match
        // them.
        filter.addDataScheme("package");
        registerReceiver(mPackageChangeReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Errors while unregistering are printed and ignored.
            unregisterReceiver(mPackageChangeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }

    /**
     * Builds a new list and a new adapter each time instead of editing the current list.
     */
    private void initEntryData() {
        final PackageManager pm = getPackageManager();
        List<PackageInfo> allAppList = pm.getInstalledPackages(PackageManager.GET_SIGNATURES);
        allAppList = AppFilter.THIRD_PARTY_FILTER.filterAppList(this, allAppList);
        // With no third-party apps the list is rebuilt empty, so a removed last app leaves it.
        if (allAppList == null) allAppList = new ArrayList<PackageInfo>();

        ArrayList<Entry> entryList = new ArrayList<Entry>(allAppList.size());

        //获取只展示的白名单应用列表
        List<String> supportApps = mCZGpm.getSupportApps();
        //获取已经创建了分屏的应用列表
        List<String> splitApps = mCZGpm.getGhostApps();

        int splitCount = 0;
        for (PackageInfo pi : allAppList) {
            //排除反馈软件
            if ("com.melsavio.feedback".equals(pi.packageName)) continue;
            // A null whitelist lets every third-party app through; otherwise only listed packages
            // get a row.
            if (supportApps != null && !supportApps.contains(pi.packageName)) continue;

            Entry entry = new Entry();
            entry.pkgName = pi.packageName;
            entry.name = pi.applicationInfo.loadLabel(pm).toString();
            entry.icon = pi.applicationInfo.loadIcon(pm);
            // Being in the ghost-app list decides which section the entry lands in.
            entry.appSplitEnabled = splitApps.contains(pi.packageName);
            if (entry.appSplitEnabled) {
                splitCount++;
            }
            entry.updatedTime = pi.lastUpdateTime;
            entryList.add(entry);
        }
        //对列表进行排序
        Collections.sort(entryList, STATE_COMPARATOR);
        // After sorting, split entries fill indices 0 to splitCount - 1 and normal entries follow.
        int normalCount = entryList.size() - splitCount;
        //添加“未使用分屏”
        if (normalCount > 0) {
            Entry normalHeader = createHeaderEntry(getString(R.string.header_normal));
            // The normal header goes in at index splitCount before the split header shifts
            // everything by one; for example, 2 split and 3 normal give [split header, s1, s2,
            // normal header, n1, n2, n3].
            entryList.add(splitCount, normalHeader);
        }

        //添加“已启用分屏”列表头
        if (splitCount > 0) {
            Entry splitHeader = createHeaderEntry(getString(R.string.header_split));
            entryList.add(0, splitHeader);
        }

        mSplitCount = splitCount;
        mNormalCount = normalCount;
        mEntryList = entryList;
        mAdapter = new AppListAdapter();
        mListView.setAdapter(mAdapter);
    }

    private Entry createHeaderEntry(String text) {
        Entry entry = new Entry();
        entry.name = text;
        // Type 0 marks a header row; it has no pkgName, so package-name lookups never match it.
        entry.type = 0;
        return entry;
    }

    /**
     * 处理列表开关切换
     */
    private void handleItemSwitch(final Entry entry) {
        // The manager call comes first, and the list changes only when it reports success;
        // otherwise a failure toast is shown.
        boolean switchRet;
        if (entry.appSplitEnabled) {
            switchRet = mCZGpm.removeGhostApp(entry.pkgName);
        } else {
            switchRet = mCZGpm.addGhostApp(entry.pkgName);
        }

        if (switchRet) {
            if (entry.appSplitEnabled) {//已启用分屏状态，移动到未使用分屏列表中去
                // Removing the last split entry also removes the split header at index 0; for
                // example, [SH, s1, NH, n1] becomes [NH, n1], and then s1 is added at the end as
                // [NH, n1, s1].
                if (mSplitCount <= 1) {
                    mEntryList.remove(0); //remove header
                }
                mEntryList.remove(entry);
                mSplitCount--;
                // With no normal entries there is no normal header, so one is added before the
                // entry.
                if (mNormalCount <= 0) {
                    Entry normalHeader = createHeaderEntry(getString(R.string.header_normal));
                    mEntryList.add(normalHeader);
                }
                entry.appSplitEnabled = false; //修改为未分屏状态
                // Moved entries go to the end of their section, not to their sorted place.
                mEntryList.add(entry);
                mNormalCount++;
                mAdapter.notifyDataSetChanged();
            } else {//未使用分屏状态，移动到已启用分屏去
                mEntryList.remove(entry);
                // Removing the only normal entry also removes the normal header, which is then the
                // last element.
                if (mNormalCount <= 1) {
                    mEntryList.remove(mEntryList.size() - 1); //remove header
                }
                mNormalCount--;
                entry.appSplitEnabled = true; //修改为已分屏状态
                // With no split section, the entry goes to index 0 and mSplitCount becomes 1, then
                // the header is put in front of it; for example, choosing n1 in [NH, n1, n2] gives
                // [SH, n1, NH, n2].
                if (mSplitCount <= 0) {//要新建
                    mEntryList.add(mSplitCount++, entry);
                    Entry splitHeader = createHeaderEntry(getString(R.string.header_split));
                    mEntryList.add(0, splitHeader);
                } else {
                    // The pre-increment puts the entry just after the last split entry, because
                    // index 0 holds the header; for example, with 2 split entries it lands at
                    // index 3.
                    mEntryList.add(++mSplitCount, entry);
                }
                mAdapter.notifyDataSetChanged();
                Toast.makeText(this, getString(R.string.split_create_success), Toast.LENGTH_SHORT).show();
            }
        } else {//修改失败
            Toast.makeText(this, getString(R.string.auto_start_setting_change_failed), Toast.LENGTH_SHORT).show();
        }
    }

    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Converts dp to pixels, rounding to the nearest whole pixel; for example, 8 dp at density
        // 1.33 gives (int) (10.64 + 0.5) = 11.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 处理从其它页面传递过来的Intent
     */
    private boolean handleIntentFromStartup(Intent intent) {
        // The extras are read from getIntent(), which onCreate also passes in as the argument.
        String pkgName = getIntent().getStringExtra(Intent.EXTRA_PACKAGE_NAME);
        boolean createSplit = getIntent().getBooleanExtra("action_create_split", false);
        // Returns false unless a non-empty package name and the action_create_split flag are both
        // present; true means the intent was handled even when no row matches.
        if (TextUtils.isEmpty(pkgName) || !createSplit) return false;
        if (mEntryList == null || mEntryList.isEmpty()) return true;
        //对列表项进行定位
        int pos = 0;
        final int size = mEntryList.size();
        for (; pos < size; pos++) {
            Entry entry = mEntryList.get(pos);
            if (entry != null && TextUtils.equals(entry.pkgName, pkgName)) {
                break;
            }
        }

        if (pos < size) {
            // Adapter positions are shifted by the header view added in onCreate; for example, an
            // entry at index 2 scrolls to position 3.
            final int position = pos + mListView.getHeaderViewsCount();
            // The scroll is posted to the list with a 300 ms delay instead of running inside
            // onCreate.
            mListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListView.smoothScrollToPositionFromTop(position, 0);
                }
            }, 300);
        }
        return true;
    }

    /**
     * 作为适配器的实体对象
     */
    static class Entry {
        String pkgName;
        Drawable icon;
        String name;
        boolean appSplitEnabled;
        long updatedTime;
        /**
         * Doubles as the view type, so it must stay 0 or 1 to fit getViewTypeCount.
         */
        int type = 1; //0:list header, 1:normal list item
    }

    /**
     * Keeps a row's child views so that reused rows skip findViewById; it is stored as the
     * container's tag.
     */
    static class Holder {
        final View vContainer;
        final ImageView ivIcon;
        final TextView tvName;
        final Button btnSwitch;
        final Button btnOpen;

        public Holder(View container, ImageView iv, TextView tv_name, Button btn_switch, Button btn_open) {
            vContainer = container;
            ivIcon = iv;
            tvName = tv_name;
            btnSwitch = btn_switch;
            btnOpen = btn_open;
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
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Entry entry = mEntryList.get(position);
            if (entry.type == 0) {
                TextView tv = createOrReuseHeader(convertView);
                tv.setText(entry.name);
                return tv;
            } else if (entry.type == 1) {
                Holder holder = createOrReuseHolder(convertView);
                holder.tvName.setText(entry.name);
                holder.ivIcon.setImageDrawable(entry.icon);
                // Both buttons carry the Entry, so the shared listeners know which row was tapped.
                holder.btnSwitch.setTag(entry);
                holder.btnOpen.setTag(entry);
                if (entry.appSplitEnabled) {
                    holder.btnOpen.setVisibility(View.VISIBLE);
                    holder.btnOpen.setText(R.string.open);
                    holder.btnOpen.setBackgroundResource(R.drawable.btn_start);
                    holder.btnSwitch.setText(R.string.close);
                    holder.btnSwitch.setBackgroundResource(R.drawable.btn_close);
                } else {
                    // Rows without a ghost copy hide the open button and show create on the
                    // switch.
                    holder.btnOpen.setVisibility(View.GONE);
                    holder.btnSwitch.setText(R.string.create);
                    holder.btnSwitch.setBackgroundResource(R.drawable.btn_create);
                }
                return holder.vContainer;
            }
            // Any type other than 0 or 1 is rejected.
            throw new IllegalArgumentException("entry type error");
        }

        @Override
        public int getViewTypeCount() {
            // Two view types mean header rows are only recycled as headers, which the unchecked
            // cast in createOrReuseHeader depends on.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            Entry entry = mEntryList.get(position);
            return entry.type;
        }

        private Holder createOrReuseHolder(View convertView) {
            if (convertView != null) {
                Object tag = convertView.getTag();
                if (tag != null) {
                    // A recycled item row already has its Holder as its tag.
                    return (Holder) tag;
                }
            }
            View container = LayoutInflater.from(AppSplitListActivity.this).inflate(R.layout.app_split_item, null);
            Button btnSwitch = (Button) container.findViewById(R.id.btn_switch);
            Button btnOpen = (Button) container.findViewById(R.id.btn_open);

            Holder holder = new Holder(container, (ImageView) container.findViewById(android.R.id.icon),
                    (TextView) container.findViewById(R.id.name),
                    btnSwitch,
                    btnOpen
            );
            container.setTag(holder);
            // Listeners are attached only when the row is created; because getView sets the button
            // tags again each time, a reused row acts on its current entry.
            btnSwitch.setOnClickListener(mSwitchListener);
            btnOpen.setOnClickListener(mOpenListener);
            return holder;
        }

        private TextView createOrReuseHeader(View convertView) {
            if (convertView != null) {
                return (TextView) convertView;
            }
            // Header text gets 8 dp of padding above and below.
            int padding = dip2px(AppSplitListActivity.this, 8);
            TextView tv = new TextView(AppSplitListActivity.this);
            tv.setPadding(0, padding, 0, padding);
            return tv;
        }

    }

    /**
     * Sorts split-enabled entries first, then orders entries by name using the collator.
     */
    static Comparator<AppSplitListActivity.Entry> STATE_COMPARATOR = new Comparator<AppSplitListActivity.Entry>() {
        // A collator for the default locale, so names sort by locale rules rather than by char
        // code.
        Collator mCollator = Collator.getInstance();

        @Override
        public int compare(Entry lhs, Entry rhs) {
            // Having split go before non-split
            if (lhs.appSplitEnabled != rhs.appSplitEnabled) {
                return lhs.appSplitEnabled ? -1 : 1;
            }
            return mCollator.compare(lhs.name, rhs.name);
        }
    };
}
