package com.garvero.timedoctor.utils;

import android.text.Html;

public class TextHelper {

    /**
     * Decodes HTML entities and drops tags from a text received from the API.
     */
    public static String stripHtmlCharacters(String text) {
        if (text == null)
            return null;
        return Html.fromHtml(text).toString().trim();
    }
}
