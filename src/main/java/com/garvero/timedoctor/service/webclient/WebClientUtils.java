/*
 * Static helpers shared by the web client: building the API URL, naming indexed response keys,
 * converting dates to and from UTC API strings, mapping status codes to localized alert text and
 * testing a reply's result flag.
 */
package com.garvero.timedoctor.service.webclient;

import android.content.res.Resources;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorApplication;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class WebClientUtils {
    public static String constructURL(String server, String method) {
        return String.format("https://%1$s/v2/api/execute.php?method=%2$s&ver=android%3$s&lang=%4$s", server, method, TimeDoctorApplication.instance().getApplicationVersion(true), Locale.getDefault().toString());
    }


    // MARK: -

    public static String responseDictKey(String string, int i) {
        // For ("item", 2) returns "item[2]", the key form parseHTTPResponse stores for array
        // entries.
        return string + "[" + i + "]";
    }


    // MARK: - Various

    public static String dateToApiFormatString(Date date, boolean dateOnly) {
        if (date == null)
            return "";

        // The date-only form separates month, day and year with tab characters and has no leading
        // zeros; both forms are written in UTC.
        String format = dateOnly ? "M\td\tyyyy" : "yyyy-MM-dd HH:mm:ss";

        DateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("utc"));

        return dateFormat.format(date);
    }

    public static Date dateFromApiFormatString(String string) {
        if (string == null)
            return null;

        Date date = null;

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("utc"));

        try {
            date = dateFormat.parse(string);
        } catch (ParseException e) {
            // Unable to parse
        }

        if (date != null)
            return date;

        // Reached only when the space-separated form fails; tries the same fields with a literal
        // 'T' separator and returns null if that also fails.
        DateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        dateFormat2.setTimeZone(TimeZone.getTimeZone("utc"));

        try {
            date = dateFormat2.parse(string);
        } catch (ParseException e) {
            // Unable to parse
        }

        return date;
    }

    public static String errorMessageFromStatusCode(int status) {
        Resources resources = TimeDoctorApplication.context().getResources();

        // Codes 4 to 8 have their own messages; any other code, including 2 and 3, falls to the
        // generic alert.
        switch (status) {
            case 4:
                return resources.getString(R.string.alertWebClientConnectionFailure);

            case 5:
                return resources.getString(R.string.alertWebClientAuthFailure);

            case 6:
                return resources.getString(R.string.alertWebClientAuthFailureDeactivated);

            case 7:
                return resources.getString(R.string.alertWebClientServerFailure);

            case 8:
                return resources.getString(R.string.alertWebClientNoInternet);

            default:
                return resources.getString(R.string.alertWebClientGeneric);
        }
    }

    public static boolean isSuccessfulResponse(HashMap<String, String> response) {
        // A missing "result" key makes parseInt throw NumberFormatException rather than return
        // false.
        return Integer.parseInt(response.get("result")) == 1;
    }
}
