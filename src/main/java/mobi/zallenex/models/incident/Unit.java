/*
 * Represents one responding unit and sorts its dispatch status string into six display categories:
 * dispatched, en route, on scene, transporting, transport arrived and cleared. dispatchStatus
 * converts the string to a DispatchStatus constant. The is-methods, the sort key and the category
 * description all branch on that same grouping, so they have to stay in step when the set of
 * statuses changes.
 */
package mobi.zallenex.models.incident;

import android.content.Context;
import android.text.style.ForegroundColorSpan;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

import mobi.zallenex.R;

public class Unit implements Serializable {
    @SerializedName("UnitID")
    String id;
    @SerializedName("PulsePointDispatchStatus")
    String status;
    @SerializedName("UnitClearedDateTime")
    Date time;
    @SerializedName("TransportLocation")
    String transportLocation;

    public String getStatus() {return status;}

    public String getId() {return id;}

    public Date getTime() {return time;}

    public String getDisplayText() {
        return DispatchStatus.getPrefix(getStatus()) + getId();
    }

    public ForegroundColorSpan getDisplayColor() {
        return new ForegroundColorSpan(DispatchStatus.getColor(getStatus()));
    }

    /**
     * Always uses the color for status "CL", regardless of the unit's own status.
     */
    public ForegroundColorSpan getClearedColor() {
        return new ForegroundColorSpan(DispatchStatus.getColor("CL"));
    }

    public String getTransportLocation() {
        return transportLocation;
    }

    public boolean isDispatched() { 
        return dispatchStatus() == DispatchStatus.DP || dispatchStatus() == DispatchStatus.AK; 
    }
    
    public boolean isOnScene() { 
        return dispatchStatus() == DispatchStatus.SG || dispatchStatus() == DispatchStatus.OS || dispatchStatus() == DispatchStatus.AE; 
    }
    
    public boolean isEnroute() { 
        return dispatchStatus() == DispatchStatus.ER; 
    }
    
    public boolean isTransport() { 
        return dispatchStatus() == DispatchStatus.TR; 
    }
    
    public boolean isTransportArrived() { 
        return dispatchStatus() == DispatchStatus.TA; 
    }

    /**
     * A unit counts as cleared when none of the five active groups match, so any status outside
     * them, including an unknown or null one, is cleared.
     */
    public boolean isCleared() {
        return !isDispatched() && !isOnScene() && !isEnroute() && !isTransport() && !isTransportArrived();
    }

    /**
     * valueOf throws on null and on any string that names no constant. Both fall back to AQ, which
     * lies outside every active group, so such a unit lands in the cleared category and in sort
     * bucket 5.
     */
    private DispatchStatus dispatchStatus() {
        DispatchStatus status;
        try {
            status = DispatchStatus.valueOf(this.getStatus());
        } catch (Exception e) {
            status = DispatchStatus.AQ;
        }
        return status;
    }

    /**
     * A key is the category digit, a dash and the id, compared as strings. An en-route unit "E12"
     * gives "1-E12", which sorts after any dispatched unit ("0-...") and before on-scene units.
     * Ids within a category compare character by character, so "E12" comes before "E2".
     */
    public String getCategorySortKey() {
        switch (dispatchStatus()) {
            case DP:
            case AK:
                return "0-" + this.getId();
            case ER:
                return "1-" + this.getId();
            case SG:
            case OS:
            case AE:
                return "2-" + this.getId();
            case TR:
                return "3-" + this.getId();
            case TA:
                return "4-" + this.getId();
            default:
                return "5-" + this.getId();
        }
    }
    
    /**
     * Uses the same groups as getCategorySortKey, so a unit's heading matches its sort bucket. The
     * default branch covers AQ and any other status not listed.
     */
    public String categoryDescription(Context context) {
        switch (dispatchStatus()) {
            case DP:
            case AK:
                return context.getString(R.string.Respond_UnitStatusLegend_Dispatched);
            case ER:
                return context.getString(R.string.Respond_UnitStatusLegend_Enroute);
            case SG:
            case OS:
            case AE:
                return context.getString(R.string.Respond_UnitStatus_Onscene);
            case TR:
                return context.getString(R.string.Respond_UnitStatusLegend_Transport);
            case TA:
                return context.getString(R.string.Respond_UnitStatusLegend_TransportArrived);
            default:
                return context.getString(R.string.Respond_UnitStatus_Cleared);
        }
    }
}
