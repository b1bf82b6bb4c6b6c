/*
 * Holds one agency's profile as Gson deserializes it from the JSON keys in the @SerializedName
 * annotations, and gives it to the app through getters, has* checks and a few helpers. Social
 * handles are stored bare and turned into full profile URLs by MessageFormat, so each get*URL call
 * is meant to follow its matching has* check. Identity rests on agencyId (equals and hashCode),
 * while sort order rests on agencyName (compareTo). Static helpers look up a loaded agency's time
 * zone through PulsepointApp, join the served cities into one upper-case line, and copy a
 * RoamingAgency field by field into a plain Agency.
 */
package mobi.zallenex.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.List;
import java.util.TimeZone;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.utils.Util;

public class Agency implements Serializable, Comparable<Agency> {

    /**
     * Fixed stream version so that serialized agencies stay readable while the field set is
     * unchanged.
     */
    private static final long serialVersionUID = -4946734565657545988L;

    /**
     * agencyId is the key for equals, hashCode and the PulsepointApp lookup; id is a separate
     * value that is only passed through.
     */
    @SerializedName("agencyid")   String agencyId;
    @SerializedName("id")   String id;

    @SerializedName("agencyname") String agencyName;
    @SerializedName("agency_initials")   String initial;
    @SerializedName("short_agencyname") String shortName;
    @SerializedName("livestreamurl")   String radioFeedUrl;

    /**
     * Social Media URLs
     */
    @SerializedName("facebookname")   String facebookUserName;
    @SerializedName("flickrusername")   String flickrUserName;
    @SerializedName("twittername")   String twitterUserName;
    @SerializedName("instagramname")   String instagramUserName;
    @SerializedName("linkedinname")   String linkedinUserName;
    @SerializedName("youtubeURL")   String youtubeURL;
    @SerializedName("agency_website")   String agencyWebsite;

    @SerializedName("public_email")   String agencyEmail;
    @SerializedName("splashscreen")   String splashScreenImage;

    @SerializedName("agencyimage")   String agencyLogo;
    @SerializedName("sponsorimage")   String sponsorImage;

    @SerializedName("cities_served")   List<AgencyCity> servedCities;
    @SerializedName("agency_description")   String description;

    @SerializedName("agency_longitude")   private double longitude;
    @SerializedName("agency_latitude")   private double latitude;

    @SerializedName("live_radio")   private List<RadioFeed> radioFeeds;

    /**
     * Gson fills this from an int flag, and only the value 1 counts as true in isCprOnly.
     */
    @SerializedName("cpr_only")   private int cprOnly = 0;

    /**
     * Like cprOnly, only the value 1 makes hasUnitLegend return true.
     */
    @SerializedName("has_unit_legend")   private int hasUnitLegend = 0;

    @SerializedName("timezone")   String timezone;

    public String getAgencyId() {return agencyId;}

    public String getAgencyName() {
        return agencyName;
    }

    public String getRadioFeedUrl() {
        return radioFeedUrl;
    }

    public boolean hasFlickrURL() {
        return flickrUserName != null;
    }

    public String getFlickrUserName() {
        return flickrUserName;
    }

    public boolean hasFacebookURL() {
        return facebookUserName != null;
    }

    public String getFacebookURL() {
        // MessageFormat writes a null argument as the text "null", so without the hasFacebookURL
        // check this would build a link to a nonexistent profile; the same holds for every other
        // URL getter below.
        return MessageFormat.format("https://www.facebook.com/{0}", facebookUserName);
    }

    public boolean hasInstagramURL() {
        return instagramUserName != null;
    }

    public String getInstagramURL() {
        return MessageFormat.format("https://www.instagram.com/{0}", instagramUserName);
    }

    public boolean hasTwitterURL() {
        return twitterUserName != null;
    }

    public String getTwitterURL() {
        return MessageFormat.format("https://www.twitter.com/{0}", twitterUserName);
    }

    public boolean hasYoutubeURL() {
        return youtubeURL != null;
    }

    public String getYoutubeURL() {
        return MessageFormat.format("https://www.youtube.com/{0}", youtubeURL);
    }

    public boolean hasLinkedinURL() {
        return linkedinUserName != null;
    }

    public String getLinkedInURL() {
        return MessageFormat.format("https://www.linkedin.com/company/{0}", linkedinUserName);
    }

    public boolean hasAgencyEmail() {
        return agencyEmail != null;
    }

    public String getAgencyEmail() {
        return agencyEmail;
    }

    public boolean hasAgencyWebsite() {
        return agencyWebsite != null;
    }

    public String getAgencyWebsite() {
        return agencyWebsite;
    }

    public String getAgencySplashImage() {
        return splashScreenImage;
    }

    @Override
    public boolean equals(Object obj) {
        // Two agencies are equal when their agencyId strings match, whatever their other fields
        // hold.
        return obj instanceof Agency
                && agencyId.equals(((Agency) obj).getAgencyId());
    }

