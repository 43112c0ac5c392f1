/*
 * Callback an operation uses to hand itself back once finished.
 */
package com.garvero.timedoctor.service.webclient;

interface WebClientOperationListener {
    void operationHasFinished(WebClientOperation operation);
}
