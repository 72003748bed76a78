package app.login;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.support.annotation.Nullable;

import androidx.work.WorkInfo;

/**
 * Posted to the main looper because LiveData.observeForever must be called on the main thread.
 */
public class WorkObserverTask implements Runnable {

    public final LoginTimeUpdater owner;
    public final LiveData liveData;

    public WorkObserverTask(LoginTimeUpdater updateLoginTask, LiveData liveData) {
        this.owner = updateLoginTask;
        this.liveData = liveData;
    }

    @Override
    public void run() {

        liveData.observeForever(new Observer<WorkInfo>() {

            @Override
            public void onChanged(@Nullable WorkInfo workInfo) {

                // The login time is saved only when the work succeeds; the observer stays
                // registered until the work has finished.
                if (workInfo != null && workInfo.getState() == WorkInfo.State.SUCCEEDED) {

                    LoginTimeUpdater.persistLoginTime(owner);
                    liveData.removeObserver(this);
                } else if (workInfo != null && workInfo.getState().isFinished()) {

                    liveData.removeObserver(this);
                }
            }
        });
    }
}
