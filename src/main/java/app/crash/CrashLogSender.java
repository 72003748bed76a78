package app.crash;

import app.sdk.core.common.api.ApiUrl;
import app.util.SdkUtils;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.volley.Request;
import com.ralterel.sdk.core.works.FormRequestWorker;

/**
 * Runnable that reads the stored crash records from a file, parses them and enqueues a
 * FormRequestWorker for each record. Once all records are queued, the crash data file is deleted.
 */
public class CrashLogSender implements Runnable {

    public final CrashHandler crashHandler;

    public CrashLogSender(CrashHandler crashHandler) {
        this.crashHandler = crashHandler;
    }

    @Override
    public void run() {

        String content = SdkUtils.readFile(crashHandler.context, "crash_log");

        // Nothing is sent and the file is kept when it is missing or holds only whitespace.
        if (content != null && !(content = content.trim()).isEmpty()) {

            // Records are separated by '#' and fields by the ';' before each key, each field as
            // key=value, the layout CrashHandler writes. For example
            // "error_message=x;thread_name=main;stack_trace=...#" gives one record with three
            // params; a ';' or '=' inside a value stays in it.
            String[] records = content.split("#");

            for (String record : records) {

                // Skips empty pieces, such as the one between two adjacent '#'.
                if (!record.isEmpty()) {

                    FormRequestWorker.WorkRequestBuilder builder = new FormRequestWorker.WorkRequestBuilder(crashHandler.context);

                    for (String item : record.split(";(?=thread_name=|stack_trace=)")) {

                        // Trimming drops whitespace around each field, including the line breaks
                        // at the end of the stack trace.
                        String entry = item.trim();

                        if (!entry.isEmpty()) {

                            String[] pair = entry.split("=", 2);
                            builder.addParam(pair[0], pair.length > 1 ? pair[1] : "");
                        }
                    }

                    builder.method = Request.Method.POST;
                    builder.url = ApiUrl.CRASH_URL.value;

                    OneTimeWorkRequest request = builder.build();
                    WorkManager.getInstance().enqueue(request);
                }
            }

            // all records are queued, so the file is removed.
            // a new crash creates the file again.
            SdkUtils.getFilesFile(crashHandler.context, "crash_log").delete();
        }
    }
}
