/*
 * Mutable set of flags, one per incident kind a user can subscribe to, plus the device's push
 * registration id. The empty constructor leaves every flag false and the id null. The
 * SharedPreferences constructor reads each flag under its "notification." key, defaulting to
 * false, and takes the id from C2dmUtil instead of from preferences. Setters change only this
 * object and write nothing back to storage.
 */
package mobi.zallenex.preferences;

import android.content.SharedPreferences;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.c2dm.C2dmUtil;

public class NotificationPreferences {


    private boolean CPR;
    /**
     * Holds the structure fire setting, read from "notification.structure.fire".
     */
    private boolean structureFile;
    private boolean workingStructreFire;
    private boolean vegetationFire;
    private boolean workingVegetationFire;
    /**
     * Holds the traffic collision setting, read from "notification.vihicle.accident".
     */
    private boolean vihicleAccident;
    private boolean expandedVihicleAccident;
    private boolean technicalRescue;
    private boolean news;
    private boolean CERT;
    private boolean disaster;
    private boolean hazardousMaterials;

    /**
     * Not stored in these preferences; it comes from C2dmUtil and can be overridden with the
     * setter.
     */
    private String registrationId;

    public NotificationPreferences() {}

    public NotificationPreferences(SharedPreferences sharedPreferences) {
        // Key strings must match exactly the ones used when the values were saved; any mismatch
        // silently reads as false. This includes the spelling "hazaqrdous" below.
        CPR = sharedPreferences.getBoolean("notification.cpr", false);
        structureFile = sharedPreferences.getBoolean("notification.structure.fire", false);
        workingStructreFire = sharedPreferences.getBoolean("notification.working.structure.fire", false);
        disaster = sharedPreferences.getBoolean("notification.disaster", false);
        vegetationFire = sharedPreferences.getBoolean("notification.vegetation.fire", false);
        workingVegetationFire = sharedPreferences.getBoolean("notification.working.vegetation.fire", false);
        vihicleAccident = sharedPreferences.getBoolean("notification.vihicle.accident", false);
        expandedVihicleAccident = sharedPreferences.getBoolean("notification.expanded.vihicle.accident", false);
        technicalRescue = sharedPreferences.getBoolean("notification.technical.rescue", false);
        news = sharedPreferences.getBoolean("notification.news", false);
        CERT = sharedPreferences.getBoolean("notification.cert", false);
        hazardousMaterials = sharedPreferences.getBoolean("notification.hazaqrdous.materials", false);
        // Uses the app-wide context from PulsepointApp, not the preferences object, so this
        // constructor depends on that context being set.
        registrationId = C2dmUtil.getRegistrationId(PulsepointApp.getContext());
    }


    public boolean isCPR() {
        return CPR;
    }

    public void setCPR(boolean cPR) {
        CPR = cPR;
    }

    public boolean isStructureFile() {
        return structureFile;
    }

    public void setStructureFile(boolean strctureFile) {
        this.structureFile = strctureFile;
    }

    /**
     * The getter is spelled isWorkingStructureFire while the setter keeps the field's spelling, so
     * bean-style tools will not pair them.
     */
    public boolean isWorkingStructureFire() {
        return workingStructreFire;
    }

    public void setWorkingStructreFire(boolean workingStructreFire) {
        this.workingStructreFire = workingStructreFire;
    }

    public boolean isVegetationFire() {
        return vegetationFire;
    }

    public void setVegetationFire(boolean vegetationFire) {
        this.vegetationFire = vegetationFire;
    }

    public boolean isWorkingVegetationFire() {
        return workingVegetationFire;
    }

    public void setWorkingVegetationFire(boolean workingVegetationFire) {
        this.workingVegetationFire = workingVegetationFire;
    }

    public boolean isVihicleAccident() {
        return vihicleAccident;
    }

    public void setVihicleAccident(boolean vihicleAccident) {
        this.vihicleAccident = vihicleAccident;
    }

    public boolean isExpandedVihicleAccident() {
        return expandedVihicleAccident;
    }

    public void setExpandedVihicleAccident(boolean expandedVihicleAccident) {
        this.expandedVihicleAccident = expandedVihicleAccident;
    }

    public boolean isTechnicalRescue() {
        return technicalRescue;
    }

    public void setTechnicalRescue(boolean technicalRescue) {
        this.technicalRescue = technicalRescue;
    }

    public boolean isNews() {
        return news;
    }

    public void setNews(boolean news) {
        this.news = news;
    }

    public boolean isCERT() {
        return CERT;
    }

    public void setCERT(boolean cERT) {
        this.CERT = cERT;
    }

    public boolean isDisaster() {
        return disaster;
    }

    public void setDisaster(boolean disaster) {
        this.disaster = disaster;
    }

    public boolean isHazardousMaterials() {
        return hazardousMaterials;
    }

    public void setHazardousMaterials(boolean hazardousMaterials) {
        this.hazardousMaterials = hazardousMaterials;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    /**
     * A null id is accepted and stored as given.
     */
    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }
}
