package mobi.zallenex.models.verifiedresponder;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Filled by Gson from JSON, or rebuilt from a Parcel; the Parcel holds id, label, agencyId and
 * units, in that order.
 */
public class VRUnitGroup implements Parcelable {

    /*
       Private fields.
     */
    @SerializedName("groupID")
    private String id;

    @SerializedName("groupLabel")
    private String label;

    @SerializedName("agencyID")
    private String agencyId;

    @SerializedName("units")
    private ArrayList<String> units;

    /**
     * Constructor, used for parcelable.
     * @param in Parcelable instatnce.
     */
    public VRUnitGroup(Parcel in) {
        super();
        id = in.readString();
        label = in.readString();
        agencyId = in.readString();
        // Reads must follow the exact order written in writeToParcel; changing one side alone
        // shifts every field.
        units = in.createStringArrayList();
    }

    /**
     * Gets the list of vru serialNumbers
     * associated with this group,
     * @return The list of serialnumbers.
     */
    public ArrayList<String> getUnits() { return units; }

    /**
     * Gets the group Id.
     * @return The group Id.
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the label.
     * @return Label.
     */
    public String getLabel() {
        return label;
    }

    /**
     * The associated agency.
     * @return The agencyId.
     */
    public String getAgencyId() {
        return agencyId;
    }

    /**
     * Parcelable Creator
     */
    public static final Creator<VRUnitGroup> CREATOR            = new Creator<VRUnitGroup>() {
        @Override
        public VRUnitGroup createFromParcel(final Parcel source) {
            return new VRUnitGroup(source);
        }

        @Override
        public VRUnitGroup[] newArray(final int size) {
            return new VRUnitGroup[size];
        }
    };

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.id);
        dest.writeString(this.label);
        dest.writeString(this.agencyId);
        // Null units are written as an empty list, so after a Parcel round trip getUnits returns
        // an empty list, while a Gson-built instance may still return null.
        if (units == null) {
            dest.writeStringList(new ArrayList<>());
        } else {
            dest.writeStringList(units);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
