package mobi.zallenex.services.models;

/**
 * LocationalStringsAPICall - 911-like strings for a specific location
 * Output from the API Call: Retrieve localized 911 strings
 */
public class LocationalStringsAPICall {

    public ETN getRegionStrings() {
        return RegionStrings;
    }

    /**
     * Field names match the JSON keys "RegionStrings" and "ETN" exactly.
     */
    ETN RegionStrings;

    /**
     * Localized 911 strings
     */
    public class ETN {
        String ETN;

        public String getETN() {
            return ETN;
        }
    }
}
