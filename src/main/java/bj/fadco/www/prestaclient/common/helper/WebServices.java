/*
 * Holds the server endpoint URLs as constants, each built once when the class loads from one host
 * and port and a fixed path. The host and port come from the "prestaserver.host" system property
 * and fall back to a built-in value when that property is unset.
 */
package bj.fadco.www.prestaclient.common.helper;

/**
 * Provides methods to get webservices end points.
 */

public abstract class WebServices {
    /**
     * Read once in static initialisation, so changing the property afterwards does not change any
     * URL below.
     */
    private static final String HOST_PORT = System.getProperty("prestaserver.host", "203.0.113.10:8080");

    /**
     * A web service which get the list of all job categories.
     */
    public static final String CATEGORIE_METIER =
            "http://" + HOST_PORT + "/PrestaServer/webresources/entities.categories/listeCategoriesMetiers";

    /**
     * Every endpoint uses plain http on the same host and port; only the path differs.
     */
    public static final String CHECK_NUMBER =
            "http://" + HOST_PORT + "/PrestaServer/webresources/entities.client/checkNumber";

    public static final String REGISTER_CLIENT =
            "http://" + HOST_PORT + "/PrestaServer/webresources/entities.client/updateInfos";

    /**
     * Called by HttpService with the SMS code, the phone number and the user type as form fields.
     */
    public static final String CHECK_CODE_SMS =
            "http://" + HOST_PORT + "/PrestaServer/webresources/entities.technicien/checkSmsCode";

    public static final String SEARCH_TECH_BY_JOB =
            "http://" + HOST_PORT + "/PrestaServer/webresources/entities.technicien/listeTechnicien";

    public static final String CLIENT_PLAINTE =
            "http://" + HOST_PORT + "/PrestaServer/webresources/entities.client/ajoutEvaluation";

    /**
     * Constant indicating the end point of downloading resources.
     */
    public static final String GET_PHOTO =
            "http://" + HOST_PORT + "/PrestaServer/webresources/entities.technicien/download";
}
