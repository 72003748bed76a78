package app.sdk.core.subscribe;

/**
 * Run by CampaignControllerImpl once the add-subscriber request has succeeded.
 */
public interface SubscribeManager {
    void execute();
}
