/*
 * Describes a survey offered for an incident, as Gson reads it. It implements Serializable, so it
 * can be passed as a Serializable value. hasNativeSurvey reports whether in-app form data is
 * present, and the server page URL is kept alongside it.
 */
package mobi.zallenex.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Survey implements Serializable {
    @SerializedName("IncidentID")   String incidentID;
    @SerializedName("FullDisplayAddress")   String incidentLocation;

    // link to actual server page
    @SerializedName("SurveyURL")    String surveyURL;

    // data to build the form within the app
    @SerializedName("Survey") String surveyResource;

    public String getSurveyURL() {
        return surveyURL;
    }

    public String getIncidentLocation() {
        return incidentLocation;
    }

    public String getSurveyResource() {
        return surveyResource;
    }

    public String getIncidentID() {
        return incidentID;
    }

    /**
     * False for null or an empty string. Any other text, even whitespace, counts as a native
     * survey.
     */
    public boolean hasNativeSurvey() {
        return getSurveyResource() != null && !getSurveyResource().equals("");
    }
}
