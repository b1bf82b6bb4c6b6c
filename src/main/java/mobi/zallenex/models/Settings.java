/*
 * Collects the device description and the per-category notification choices that Gson sends to and
 * reads from the server. The constructor fills in device facts: ID, type, model, OS release, app
 * version, locale and, when available, the carrier name. Each category option is stored as the
 * text "1" or "0". Every is/set pair converts through the two private helpers at the end, so a
 * missing or different value reads as off. Agency IDs, notifying agencies and verified responder
 * data are plain fields that callers set.
 */
package mobi.zallenex.models;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Locale;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.services.models.KnownResponder;
import mobi.zallenex.services.models.KnownResponderAgency;
import mobi.zallenex.utils.DeviceID;
import mobi.zallenex.utils.Util;

public class Settings {

    /**
     * Fields without an annotation are serialized under their own names, so renaming one changes
     * its JSON key.
     */
    String NotificationServiceID, AppVersion, DeviceModel, DeviceType, isGCM, Carrier, OSVersion;

    @SerializedName("AgencyID")
    String agenciesIds;
    @SerializedName("Locale")
    String userLocale;
    @SerializedName("DeviceID")
    String deviceId;

    @SerializedName("AgencyNotify")
    String agencyNotifications;

    @SerializedName("VerifiedResponder")
    KnownResponder knownResponder;
    /**
     * Starts as an empty list, so a new object serializes an empty array. setVerifiedAgencies can
     * replace it, including with null.
     */
    @SerializedName("IsVerified")
    ArrayList<KnownResponderAgency> verifiedAgencies = new ArrayList<>();

    /**
     * Each option below holds "1" for enabled and "0" for disabled. A null value, as on a new
     * object, reads as disabled.
     */
    @SerializedName("CPROption")            String cpr;

    @SerializedName("SFOption")             String structureFire;
    @SerializedName("WSFOption")            String workingStructureFire;
    @SerializedName("VEGOption")            String vegetationFire;
    @SerializedName("WVEGOption")           String workingVegetationFire;

    @SerializedName("RESOption")            String rescue;
    @SerializedName("TROption")             String technicalRescue;
    @SerializedName("WROption")             String waterRescue;

    @SerializedName("TCOption")             String trafficAccident;
    @SerializedName("TCEOption")            String expandedTrafficAccident;
    @SerializedName("HMROption")            String hazardousMaterial;

    @SerializedName("NEWSOption")           String news;
    @SerializedName("CERTOption")           String cert;


    @SerializedName("DISASTEROption")       String disaster;
    @SerializedName("AEOption")             String aircraftEmergency;
    @SerializedName("NDOption")             String naturalDisaster;
    @SerializedName("FLOption")             String flooding;
    @SerializedName("UEOption")             String utilityEmergency;
    @SerializedName("MCIOption")            String multipleCasualty;
    @SerializedName("AMAOption")            String autoAid;

