package app.core;

/**
 * An SDK component that tells the SDK's own stack frames from others.
 */
public interface AppComponent {
    boolean containsSdkFrame(StackTraceElement[] stackTraceElements);
}
