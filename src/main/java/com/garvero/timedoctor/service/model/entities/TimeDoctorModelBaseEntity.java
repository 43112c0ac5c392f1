package com.garvero.timedoctor.service.model.entities;

import java.util.HashMap;

/**
 * Entities that are read from and written to the server's API parameters.
 */
public abstract class TimeDoctorModelBaseEntity {

    public abstract boolean populateWithApiResponse(HashMap<String, String> data, int index) throws Exception;

    public abstract void populateToApiParameters(HashMap<String, String> data, int index);
}
