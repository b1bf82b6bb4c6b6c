package mobi.zallenex.utils;

import java.util.Locale;

import mobi.zallenex.models.agency.Agency;
import mobi.zallenex.models.incident.Incident;
import mobi.zallenex.services.models.GooglePlacesResponse;

/**
 * Analytics event hooks. All methods are currently no-ops.
 */
public class FabricEventsTracker {
    // Incident shared
    public static void logIncidentShared(Incident incident, Agency agency) {
    }

    // Google Places AED lookup finished
    public static void logGooglePlaceAEDStatus(GooglePlacesResponse googlePlacesResponse) {
    }

    // User requested AED registry information
    public static void logPulsePointAEDEvent() {
    }

    // CPR alert notification
    public static void logCprAlertNotificationEvent() {
    }

    // App opened in CPR mode
    public static void logAppOpenInCPRModeEvent(String source) {
    }

    // Troubleshooting CPR notification step
    public static void logTroubleshootNotificationEvent() {
    }

    // CPR alert prompt
    public static void logCprAlertPromptEvent(String promptType) {
    }

    // Follow agency prompt
    public static void logFollowAgencyPromptEvent(String promptType, Agency agency) {
    }

    // FTU progress
    public static void logFTUProgressEvent(String step) {
    }

    // Radio started playing
    public static void logStartedRadio(String name) {
    }

    // Device language
    public static void logDeviceLanguageEvent(Locale locale) {
    }

    // Map Event - Incident Selected
    public static void logIncidentSelectEvent() {
    }

    // Map Event - Icon Selected
    public static void logMapIconSelectEvent() {
    }

    // Map Event - AEDs Visible
    public static void logMapAEDsViewEvent(String name) {
    }

    // Menu Event - AED How to
    public static void logMenuAEDHowToEvent() {
    }

    // Menu Event - CPR How to
    public static void logMenuCPRHowToEvent() {
    }

    // Menu Event - Unit Status
    public static void logMenuUnitStatusEvent() {
    }
}
