/*
 * Describes one selectable personnel response status as read by Gson, with an ID, a label, a
 * dispatch code and a sort order.
 */
package mobi.zallenex.models;

import com.google.gson.annotations.SerializedName;

import mobi.zallenex.models.incident.DispatchStatus;

public class PersonnelResponseStatus {
    @SerializedName("statusID")
    private int statusID;
    @SerializedName("statusLabel")
    private String statusLabel;
    @SerializedName("statusDispatchCode")
    private String statusDispatchCode;
    @SerializedName("statusSortOrder")
    private int statusSortOrder;

    public int getStatusID() {
        return statusID;
    }

    public String getStatusLabel() {
        return statusLabel;
    }

    /**
     * Converts the stored code with DispatchStatus.valueOf, which needs the exact constant name.
     * An unknown code throws IllegalArgumentException. A null code, as the two-argument
     * constructor leaves it, throws NullPointerException.
     */
    public DispatchStatus getStatusDispatch() {
        return DispatchStatus.valueOf(statusDispatchCode);
    }

    public String getStatusDispatchCode() {
        return statusDispatchCode;
    }

    public int getStatusSortOrder() {
        return statusSortOrder;
    }

    /**
     * Leaves the dispatch code null and the sort order at 0.
     */
    public PersonnelResponseStatus(int statusID, String statusLabel) {
        this.statusID = statusID;
        this.statusLabel = statusLabel;
    }

    public PersonnelResponseStatus(int statusID, String statusLabel,
                                   String statusDispatchCode, int statusSortOrder) {
        this.statusID = statusID;
        this.statusLabel = statusLabel;
        this.statusDispatchCode = statusDispatchCode;
        this.statusSortOrder = statusSortOrder;
    }

    @Override
    public PersonnelResponseStatus clone() {
        return new PersonnelResponseStatus(getStatusID(),
                getStatusLabel(),
                getStatusDispatchCode(),
                getStatusSortOrder());
    }
}
