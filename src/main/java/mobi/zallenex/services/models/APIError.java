/*
 * A read-only holder for an integer status code and its text description; nothing in the class
 * sets either field.
 */
package mobi.zallenex.services.models;

/**
 * API Error class
 */
public class APIError {

    private int StatusCode;
    private String StatusDescription;

    public int getStatusCode() {
        return StatusCode;
    }

    public String getStatusDescription() {
        return StatusDescription;
    }
}
