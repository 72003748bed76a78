/*
 * Watches the state of one add-subscriber work request and hands its output to
 * CampaignControllerImpl.handleSubscribeResponse once it succeeds. run must execute on the main
 * thread, where CampaignControllerImpl posts it, because it registers with observeForever.
 */
package app.campaign;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.support.annotation.Nullable;
import android.util.Log;

import androidx.work.WorkInfo;

public class SubscriptionResultObserver implements Runnable {
    public final CampaignControllerImpl campaign;
    public final LiveData liveData;

    public SubscriptionResultObserver(CampaignControllerImpl campaign, LiveData liveData) {
        this.campaign = campaign;
        this.liveData = liveData;
    }

    @Override
    public void run() {
        // observeForever binds the observer to no lifecycle, so each finished branch below removes
        // it; while the work is enqueued, blocked or running, it keeps listening.
        this.liveData.observeForever(new Observer() {
            @Override
            public void onChanged(@Nullable Object o) {

                // Only a SUCCEEDED state is handled. On failure or cancellation the observer is
                // only removed.
                WorkInfo info = (WorkInfo) o;

                if (info != null && info.getState() == WorkInfo.State.SUCCEEDED) {
                    Log.d("CampaignControllerImpl", "add work success");
                    // check response
                    String response = info.getOutputData().getString("response");

                    CampaignControllerImpl.handleSubscribeResponse(campaign, response);
                    liveData.removeObserver(this);
                } else if (info != null && info.getState().isFinished()) {

                    liveData.removeObserver(this);
                }
            }
        });
    }
}
