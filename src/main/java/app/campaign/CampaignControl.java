/*
 * Declares no members of its own and only inherits those of Task.
 */
package app.campaign;

import app.sdk.core.common.Task;

public interface CampaignControl extends Task {
}