    @Override
    public int hashCode() {
        // Hashes the same agencyId that equals compares, so equal agencies land in the same hash
        // bucket.
        return agencyId != null ? agencyId.hashCode() : 0;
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

    public boolean isCprOnly() {
        return cprOnly == 1;
    }

    public boolean hasUnitLegend () { return hasUnitLegend == 1; }

    public String getTimezone() {
        return timezone;
    }

    public boolean canPlayRadio(){
        // True only when the feed list is neither null nor empty; getRadioFeedsFirstURL relies on
        // this being checked first.
        return !Util.isNullOrEmpty(getRadioFeeds());
    }

    public Agency.RadioFeed getRadioFeedsFirstURL(){
        // Returns the first feed object, not a URL string; callers read getUrl from it.
        return getRadioFeeds().get(0);
    }

    /**
     * Helper methods
     */

    public static TimeZone getAgencyTimeZone(String agencyId){
        // Returns null when no loaded agency has this ID. For an unknown zone ID,
        // TimeZone.getTimeZone falls back to GMT instead of returning null.
        Agency agency = PulsepointApp.getMyAgencyById(agencyId);
        if(agency!=null){
            return TimeZone.getTimeZone(agency.getTimezone());
        }
        return null;
    }

    public static String getServedCitiesAsString(Agency agency){
        // Joins the cities with ", " and no trailing separator, for example Oakland and Berkeley
        // give "OAKLAND, BERKELEY", and an empty list gives "".
        StringBuilder stringBuilderBuilder = new StringBuilder();
        int agencyCityCount = agency.getServedCities().size();
        for(int i =0; i<agencyCityCount;i++){
            stringBuilderBuilder.append(agency.getServedCities().get(i).getAgencyCity().toUpperCase());
            // The separator is skipped only after the last index, so one city gives just its name.
            if(i!=(agencyCityCount-1)){
                stringBuilderBuilder.append(", ");
            }
        }
        return stringBuilderBuilder.toString();
    }

    /**
     * Inner, non-static class, so each instance is tied to an enclosing Agency.
     */
    public class AgencyCity implements Serializable {

        private static final long serialVersionUID = -983759565657545988L;

        @SerializedName("City") String agencyCity;

        public String getAgencyCity() {
            return agencyCity;
        }

    }

    public class RadioFeed implements Serializable {

        private static final long serialVersionUID = -4946734565111111096L;

        @SerializedName("Name") String name;
        @SerializedName("URL") String url;
        @SerializedName("Description") String description;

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

    }

    @Override
    public int compareTo(Agency agency) {
        // Uses case-sensitive name order, which does not match equals: two agencies with different
        // IDs but the same name compare as 0.
        return getAgencyName().compareTo(agency.getAgencyName());
    }

    /**
     * Copies every field of a RoamingAgency into a new Agency; the subclass can read these
     * package-private fields directly.
     */
    public static Agency clone(RoamingAgency agency) {
        Agency cloneAgency = new Agency();

        cloneAgency.agencyId = agency.agencyId;
        cloneAgency.id = agency.id;
        cloneAgency.agencyName = agency.agencyName;
        cloneAgency.initial = agency.initial;
        cloneAgency.shortName = agency.shortName;
        cloneAgency.radioFeedUrl = agency.radioFeedUrl;
        cloneAgency.flickrUserName = agency.flickrUserName;
        cloneAgency.facebookUserName = agency.facebookUserName;
        cloneAgency.twitterUserName = agency.twitterUserName;
        cloneAgency.instagramUserName = agency.instagramUserName;
        cloneAgency.linkedinUserName = agency.linkedinUserName;
        cloneAgency.youtubeURL = agency.youtubeURL;
        cloneAgency.agencyWebsite = agency.agencyWebsite;
        cloneAgency.agencyEmail = agency.agencyEmail;
        cloneAgency.splashScreenImage = agency.splashScreenImage;
        cloneAgency.agencyLogo = agency.agencyLogo;
        cloneAgency.sponsorImage = agency.sponsorImage;
        // Lists are assigned by reference, so the copy and the source share the same served-city
        // and radio-feed list objects.
        cloneAgency.servedCities = agency.servedCities;
        cloneAgency.description = agency.description;
        cloneAgency.latitude = agency.getLatitude();
        cloneAgency.longitude = agency.getLongitude();
        cloneAgency.radioFeeds = agency.getRadioFeeds();
        // Rebuilt from the boolean, so the copy holds only 0 or 1; a stored 2 would read as false
        // and become 0.
        cloneAgency.cprOnly = agency.isCprOnly() ? 1 : 0;
        cloneAgency.hasUnitLegend = agency.hasUnitLegend() ? 1 : 0;
        cloneAgency.timezone = agency.timezone;

        return cloneAgency;
    }

}
