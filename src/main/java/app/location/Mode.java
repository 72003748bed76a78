package app.location;

/**
 * How LocationTracker reports a fix: as it is, rounded to whole degrees, or not at all.
 */
public enum Mode {
    NORMAL,
    TRUNCATED,
    DISABLED
}
