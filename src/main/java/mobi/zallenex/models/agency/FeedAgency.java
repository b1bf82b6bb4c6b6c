/*
 * Agency with the id "-1" that takes its agency id from the app settings instead of its field.
 */
package mobi.zallenex.models.agency;

import mobi.zallenex.managers.AppSettingsManager;

public class FeedAgency extends Agency {

    public FeedAgency() {
        this.id = "-1";
    }

    @Override
    public String getAgencyId() {
        // The id is read again on each call, so it always follows the current setting.
        return AppSettingsManager.getMyFeedAgencyIDs();
    }
}
