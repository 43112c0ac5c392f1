/*
 * Holds the single TeamModel, created on the first instance() call; init() only forces that
 * creation early.
 */
package com.garvero.timedoctor.service.model;

public class TeamModel extends TeamModelBase {

    private static TeamModel mInstance;

    public static TeamModel instance() {
        if (mInstance == null) {
            mInstance = new TeamModel();
        }
        return mInstance;
    }

    public static void init() {
        TeamModel.instance();
    }

}
