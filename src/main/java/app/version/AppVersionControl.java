package app.version;

import app.sdk.core.common.Task;

/**
 * Marker for the app-version check task. It adds nothing to Task.
 */
public interface AppVersionControl extends Task {
}
