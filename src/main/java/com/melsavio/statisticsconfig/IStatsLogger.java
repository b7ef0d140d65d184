/*
 * Defines the single entry point callers use to record a statistics event.
 */
package com.melsavio.statisticsconfig;

/**
 * Records statistics events.
 */
public interface IStatsLogger {

    void logEvent(String category, String action, String label, float value);

}
