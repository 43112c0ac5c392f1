package com.garvero.timedoctor.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternHelper {

    /**
     * The first group of the first match of the pattern in the data, or null.
     */
    public static String parseValueFromDataString(String data, String pattern) {
        if (data == null)
            return null;
        Matcher matcher = Pattern.compile(pattern).matcher(data);
        return matcher.find() ? matcher.group(1) : null;
    }
}
