/*
 * Carries a status code and a status description as package-visible strings, with no behavior.
 */
package mobi.zallenex.services.models;

public class LocationResponse {

    String StatusCode;
    String StatusDescription;
}
