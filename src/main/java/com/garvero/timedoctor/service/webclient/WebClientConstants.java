/*
 * String keys sent to the API: method names are passed as apiMethod to WebClient, and PARAM_ keys
 * name the request fields.
 */
package com.garvero.timedoctor.service.webclient;

/**
 * API method and parameter names that the rest of the code does not spell out itself.
 */
public class WebClientConstants {
    public static final String DASH_FORGOT_LINK = "https://login.service.example/v2/forgot_password.php";

    public static final String API_GET_FOLDERS = "get_categories";
    public static final String API_UPLOAD_FOLDERS = "upload_categories";
    public static final String API_UPLOAD_LOCATIONS = "upload_locations";
    /**
     * operationHasFinished compares against this to skip the session-dropped handling.
     */
    public static final String API_CREATE_USER = "create_user";
    public static final String API_GET_TEAM_DETAILS = "get_team_details";
    /**
     * The name sent to the server differs from the constant's name; use the value as it stands.
     */
    public static final String API_UPLOAD_FEEDBACK = "upload_feedback2";

    public static final String PARAM_NAME = "name";
    public static final String PARAM_EMAIL = "email";
    /**
     * Sent to the server exactly as written.
     */
    public static final String PARAM_PASSWORD = "passwd";
    public static final String PARAM_EMPLOYEE_EMAIL = "employee_email";
    public static final String PARAM_USER_ID = "user_id";
    public static final String PARAM_FEEDBACK = "feedback";
    public static final String PARAM_LOCAL_CACHE = "localcache";
}
