/*
 * Callback that receives each API call's request params, response map, method, status and error
 * text.
 */
package com.garvero.timedoctor.service.webclient;

import java.util.HashMap;

public interface WebClientListener {
    void receiveApiResponse(HashMap<String, String> requestParams, HashMap<String, String> response, String apiMethod, int status, String errorMessage);
}
