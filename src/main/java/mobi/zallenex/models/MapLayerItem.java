/*
 * Holds one map layer item as Gson reads it from the keys in the annotations, together with its
 * attachments and related records. Query methods filter the raw lists. getIncidentRelatedData
 * keeps only related records typed "Incident", and hasLineVisible builds on that list.
 * hasOnePrePlan and hasOneImage inspect the attachment list by its type text. The nested
 * Attachment type decides how a file is named and fetched, and it can pass through an Android
 * Parcel using one field order shared by its Parcel constructor and writeToParcel.
 */
package mobi.zallenex.models;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import mobi.zallenex.services.RestClient;
import mobi.zallenex.utils.Util;

public class MapLayerItem implements MapItem {

    @SerializedName("ID")   private String id;
    @SerializedName("ItemName") private String itemName;
    @SerializedName("LatitudeLongitude")    private String latlng;
    @SerializedName("AgencyID") private String agencyID;
    @SerializedName("ItemID")   private String itemID;
    @SerializedName("Icon") private String icon;
    @SerializedName("Info") protected HashMap<String, String> info;

    @SerializedName("Attachments")  private ArrayList<Attachment> attachmentList;
    @SerializedName("RelatedData")  private ArrayList<RelatedData> relatedData;
    /**
     * Parsed by Gson into a Date; getPrettyLastUpdated passes it to Util for display.
     */
    @SerializedName("Updated")  private Date lastUpdated;

    public String getId() {
        return id;
    }

    public String getLatLng() {
        return latlng;
    }

    public String getName() {
        return itemName;
    }

    public HashMap<String, String> getInfo() {
        return info;
    }

    public String getIconType() {
        return icon;
    }

    public ArrayList<Attachment> getAttachments() {
        return attachmentList;
    }

    /**
     * Returns true as soon as one incident-typed related record has its line flag set. With no
     * related data the filtered list is empty and the result is false.
     */
    public boolean hasLineVisible() {
        for(RelatedData d : getIncidentRelatedData())
            if(d.showLine())
                return true;
        
        return false;
    }

    public ArrayList<RelatedData> getRelatedData() {
        return relatedData;
    }

    /**
     * Builds a fresh list on each call. Callers get an empty list rather than null when related
     * data is absent, and changing the result does not touch the stored list.
     */
    public ArrayList<RelatedData> getIncidentRelatedData() {
        ArrayList<RelatedData> data = new ArrayList<>();

        if(getRelatedData() != null) {
            for (RelatedData item : getRelatedData()) {
                if (item.isIncidentType())
                    data.add(item);
            }
        }

        return data;
    }

    public String getPrettyLastUpdated() {
        return Util.formatPrettyTimeSpan(lastUpdated);
    }

    /**
     * True only for exactly one attachment whose type contains "pdf", the same test that
     * Attachment.isPrePlan uses. Zero attachments or two attachments give false.
     */
    public boolean hasOnePrePlan() {
        return attachmentList != null && attachmentList.size() == 1
                && attachmentList.get(0).type.contains("pdf");
    }

    // only counts when there is no related data
    public boolean hasOneImage() {
        // Example: if the related data holds one record, this returns false even when the single
        // attachment is a png.
        if(getRelatedData() == null || getRelatedData().isEmpty())
            return attachmentList != null && attachmentList.size() == 1
                    && attachmentList.get(0).isImageType();

        return false;
    }

    public static class RelatedData {

        @SerializedName("ID")
        public String id;
        @SerializedName("Type")
        public String type;
        @SerializedName("ShowLine")
        public boolean showLine;

        public String getId() {
            return id;
        }

        /**
         * The match is exact and case-sensitive, so a type of "incident" is not counted.
         */
        public boolean isIncidentType() {
            return type.equals("Incident");
        }

        public boolean showLine() {
            return showLine;
        }
    }

    public static class Attachment implements Parcelable {
        @SerializedName("File")
        public String file;
        @SerializedName("Name")
        public String name;
        @SerializedName("Type")
        public String type;
        @SerializedName("Refresh")
        public Integer refresh;

        public String getName() {
            return name;
        }

        public boolean isPrePlan() {
            return type.contains("pdf");
        }

        public boolean isMediaType() {
            return isImageType() || isVideoType();
        }

        /**
         * A type containing "mpeg" counts as video, and isMediaType accepts it alongside the image
         * types.
         */
        public boolean isVideoType() {
            return type.contains("mpeg");
        }

        public boolean isImageType() {
            return type.contains("jpeg")
                    || type.contains("jpg")
                    || type.contains("png");
        }

        private boolean isDirectLink() {
            return file.startsWith("https://");
        }

        public boolean hasRefresh() {
            return refresh != null && refresh > 0;
        }

        /**
         * Direct links are returned unchanged. Otherwise RestClient builds the URL from the file
         * name with its extension added; for example, file "abc" with type "image/png" is passed
         * as "abc.png".
         */
        public String getMediaURL(Activity context) {
            return isDirectLink() ? file
                    : RestClient.getPulsePointImageURL(getFileName(), context, 110);
        }

        /**
         * The checks run in order, so a type containing both "jpg" and "png" gets ".jpg". A type
         * that matches none of them, such as one containing "mpeg", leaves the name without an
         * extension.
         */
        public String getFileName() {
            return type.contains("jpeg") || type.contains("jpg") ? file + ".jpg"
                    : type.contains("png") ? file + ".png"
                    : type.contains("pdf") ? file + ".pdf"
                    : file;
        }

        /**
         * Reads the four fields in the same order writeToParcel writes them, and changing either
         * order corrupts restored objects. The int is always read, so an attachment written with
         * no refresh comes back with refresh -1, which hasRefresh still reports as false.
         */
        public Attachment(Parcel in) {
            file = in.readString();
            name = in.readString();
            type = in.readString();
            refresh = in.readInt();
        }

        public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
            @Override
            public Attachment createFromParcel(Parcel in) {
                return new Attachment(in);
            }

            @Override
            public Attachment[] newArray(int size) {
                return new Attachment[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(file);
            dest.writeString(name);
            dest.writeString(type);
            // A null or non-positive refresh is written as -1, because writeInt takes a primitive
            // and unboxing a null Integer would throw.
            if(hasRefresh())
                dest.writeInt(refresh);
            else
                dest.writeInt(-1);
        }
    }
}
