/*
 * Agency whose only assigned value is the id "-2".
 */
package mobi.zallenex.models.agency;

public class OnDutyFeedAgency extends Agency {
    public OnDutyFeedAgency() {
        this.id = "-2";
    }
}
