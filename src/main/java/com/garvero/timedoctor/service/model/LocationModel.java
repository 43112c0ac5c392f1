/*
 * Turns an Android Location fix into a stored location row, linked to a time tracking entry and
 * the acting user and stamped with company time.
 */
package com.garvero.timedoctor.service.model;

import android.location.Location;

import com.garvero.timedoctor.service.model.entities.TimeDoctorLocation;
import com.garvero.timedoctor.service.model.entities.TimeTrackingEntry;

public class LocationModel extends LocationModelBase
{
    private static LocationModel mInstance = null;
    public static LocationModel instance()
    {
        if (mInstance == null)
            mInstance = new LocationModel();

        return mInstance;
    }

    public static void init()
    {
        instance();
    }

    public TimeDoctorLocation recordLocation(Location location, TimeTrackingEntry trackingEntry)
    {
        // Nothing is stored and null is returned when the fix or entry is missing, or when the
        // entry's task id is TASK_ID_NULL (-1).
        if (location == null || trackingEntry == null || trackingEntry.getTaskId() == ModelConstants.TASK_ID_NULL)
            return null;

        TimeDoctorLocation locationEntry = new TimeDoctorLocation();
        locationEntry.setDate(UserModel.instance().getActualCompanyTime());
        locationEntry.setLatitude(location.getLatitude());
        locationEntry.setLongitude(location.getLongitude());
        locationEntry.setTimeTrackingEntry(trackingEntry);
        locationEntry.setUserId(UserModel.instance().getActualUserId());

        // Optional values are copied only when the fix reports having them, so absent ones stay
        // unset. The bearing is stored as direction.
        if (location.hasAccuracy())
            locationEntry.setAccuracy(location.getAccuracy());
        if (location.hasAltitude())
            locationEntry.setAltitude(location.getAltitude());
        if (location.hasBearing())
            locationEntry.setDirection(location.getBearing());
        if (location.hasSpeed())
            locationEntry.setSpeed(location.getSpeed());

        getDaoSession().insert(locationEntry);

        return locationEntry;
    }
}
