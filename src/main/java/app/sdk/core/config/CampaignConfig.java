package app.sdk.core.config;

/**
 * Configuration handed to CampaignControllerImpl with a subscription.
 */
public interface CampaignConfig {
    void execute();
}
