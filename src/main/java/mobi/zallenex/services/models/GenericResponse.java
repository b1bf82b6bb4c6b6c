package mobi.zallenex.services.models;

/**
 * Generic API Response
 */
public class GenericResponse {

    /**
     * Unlike APIError, StatusCode is held as a string here.
     */
    String StatusCode;

    /**
     * Status Description
     */
    String StatusDescription;
}
