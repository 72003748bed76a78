package app.crash;

import app.util.SdkUtils;
import app.core.AppComponent;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class handles uncaught exceptions and checks whether an exception comes from the SDK.
 * If the exception came from an SDK class, the exception data is appended to a file.
 * <p>
 * note: crash details are only recorded here; they are not sent to the server immediately.
 */
public class CrashHandler implements AppComponent {

    public Context context;

    // the handler that was the default before this one was installed.
    public Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Constructing installs the handler for the whole process; the handler it replaces is kept so
     * every exception still reaches it.
     */
    public CrashHandler(Context context) {

        this.context = context;

        // keeps the previous default handler in order to pass the exception on at the end.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        // set custom exception handler.
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
    }

    /**
     * Only the cause's frames are checked, so an exception with no cause is never recorded, only
     * passed on.
     */
    public Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {

        @Override
        public void uncaughtException(Thread t, Throwable e) {


            // handle only sdk exception.
            if (e.getCause() != null && containsSdkFrame(e.getCause().getStackTrace())) {

                // build stack trace
                String stackTrace = buildStackTrace(e.getCause().getStackTrace());

                // build report
                StringBuilder report = new StringBuilder();
                // Fields end with ';' and the record ends with '#', matching the separators
                // CrashLogSender splits on.
                report.append("error_message").append("=").append(e.getMessage()).append(";");
                report.append("thread_name").append("=").append(t.getName()).append(";");
                report.append("stack_trace").append("=").append(stackTrace).append("#");

                add(report.toString());
            }

            // Runs whether or not a record was written, so the previous handler's behaviour is
            // kept.
            if (defaultHandler != null) {

                defaultHandler.uncaughtException(t, e);
            }
        }
    };

    /**
     * True as soon as any frame's class name contains "com.ralterel.sdk"; once set, the flag stays
     * true. An empty array gives false.
     */
    public final boolean containsSdkFrame(StackTraceElement[] stackTraceElements) {

        boolean valid = false;

        for (StackTraceElement element : stackTraceElements) {

            if (valid || element.getClassName().contains("com.ralterel.sdk")) {

                valid = true;
            }
        }

        return valid;
    }

    /**
     * One frame per line, each ending with "\n"; an empty array gives "".
     */
    public String buildStackTrace(StackTraceElement[] elements) {

        StringBuilder builder = new StringBuilder();

        for (StackTraceElement element : elements) {

            builder.append(element.toString()).append("\n");
        }

        return builder.toString();
    }


    /**
     * Appends, so records from earlier crashes remain until CrashLogSender deletes the file. Write
     * errors are only printed.
     */
    private void add(String data) {

        File file = SdkUtils.getFilesFile(context, "crash_log");

        try {

            FileOutputStream outputStream = new FileOutputStream(file, true);
            outputStream.write(data.getBytes());
            outputStream.flush();
            outputStream.close();

        } catch (FileNotFoundException e) {

            e.printStackTrace();

        } catch (IOException e) {

            e.printStackTrace();
        }
    }
}
