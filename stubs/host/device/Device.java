/*
 * Stand-in for the phone: the launcher that runs the app in Robolectric, its host here. It installs
 * the apps of an apps.txt file, registers the ROM's services (stubs/rom) and statistics provider,
 * starts the security center and taps through it as a finger would, printing each screen.
 *
 *   mvn -q test -Dtest=Device [-Dapps=FILE] -Dtaps="TAP;TAP;..."
 *
 * apps.txt: one app a line, package;label;lastUpdateTime;flags, flags any of s (system app),
 * a (allowed to auto-start), g (split created), w (on the split whitelist; no w at all: none).
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.UserHandle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melsavio.permission.CZPermissionManager;
import com.melsavio.permission.controller.CZPermissionControllActivity;
import com.melsavio.provider.statistics.CZStatisticsProvider;
import com.melsavio.system.CZGhostProfileManager;
import com.melsavio.updateconfig.BackgroundThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.UserInstrumentation.class, qualifiers = "h1200dp")
public class Device {

    /**
     * Robolectric drops the user of startActivityAsUser; this keeps it for each started intent.
     */
    @Implements(Instrumentation.class)
    public static class UserInstrumentation extends ShadowInstrumentation {
        public static final Map<Intent, UserHandle> USERS =
                Collections.synchronizedMap(new IdentityHashMap<>());

        @Implementation
        @Override
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder thread,
                IBinder token, String target, Intent intent, int requestCode, Bundle options,
                UserHandle user) {
            USERS.put(intent, user);
            return super.execStartActivity(who, thread, token, target, intent, requestCode,
                    options, user);
        }
    }

    /**
     * The phone's part: installs the apps (apps.txt lines), registers the ROM's services seeded
     * from their flags, and installs the statistics provider app.
     */
    public static void boot(List<String> apps) {
        Application app = RuntimeEnvironment.getApplication();
        List<String> allowed = new ArrayList<>();
        List<String> split = new ArrayList<>();
        List<String> whitelist = new ArrayList<>();
        for (String line : apps) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] field = line.split(";", -1);
            String flags = field.length > 3 ? field[3] : "";
            PackageInfo info = new PackageInfo();
            info.packageName = field[0];
            info.lastUpdateTime = Long.parseLong(field[2].trim());
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = field[0];
            info.applicationInfo.nonLocalizedLabel = field[1];
            info.applicationInfo.flags = flags.contains("s") ? ApplicationInfo.FLAG_SYSTEM : 0;
            shadowOf(app.getPackageManager()).installPackage(info);
            // In this stub every installed app, system apps included, gets a launcher activity
            // named package plus ".MainActivity", while real apps declare their own.
            ComponentName launcher = new ComponentName(field[0], field[0] + ".MainActivity");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
            if (flags.contains("a")) {
                allowed.add(field[0]);
            }
            if (flags.contains("g")) {
                split.add(field[0]);
            }
            if (flags.contains("w")) {
                whitelist.add(field[0]);
            }
        }
        CZPermissionManager permission = new CZPermissionManager(app);
        allowed.forEach(pkg -> permission.setAutoStartEnabled(pkg, true));
        CZGhostProfileManager ghost =
                new CZGhostProfileManager(app, whitelist.isEmpty() ? null : whitelist);
        split.forEach(ghost::addGhostApp);
        shadowOf(app).setSystemService("czpermission", permission);
        shadowOf(app).setSystemService("czghostprofilemanager", ghost);

        PackageInfo statistics = new PackageInfo();
        statistics.packageName = CZStatisticsProvider.AUTHORITY;
        statistics.applicationInfo = new ApplicationInfo();
        statistics.applicationInfo.packageName = CZStatisticsProvider.AUTHORITY;
        statistics.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(statistics);
        ProviderInfo provider = new ProviderInfo();
        provider.authority = CZStatisticsProvider.AUTHORITY;
        provider.packageName = CZStatisticsProvider.AUTHORITY;
        provider.name = CZStatisticsProvider.class.getName();
        shadowOf(app.getPackageManager()).addOrUpdateProvider(provider);
        Robolectric.buildContentProvider(CZStatisticsProvider.class).create(provider);
    }

    /**
     * The batches that the statistics provider app has received.
     */
    public static List<String> statisticsBatches() {
        List<String> batches = new ArrayList<>();
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://" + CZStatisticsProvider.AUTHORITY + "/add_stats"),
                null, null, null, null);
        while (cursor.moveToNext()) {
            batches.add(cursor.getString(0));
        }
        cursor.close();
        return batches;
    }

    /**
     * Lets the app's clock run, then waits for the statistics thread to store what is due.
     */
    public static void passTime(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        shadowOf(BackgroundThread.get().getLooper()).idle();
    }

    private final Deque<ActivityController<? extends Activity>> mScreens = new ArrayDeque<>();
    private Dialog mDialog;
    private int mToasts;

    @Test
    public void run() throws Exception {
        boot(Files.readAllLines(Paths.get(System.getProperty("apps", "stubs/apps.txt"))));
        mScreens.push(Robolectric.buildActivity(CZPermissionControllActivity.class).setup());
        printScreen();
        for (String tap : System.getProperty("taps", "").split(";")) {
            if (tap.isBlank()) {
                continue;
            }
            System.out.println();
            System.out.println("> " + tap);
            tap(top(), tap.trim());
            settle();
        }
        passTime(Duration.ofSeconds(10));
        System.out.println();
        for (String batch : statisticsBatches()) {
            System.out.println("statistics batch: " + batch);
        }
    }

    private Activity top() {
        return mScreens.peek().get();
    }

    /**
     * Taps the control that shows this text on the screen, its dialog or its options menu, or
     * with "uninstall PACKAGE" removes that app as the system does.
     */
    public static void tap(Activity screen, String tap) {
        press(screen, tap);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(Activity screen, String tap) {
        Dialog dialog = showingDialog();
        if (dialog instanceof AlertDialog) {
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
                    AlertDialog.BUTTON_NEUTRAL}) {
                TextView button = ((AlertDialog) dialog).getButton(which);
                if (button != null && button.isShown() && tap.contentEquals(button.getText())) {
                    button.performClick();
                    return;
                }
            }
        }
        if (tap.startsWith("uninstall ")) {
            String packageName = tap.substring("uninstall ".length());
            shadowOf(screen.getPackageManager()).removePackage(packageName);
            // Sent from the app's own context with no extras; on Android only the system may send
            // this protected broadcast, and it carries EXTRA_UID.
            screen.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED,
                    Uri.parse("package:" + packageName)));
            return;
        }
        if (tap.equals("Up")) {
            shadowOf(screen).clickMenuItem(android.R.id.home);
            return;
        }
        View root = screen.findViewById(android.R.id.content);
        String[] rowAndText = tap.split("/", 2);
        View row = find(root, rowAndText[0], true);
        if (row != null && !(row.getParent() instanceof AdapterView)) {
            row = null;
        }
        if (rowAndText.length == 2) {
            View control = row == null ? null : find(row, rowAndText[1], false);
            if (control == null) {
                throw new IllegalArgumentException("no control " + tap);
            }
            control.performClick();
            return;
        }
        if (row != null) {
            View control = firstControl(row);
            if (control != null) {
                control.performClick();
            } else {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
            }
            return;
        }
        View view = find(root, tap, false);
        if (view != null) {
            view.performClick();
            return;
        }
        Menu menu = new RoboMenu(screen);
        // The menu is rebuilt for each tap by calling only onCreateOptionsMenu, while Android also
        // calls onPrepareOptionsMenu before it shows a menu.
        screen.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (tap.contentEquals(menu.getItem(i).getTitle())) {
                shadowOf(screen).clickMenuItem(menu.getItem(i).getItemId());
                return;
            }
        }
        throw new IllegalArgumentException("nothing shows " + tap);
    }

    /**
     * The visible view showing text, or with row set, the visible list row that holds it.
     */
    private static View find(View view, String text, boolean row) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text, row);
                if (found != null) {
                    return row && view instanceof AdapterView ? group.getChildAt(i) : found;
                }
            }
        }
        return null;
    }

    private static View firstControl(View view) {
        if (!view.isShown()) {
            return null;
        }
        if (view.isClickable() && view instanceof TextView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View control = firstControl(((ViewGroup) view).getChildAt(i));
                if (control != null) {
                    return control;
                }
            }
        }
        return null;
    }

    private static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Follows the activities that the tap started or finished, then prints what shows now.
     */
    private void settle() {
        Intent started;
        while ((started = shadowOf(top()).getNextStartedActivity()) != null) {
            ComponentName component = started.getComponent();
            // Only intents for this app's own package that carry no recorded user are opened as
            // screens; the others are just printed, while a phone would launch them.
            if (component != null && component.getPackageName().equals(top().getPackageName())
                    && !UserInstrumentation.USERS.containsKey(started)) {
                try {
                    mScreens.peek().pause().stop();
                    mScreens.push(Robolectric.buildActivity(
                            Class.forName(component.getClassName()).asSubclass(Activity.class),
                            started).setup());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                UserHandle user = UserInstrumentation.USERS.get(started);
                System.out.println("started: " + component + (user == null ? "" : " as user "
                        + user.getIdentifier()) + " " + started.getExtras());
            }
        }
        while (top().isFinishing() && mScreens.size() > 1) {
            mScreens.pop().pause().stop().destroy();
            mScreens.peek().restart().resume();
        }
        printScreen();
        Dialog dialog = showingDialog();
        if (dialog != null && dialog != mDialog && dialog instanceof AlertDialog) {
            AlertDialog alert = (AlertDialog) dialog;
            System.out.println("dialog: " + shadowOf(alert).getTitle() + " / "
                    + shadowOf(alert).getMessage());
            for (int which : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
                if (alert.getButton(which).isShown()) {
                    System.out.println("  [" + alert.getButton(which).getText() + "]");
                }
            }
        }
        mDialog = dialog;
        if (ShadowToast.shownToastCount() > mToasts) {
            mToasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void printScreen() {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + top().getTitle());
        print(top().findViewById(android.R.id.content));
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof AdapterView) {
            ViewGroup list = (ViewGroup) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                collect(list.getChildAt(i), texts);
                System.out.println("  " + String.join("  ", texts));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else {
            List<String> texts = new ArrayList<>();
            collect(view, texts);
            texts.forEach(text -> System.out.println("  " + text));
        }
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof CompoundButton) {
            texts.add(((CompoundButton) view).isChecked() ? "[on]" : "[off]");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
