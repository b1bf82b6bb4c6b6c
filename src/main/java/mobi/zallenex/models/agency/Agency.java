/*
 * Gson maps each JSON key named in @SerializedName onto a field of this agency model. Getters
 * expose those fields, with a few reshaped on the way out. Integer flags count as true only when
 * they equal 1. Social handles are inserted into fixed site URLs with MessageFormat. Equality and
 * hashing use agencyId alone, and the natural order is by agency name. The inner AgencyCity and
 * RadioFeed types hold the served-city and live-radio entries. getAgencyTimeZone resolves an id
 * through the app's list of the user's agencies.
 */
package mobi.zallenex.models.agency;

import com.google.gson.annotations.SerializedName;

import java.text.MessageFormat;
import java.util.List;
import java.util.TimeZone;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.utils.Util;

@SuppressWarnings("unused")
public class Agency implements java.io.Serializable, Comparable<Agency> {
    /**
     * Fixed so that instances written with Java serialization stay readable while this value is
     * unchanged.
     */
    private static final long serialVersionUID = -4946734565657545988L;

    @SerializedName("agencyid")
    String agencyId;

    @SerializedName("id")
    String id;

    @SerializedName("short_agencyname")
    String shortName;

    @SerializedName("agencyname")
    String agencyName;

    @SerializedName("agency_initials")
    String initial;

    @SerializedName("timezone")
    String timezone;

    /**
     * Gson builds the object through the implicit no-arg constructor, so the field initialiser
     * leaves 0 (false) when the key is absent; the matching is/has methods treat only 1 as true.
     */
    @SerializedName("cpr_only")
    private int cprOnly = 0;

    @SerializedName("testagency")
    private int testAgency = 0;

    @SerializedName("has_unit_legend")
    private int hasUnitLegend = 0;

    @SerializedName("has_stations")
    private int hasStations = 0;

    @SerializedName("has_unit_groups")
    private int hasUnitGroups = 0;

    @SerializedName("agencyimage")
    String agencyLogo;

    @SerializedName("sponsorimage")
    String sponsorImage;

    @SerializedName("public_email")
    String agencyEmail;

    @SerializedName("agency_website")
    String agencyWebsite;

    /**
     * Each entry wraps one city name read from the "City" key.
     */
    @SerializedName("cities_served")
    List<AgencyCity> servedCities;

    @SerializedName("agency_description")
    String description;

    /**
     * Null when the key is absent; canPlayRadio and getRadioFeedsFirstURL guard against both null
     * and empty.
     */
    @SerializedName("live_radio")
    private List<RadioFeed> radioFeeds;

    @SerializedName("livestreamurl")
    String radioFeedUrl;

    /**
     * Holds a path fragment, not a full link; getYoutubeURL appends it to the youtube.com root.
     */
    @SerializedName("youtubeURL")
    String youtubeURL;

    @SerializedName("facebookname")
    String facebookUserName;

    @SerializedName("flickrusername")
    String flickrUserName;

    @SerializedName("instagramname")
    String instagramUserName;

    @SerializedName("twittername")
    String twitterUserName;

    @SerializedName("linkedinname")
    String linkedinUserName;

    @SerializedName("agency_latitude")
    private double latitude;

    @SerializedName("agency_longitude")
    private double longitude;

    public String getAgencyId() {
        return agencyId;
    }

    public String getAgencyName() {
        return agencyName;
    }

    public String getRadioFeedUrl() {
        return radioFeedUrl;
    }

    /**
     * Only null counts as absent here, so an empty handle still reports true.
     */
    public boolean hasFlickrURL() {
        return this.flickrUserName != null;
    }

    public String getFlickrUserName() {
        return this.flickrUserName;
    }

    public boolean hasFacebookURL() {
        return this.facebookUserName != null;
    }

    /**
     * MessageFormat substitutes the handle for {0}; a null handle formats as the text "null", so
     * the result is meaningful only when hasFacebookURL is true.
     */
    public String getFacebookURL() {
        return MessageFormat.format("https://www.facebook.com/{0}", facebookUserName);
    }

    public boolean hasInstagramURL() {
        return this.instagramUserName != null;
    }

    public String getInstagramURL() {
        return MessageFormat.format("https://www.instagram.com/{0}", instagramUserName);
    }

    public boolean hasTwitterURL() {
        return this.twitterUserName != null;
    }

    public String getTwitterURL() {
        return MessageFormat.format("https://www.twitter.com/{0}", twitterUserName);
    }

    public boolean hasYoutubeURL() {
        return this.youtubeURL != null;
    }

