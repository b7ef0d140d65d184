/*
 * Robolectric tests of statistics logging. StatisticsManager picks a provider logger or a
 * local-file logger from a preference and from whether the statistics provider is installed.
 * Events become JSON items, each followed by a comma, and are stored ten seconds later or at once
 * when a hundred are pending. The provider keeps each batch, while the file logger appends to a
 * file whose content is dropped and marked once it reaches 16 KiB.
 */
package com.melsavio.statisticsconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.melsavio.updateconfig.BackgroundThread;

import device.Device;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() {
        // the loggers live as long as the app's process; each test here is a new one
        ReflectionHelpers.setStaticField(StatisticsManager.class, "sSPLogger", null);
        ReflectionHelpers.setStaticField(StatisticsManager.class, "sLFLogger", null);
    }

    /** A stored batch, "{...},{...},", as a JSON array. */
    private static JSONArray items(String batch) throws Exception {
        // Drops the trailing comma and wraps the rest, so "{a},{b}," becomes "[{a},{b}]".
        return new JSONArray("[" + batch.substring(0, batch.length() - 1) + "]");
    }

    private String statsFile() throws Exception {
        return Files.readString(new File(FileAccessor.getDefaultFilePath(mContext)).toPath());
    }

    @Test
    public void providerLoggerStoresEventsAsOneBatchAfterTenSeconds() throws Exception {
        // Booting with no apps still installs the statistics provider, which is what selects the
        // provider logger.
        Device.boot(Collections.emptyList());
        // The sid system property appears in each provider item as "sid".
        ShadowSystemProperties.override("persist.sys.phoenix.sid", "sid-7");
        IStatsLogger logger = StatisticsManager.getStatsLogger(mContext, 1);
        logger.logEvent("Click", "autorun_allow", "com.alpha.chat", 0f);
        logger.logEvent("Click", "autorun_forbid", "com.bravo.camera", 2f);

        // Nine seconds is not enough; the tenth second stores both events as one batch, in the
        // order they were logged.
        Device.passTime(Duration.ofSeconds(9));
        assertEquals(Collections.emptyList(), Device.statisticsBatches());
        Device.passTime(Duration.ofSeconds(1));
        List<String> batches = Device.statisticsBatches();
        assertEquals(1, batches.size());
        JSONArray items = items(batches.get(0));
        assertEquals(2, items.length());
        JSONObject item = items.getJSONObject(1);
        assertEquals("Click", item.getString("e_c"));
        assertEquals("autorun_forbid", item.getString("e_a"));
        assertEquals("com.bravo.camera", item.getString("e_l"));
        assertEquals(2.0, item.getDouble("e_v"), 0);
        assertEquals("sid-7", item.getString("sid"));
        // ts is in seconds and must fall within a minute of now.
        assertTrue(Math.abs(item.getLong("ts") - System.currentTimeMillis() / 1000) < 60);
    }

    @Test
    public void localFileLoggerAppendsBatchesToStatsDat() throws Exception {
        ShadowSystemProperties.override("persist.sys.phoenix.sid", "sid-7");
        // Preference 3 writes to the local file even though no provider is installed here.
        IStatsLogger logger = StatisticsManager.getStatsLogger(mContext, 3);
        logger.logEvent("Click", "a", "first", 0f);
        Device.passTime(Duration.ofSeconds(10));
        logger.logEvent("Click", "a", "second", 0f);
        Device.passTime(Duration.ofSeconds(10));

        JSONArray items = items(statsFile());
        assertEquals(2, items.length());
        assertEquals("first", items.getJSONObject(0).getString("e_l"));
        assertEquals("second", items.getJSONObject(1).getString("e_l"));
        // Items stored in the file carry no sid.
        assertFalse(items.getJSONObject(0).has("sid"));
    }

    @Test
    public void loggerFollowsPreferenceAndProvider() {
        // Without the provider, preference 1 falls back to the file logger and preference 2 gets
        // no logger.
        assertTrue(StatisticsManager.getStatsLogger(mContext, 1) instanceof LocalFileLogger);
        assertNull(StatisticsManager.getStatsLogger(mContext, 2));
        Device.boot(Collections.emptyList());
        assertTrue(StatisticsManager.getStatsLogger(mContext, 1) instanceof SystemProviderLogger);
        assertTrue(StatisticsManager.getStatsLogger(mContext, 2) instanceof SystemProviderLogger);
        assertTrue(StatisticsManager.getStatsLogger(mContext, 3) instanceof LocalFileLogger);
        // out of range counts as 1
        assertTrue(StatisticsManager.getStatsLogger(mContext, 0) instanceof SystemProviderLogger);
    }

    @Test
    public void hundredEventsAreStoredAtOnce() throws Exception {
        Device.boot(Collections.emptyList());
        // Only the background looper is idled and no time passes, so the hundredth event itself
        // must trigger storage.
        IStatsLogger logger = StatisticsManager.getStatsLogger(mContext, 2);
        for (int i = 0; i < 100; i++) {
            logger.logEvent("Click", "a", "l" + i, i);
        }
        shadowOf(BackgroundThread.get().getLooper()).idle();

        List<String> batches = Device.statisticsBatches();
        assertEquals(1, batches.size());
        assertEquals(100, items(batches.get(0)).length());
    }

    @Test
    public void fileOf16KiBIsDroppedAndMarked() throws Exception {
        FileAccessor accessor = new FileAccessor(mContext);
        // The 16 KiB of x is not JSON, so the parse below succeeds only if that content was
        // dropped.
        accessor.write("x".repeat(16 * 1024));
        accessor.write("{\"n\":1},");

        JSONArray items = items(statsFile());
        // What remains is the new record followed by a marker item for the dropped data.
        assertEquals(2, items.length());
        assertEquals(1, items.getJSONObject(0).getInt("n"));
        assertEquals("max_size_16_mb", items.getJSONObject(1).getString("e_c"));
        assertEquals("throw", items.getJSONObject(1).getString("e_a"));
    }
}
