package com.obtazo.commonandroid;

/**
 * Fixed values the shared components use.
 */
public class Configuration {
    /** Streaming time after which a user who has not rated the app is asked to (30 minutes). */
    public static final long ContinuousPlaybackMillsWithoutRating = 30 * 60 * 1000L;
}
