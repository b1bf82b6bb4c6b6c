package mobi.zallenex.services.models;

/**
 * GooglePlacesResponse object to parse google places API responses
 * Facilitates parsing of following data point from the Google Places API
 * <ul>
 * <li>open_now: bool for whether place is open now</li>
 * </ul>
 */
public class GooglePlacesResponse {

    /**
     * Reports false when the result or its opening hours are missing, so "closed" and "unknown"
     * look the same; use hasHours to tell them apart.
     */
    public boolean isOpenNow() {
        return result != null && result.isOpenNow();
    }

    public boolean hasHours() {
        return result != null && result.hasHours();
    }

    GooglePlacesResult result;

    private class GooglePlacesResult {

        GooglePlacesOpenInfo opening_hours;

        boolean hasHours() {
            return opening_hours != null;
        }

        boolean isOpenNow() {
            return opening_hours != null && opening_hours.isOpenNow();
        }

        private class GooglePlacesOpenInfo {
            boolean open_now = false;
            boolean isOpenNow() {
                return open_now;
            }
        }
    }
}
