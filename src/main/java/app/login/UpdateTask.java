package app.login;

/**
 * An update that runs when execute() is called.
 */
public interface UpdateTask {
    void execute();
}
