/*
 * Reads the reply to a test notification request: the server's summary of the device's
 * notification setup plus a nested push result. Callers use getMessage for the text and getType to
 * learn which kind of notification was tested. getNotificationResponse().isSuccess() tells whether
 * success was reported.
 */
package mobi.zallenex.services.models;

import com.google.gson.annotations.SerializedName;

/**
 * TestNotificationResponse - response data for testNotification endpoint
 */
public class TestNotificationResponse {

    /**
     * Several JSON keys contain spaces, which a Java field name cannot, so each one is mapped by
     * its annotation.
     */
    @SerializedName("Device ID")
    private String deviceID;

    @SerializedName("message")
    private String message;

    @SerializedName("Platform")
    String platform;

    @SerializedName("Number Of Notification Types Enabled")
    private String countOfNotifcationTypes;

    @SerializedName("Followed Agencies")
    private String followedAgencies;

    @SerializedName("CPR Enabled")
    private String CPREnabled;

    @SerializedName("Notification Type")
    private String notificationType;

    @SerializedName("Notification Token From PulsePointDatabase")
    private String notificationToken;

    @SerializedName("response")
    NotificationTestResponse notificationResponse;

    public NotificationTestResponse getNotificationResponse() {
        return notificationResponse;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Lowercases the reported type and checks it against each enum's text, so "Incident" gives
     * INCIDENT. Any other text gives null, and a null type throws.
     */
    public TEST_NOTIFICATION_TYPE getType() {

        if (notificationType.toLowerCase().equals(TEST_NOTIFICATION_TYPE.CPR.getText()))
            return TEST_NOTIFICATION_TYPE.CPR;

        if (notificationType.toLowerCase().equals(TEST_NOTIFICATION_TYPE.NEWS.getText()))
            return TEST_NOTIFICATION_TYPE.NEWS;

        if (notificationType.toLowerCase().equals(TEST_NOTIFICATION_TYPE.INCIDENT.getText()))
            return TEST_NOTIFICATION_TYPE.INCIDENT;

        return null;
    }


    // Test notification types
    public enum TEST_NOTIFICATION_TYPE {
        CPR("cpr"),
        INCIDENT("incident"),
        NEWS("news");

        /**
         * The lowercase text getType compares against; it must stay lowercase to match.
         */
        private String txt;
        TEST_NOTIFICATION_TYPE(String txt) {
            this.txt = txt;
        }

        public String getText() {
            return this.txt;
        }
    }

    public static class NotificationTestResponse {

        String multicast_id;
        String success;
        String failure;
        String canonical_ids;


        /**
         * True only when success is exactly "1"; null, "0" or "2" all give false.
         */
        public boolean isSuccess() {
            return success != null && success.equals("1");
        }
    }
}
