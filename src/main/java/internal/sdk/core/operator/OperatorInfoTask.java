package internal.sdk.core.operator;

import android.content.Context;

import app.sdk.core.config.CampaignConfig;

/**
 * Campaign config of a subscription. The context is not stored: the operator name is sent and
 * stored by CampaignControllerImpl.handleSubscribeResponse.
 */
public class OperatorInfoTask implements CampaignConfig {

    public OperatorInfoTask(Context context) {
    }

    @Override
    public void execute() {
    }
}