    /**
     * Notification options, agency IDs and the service ID are left null here and must be set or
     * deserialized separately.
     */
    public Settings() {
        DeviceID deviceID = DeviceID.getDeviceID();

        this.deviceId = deviceID.toString();
        // isGCM is always sent as the text "1".
        this.isGCM = "1";
        this.DeviceType = "Android";
        this.DeviceModel = Util.getDeviceName();
        this.OSVersion = Build.VERSION.RELEASE;
        this.AppVersion = PulsepointApp.getVersionOfApp();
        this.userLocale = Locale.getDefault().toString();

        // Any exception from the telephony lookup is ignored and leaves Carrier null. Carrier also
        // stays null when no service is returned.
        try {
            TelephonyManager manager = (TelephonyManager) PulsepointApp.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null)
                this.Carrier = manager.getNetworkOperatorName();
        } catch (Exception e) {}
    }

    public String getAppVersion() {
        return AppVersion;
    }

    public String getNotificationServiceID() {
        return NotificationServiceID;
    }

    /**
     * This is the only place the service ID is set; the constructor leaves it null.
     */
    public void setNotificationServiceID(String newServiceId) {
        NotificationServiceID = newServiceId;
    }

    /**
     * CPR is read and written here but is not counted by hasANotificationSelected.
     */
    public boolean isCPR() {
        return getBooleanFromStringValue(cpr);
    }

    public void setCPR(boolean isEnabled) {
        cpr = getStringFromBooleanValue(isEnabled);
    }

    public boolean isStructureFire() {
        return getBooleanFromStringValue(structureFire);
    }

    public void setStructureFire(boolean isEnabled) {
        structureFire = getStringFromBooleanValue(isEnabled);
    }

    public boolean isWorkingStructureFire() {
        return getBooleanFromStringValue(workingStructureFire);
    }

    public void setWorkingStructureFire(boolean isEnabled) {
        workingStructureFire = getStringFromBooleanValue(isEnabled);
    }

    public boolean isVegetationFire() {
        return getBooleanFromStringValue(vegetationFire);
    }

    public void setVegetationFire(boolean isEnabled) {
        vegetationFire = getStringFromBooleanValue(isEnabled);
    }

    public boolean isWorkingVegetationFire() {
        return getBooleanFromStringValue(workingVegetationFire);
    }

    public void setWorkingVegetationFire(boolean isEnabled) {
        workingVegetationFire = getStringFromBooleanValue(isEnabled);
    }

    public boolean isTrafficAccident() {
        return getBooleanFromStringValue(trafficAccident);
    }

    public void setTrafficAccident(boolean isEnabled) {
        trafficAccident = getStringFromBooleanValue(isEnabled);
    }

    public boolean isExpandedTrafficAccident() {
        return getBooleanFromStringValue(expandedTrafficAccident);
    }

    public void setExpandedTrafficAccident(boolean isEnabled) {
        expandedTrafficAccident = getStringFromBooleanValue(isEnabled);
    }

    public boolean isHazardousMaterial() {
        return getBooleanFromStringValue(hazardousMaterial);
    }

    public void setHazardousMaterial(boolean isEnabled) {
        hazardousMaterial = getStringFromBooleanValue(isEnabled);
    }

    /**
     * News, like CERT and disaster below, is not counted by hasANotificationSelected.
     */
    public boolean isNews() {
        return getBooleanFromStringValue(news);
    }

    public void setNews(boolean isEnabled) {
        news = getStringFromBooleanValue(isEnabled);
    }

    public boolean isCERT() {
        return getBooleanFromStringValue(cert);
    }

    public void setCERT(boolean isEnabled) {
        cert = getStringFromBooleanValue(isEnabled);
    }

    public boolean isDisaster() {
        return getBooleanFromStringValue(disaster);
    }

    public void setDisaster(boolean isEnabled) {
        disaster = getStringFromBooleanValue(isEnabled);
    }

    public boolean isAircraftEmergency() {
        return getBooleanFromStringValue(aircraftEmergency);
    }

    public void setAircraftEmergency(boolean isEnabled) {
        aircraftEmergency = getStringFromBooleanValue(isEnabled);
    }

    public boolean isFlooding() {
        return getBooleanFromStringValue(flooding);
    }

    public void setFlooding(boolean isEnabled) {
        flooding = getStringFromBooleanValue(isEnabled);
    }

    public boolean isUtilityEmergency() {
        return getBooleanFromStringValue(utilityEmergency);
    }

    public void setUtilityEmergency(boolean isEnabled) {
        utilityEmergency = getStringFromBooleanValue(isEnabled);
    }

    public boolean isNaturalDisaster() {
        return getBooleanFromStringValue(naturalDisaster);
    }

    public void setNaturalDisaster(boolean isEnabled) {
        naturalDisaster = getStringFromBooleanValue(isEnabled);
    }

    public boolean isRescue() {
        return getBooleanFromStringValue(rescue);
    }

    public void setRescue(boolean isEnabled) {
        rescue = getStringFromBooleanValue(isEnabled);
    }

    public boolean isTechnicalRescue() {
        return getBooleanFromStringValue(technicalRescue);
    }

    public boolean isWaterRescue() {
        return getBooleanFromStringValue(waterRescue);
    }

    public void setTechnicalRescue(boolean isEnabled) {
        technicalRescue = getStringFromBooleanValue(isEnabled);
    }

    public void setWaterRescue(boolean isEnabled) {
        waterRescue = getStringFromBooleanValue(isEnabled);
    }

    public boolean isMultiCasualty() {
        return getBooleanFromStringValue(multipleCasualty);
    }

    public void setMultiCasualty(boolean isEnabled) {
        multipleCasualty = getStringFromBooleanValue(isEnabled);
    }

    public boolean isAutoAid() {
        return getBooleanFromStringValue(autoAid);
    }

    public void setAutoAid(boolean isEnabled) {
        autoAid = getStringFromBooleanValue(isEnabled);
    }

    public void setVerifiedAgencies(ArrayList<KnownResponderAgency> agencies) {
        this.verifiedAgencies = agencies;
    }

    public void setKnownResponder(KnownResponder responder) {
        this.knownResponder = responder;
    }

    public KnownResponder getKnownResponder() {
        return knownResponder;
    }

    public ArrayList<KnownResponderAgency> getVerifiedAgencies() {
        return verifiedAgencies;
    }

    /**
     * Concatenating with "" turns a null field into the text "null" instead of returning null.
     */
    public String getAgenciesIds() {
        return "" + agenciesIds;
    }

    public void setAgenciesIds(String ids) {
        this.agenciesIds = ids;
    }

    public String getAgenciesWithNotificationsEnabled() {
        return agencyNotifications;
    }

    /**
     * Stored as one string, exactly as given; hasAnAgencyNotificationSelected only tests that it
     * is non-empty.
     */
    public void setAgenciesWithNotificationsEnabled(String ids) {
        this.agencyNotifications = ids;
    }

    /**
     * True for any non-null, non-empty string; a string of spaces counts as selected.
     */
    public boolean hasAnAgencyNotificationSelected() {
        return getAgenciesWithNotificationsEnabled() != null
                && !getAgenciesWithNotificationsEnabled().isEmpty();
    }

    /**
     * Checks sixteen category options and leaves out CPR, news, CERT and disaster. A settings
     * object with only those four enabled therefore returns false.
     */
    public boolean hasANotificationSelected() {
        return isTechnicalRescue() || isWaterRescue() || isAircraftEmergency() || isAutoAid() ||
                isFlooding() || isHazardousMaterial() ||
                isMultiCasualty() || isNaturalDisaster() || isRescue() || isStructureFire() ||
                isUtilityEmergency() || isVegetationFire() || isWorkingStructureFire() ||
                isWorkingVegetationFire() || isTrafficAccident() || isExpandedTrafficAccident();
    }

    /**
     * Inverse of the helper below: true becomes "1" and false becomes "0".
     */
    private String getStringFromBooleanValue(boolean value) {
        return value ? "1" : "0";
    }

    /**
     * Only the exact text "1" is true; "0", null, "true" and " 1" are all false.
     */
    private boolean getBooleanFromStringValue(String value) {
        return value != null && value.equals("1");
    }
}
