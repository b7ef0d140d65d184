package com.melsavio.statisticsconfig;

/**
 * One statistics record; its toString() is the JSON text that is stored.
 */
public interface IStatsDataItem {
}
