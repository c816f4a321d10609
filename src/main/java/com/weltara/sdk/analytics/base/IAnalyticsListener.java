package com.weltara.sdk.analytics.base;

/**
 * What an analytics module reports back to the game.
 */
public interface IAnalyticsListener {
}
