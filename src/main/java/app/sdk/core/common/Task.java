package app.sdk.core.common;

/**
 * A unit of SDK work that runs when execute() is called.
 */
public interface Task {
    void execute();
}