    public String getYoutubeURL() {
        return MessageFormat.format("https://www.youtube.com/{0}", youtubeURL);
    }

    public boolean hasLinkedinURL() {
        return this.linkedinUserName != null;
    }

    public String getLinkedInURL() {
        return MessageFormat.format("https://www.linkedin.com/company/{0}", linkedinUserName);
    }

    public boolean hasAgencyEmail() {
        return this.agencyEmail != null;
    }

    public String getAgencyEmail() {
        return this.agencyEmail;
    }

    public boolean hasAgencyWebsite() {
        return this.agencyWebsite != null;
    }

    public String getAgencyWebsite() {
        return this.agencyWebsite;
    }

    /**
     * Joins the upper-cased city names with ", " and no trailing separator, e.g. cities "Dublin"
     * and "Oakland" give "DUBLIN, OAKLAND"; an empty list gives "", and servedCities must be
     * non-null.
     */
    public static String getServedCitiesAsString(Agency agency) {
        StringBuilder sb = new StringBuilder();
        int citiesServedCount = agency.getServedCities().size();
        for (int i = 0; i < citiesServedCount; i++) {
            sb.append(agency.getServedCities().get(i).getAgencyCity().toUpperCase());
            if (i != (citiesServedCount - 1)) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Agencies are equal when their agency ids match, whatever else differs; the left side
        // reads the field, but the right side calls getAgencyId, so subclasses that override it
        // compare by their computed value.
        return (o instanceof Agency) && agencyId.equals(((Agency) o).getAgencyId());
    }

    @Override
    public int hashCode() {
        // Hashes the same field equals reads, with 0 for null, so equal agencies share a hash.
        return agencyId == null ? 0 : agencyId.hashCode();
    }

    public String getInitial() {
        return initial;
    }

    public String getShortName() {
        return shortName;
    }

    public String getId() {
        return id;
    }

    public String getAgencyLogo() {
        return agencyLogo;
    }

    public String getSponsorImage() {
        return sponsorImage;
    }

    public List<AgencyCity> getServedCities() {
        return servedCities;
    }

    public String getDescription() {
        return description;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public List<RadioFeed> getRadioFeeds() {
        return radioFeeds;
    }

    public void setRadioFeeds(List<RadioFeed> radioFeeds) {
        this.radioFeeds = radioFeeds;
    }

    /**
     * Any value other than 1, including 0 and 2, reads as false.
     */
    public boolean isCprOnly() {
        return cprOnly == 1;
    }

    public boolean isTestAgency() {
        return testAgency == 1;
    }

    public boolean hasUnitLegend() {
        return hasUnitLegend == 1;
    }

    public boolean hasStations() {
        return hasStations == 1;
    }

    public boolean hasUnitGroups() {
        return hasUnitGroups == 1;
    }

    public String getTimezone() {
        return timezone;
    }

    public boolean canPlayRadio() {
        return !Util.isNullOrEmpty(getRadioFeeds());
    }

    @Override
    public int compareTo(Agency o) {
        // Uses case-sensitive String.compareTo, so "Alpha" sorts before "Beta", but "Zeta" sorts
        // before "alpha" because upper-case letters rank lower.
        return getAgencyName().compareTo(o.getAgencyName());
    }

    /**
     * Returns the whole first feed object rather than a URL string, or null when there are no
     * feeds.
     */
    public RadioFeed getRadioFeedsFirstURL() {
        if (canPlayRadio()) {
            return getRadioFeeds().get(0);
        }
        return null;
    }

    // Time zone of one of the user's agencies, or null if the id is not among them
    public static TimeZone getAgencyTimeZone(String agencyId) {
        Agency agency = PulsepointApp.getMyAgencyById(agencyId);
        if (agency != null) {
            // An id string TimeZone does not recognise yields GMT rather than null.
            return TimeZone.getTimeZone(agency.getTimezone());
        }
        return null;
    }

    /**
     * Inner class holding one served city name.
     */
    public class AgencyCity implements java.io.Serializable {
        public String getAgencyCity() {
            return agencyCity;
        }

        private static final long serialVersionUID = -983759565657545988L;

        @SerializedName("City")
        String agencyCity;
    }

    /**
     * Inner class for one live-radio entry, with its name, stream URL and description taken from
     * the "Name", "URL" and "Description" keys.
     */
    public class RadioFeed implements java.io.Serializable {
        public RadioFeed(String name, String url, String description) {
            this.name = name;
            this.url = url;
            this.description = description;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        private static final long serialVersionUID = -4946734565111111096L;

        @SerializedName("URL")
        String url;

        @SerializedName("Name")
        String name;

        @SerializedName("Description")
        String description;
    }
}
