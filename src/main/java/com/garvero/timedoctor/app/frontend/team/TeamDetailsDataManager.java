/*
 * Parses the flat key-value response for one team member into per-user caches keyed by that user's
 * id: seven days of activity, map locations, today, week and month totals, top apps and websites,
 * and top tasks. populateUserDetailsFromResponseData fills all of them from one response; the
 * getters read them and return an empty list or zero for a user not yet cached. A local logout
 * broadcast clears every cache, so one session's data isn't shown in the next. Indexed keys are
 * built with responseDictKey; the variable-length lists are read from index 0 until the first
 * incomplete entry.
 */
package com.garvero.timedoctor.app.frontend.team;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.webclient.WebClientUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

class TeamDetailsDataManager {
    /**
     * Created on the first call to instance(), which also registers the logout receiver.
     */
    private static TeamDetailsDataManager instance;

    /**
     * SparseArray needs int keys, so the Integer ids are unboxed on each get and put and a null id
     * throws NullPointerException.
     */
    private SparseArray<List<TeamDetailsActivityContentEntry>> cachedActivities = new SparseArray<>();
    private SparseArray<List<TeamDetailsLocationContentEntry>> cachedLocations = new SparseArray<>();
    private SparseArray<List<TeamDetailsContentEntry>> cachedTopAppsAndWebsites = new SparseArray<>();
    private SparseArray<List<TeamDetailsContentEntry>> cachedTopTasks = new SparseArray<>();

    /**
     * Values are the response numbers multiplied by 1000.
     */
    private SparseArray<Long> cachedTimesToday = new SparseArray<>();
    private SparseArray<Long> cachedTimesWeek = new SparseArray<>();
    private SparseArray<Long> cachedTimesMonth = new SparseArray<>();

    /**
     * One row of a top list; the parsers set showPrecedingSeparator for every row except the
     * first.
     */
    static final class TeamDetailsContentEntry {
        private String title;
        private Long time;
        private boolean isProductive;
        private boolean showPrecedingSeparator;

        boolean isProductive() { return isProductive; }

        boolean showPrecedingSeparator() { return showPrecedingSeparator; }

        Long time() { return time; }

        String title() { return title; }

        TeamDetailsContentEntry(String title, Long time, boolean isProductive, boolean showPrecedingSeparator) {
            this.title = title;
            this.time = time;
            this.isProductive = isProductive;
            this.showPrecedingSeparator = showPrecedingSeparator;
        }
    }

    /**
     * One day of the activity chart: a short weekday label and the three parsed time values, each
     * 0 when absent.
     */
    static final class TeamDetailsActivityContentEntry {
        private String day;
        private Integer timeComputer;
        private Integer timeManual;
        private Integer timeMobile;

        String getDay() { return day; }

        Integer getTimeComputer() { return timeComputer; }

        Integer getTimeManual() { return timeManual; }

        Integer getTimeMobile() { return timeMobile; }

        TeamDetailsActivityContentEntry(String day, Integer timeComputer, Integer timeManual, Integer timeMobile) {
            this.day = day;
            this.timeComputer = timeComputer;
            this.timeManual = timeManual;
            this.timeMobile = timeMobile;
        }
    }

    static final class TeamDetailsLocationContentEntry {
        private MarkerOptions markerOptions;

        MarkerOptions getMarkerOptions() { return markerOptions; }

        /**
         * The marker is built once here: the title is the count followed by a localized string,
         * and the snippet is the address, which may be null.
         */
        TeamDetailsLocationContentEntry(double latitude, double longitude, Integer times, String address) {
            String title = times + " " + TimeDoctorApplication.context().getResources().getString(R.string.teamDetailsMarkerTimesHere);
            this.markerOptions = new MarkerOptions().position(new LatLng(latitude, longitude)).title(title).snippet(address);
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The logout case has no break and falls into the empty default, which does nothing
            // more.
            switch (action) {
                case UserModel.USER_LOGGED_OUT: {
                    cachedActivities.clear();
                    cachedLocations.clear();
                    cachedTopAppsAndWebsites.clear();
                    cachedTopTasks.clear();
                    cachedTimesToday.clear();
                    cachedTimesWeek.clear();
                    cachedTimesMonth.clear();
                }
                default:
            }
        }
    };

    /**
     * Registered through LocalBroadcastManager with the application context, so only broadcasts
     * sent inside the app reach it.
     */
    private TeamDetailsDataManager() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UserModel.USER_LOGGED_OUT);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(this.broadcastReceiver, intentFilter);
    }

    public static TeamDetailsDataManager instance() {
        if (instance == null) {
            instance = new TeamDetailsDataManager();
        }

        return instance;
    }

    List<TeamDetailsActivityContentEntry> getActivitiesForUser(Integer timeDoctorUserId) {
        List<TeamDetailsActivityContentEntry> result = cachedActivities.get(timeDoctorUserId);
        // A missing user gets a fresh empty list that isn't stored; a cached list is returned as
        // the same object, so a caller changing it changes the cache.
        return result == null ? new ArrayList<TeamDetailsActivityContentEntry>() : result;
    }

    List<TeamDetailsLocationContentEntry> getLocationsForUser(Integer timeDoctorUserId) {
        List<TeamDetailsLocationContentEntry> result = cachedLocations.get(timeDoctorUserId);
        return result == null ? new ArrayList<TeamDetailsLocationContentEntry>() : result;
    }

    List<TeamDetailsContentEntry> getTopAppsAndWebsitesForUser(Integer timeDoctorUserId) {
        List<TeamDetailsContentEntry> result = cachedTopAppsAndWebsites.get(timeDoctorUserId);
        return result == null ? new ArrayList<TeamDetailsContentEntry>() : result;
    }

    List<TeamDetailsContentEntry> getTopTasksForUser(Integer timeDoctorUserId) {
        List<TeamDetailsContentEntry> result = cachedTopTasks.get(timeDoctorUserId);
        return result == null ? new ArrayList<TeamDetailsContentEntry>() : result;
    }

    Long getTimeTodayForUser(Integer timeDoctorUserId) {
        Long result = cachedTimesToday.get(timeDoctorUserId);
        // Zero covers both a user with no cached value and a cached zero.
        return result != null ? result : 0;
    }

    Long getTimeWeekForUser(Integer timeDoctorUserId) {
        Long result = cachedTimesWeek.get(timeDoctorUserId);
        return result != null ? result : 0;
    }

    Long getTimeMonthForUser(Integer timeDoctorUserId) {
        Long result = cachedTimesMonth.get(timeDoctorUserId);
        return result != null ? result : 0;
    }

    /**
     * Only status 2, a successful employee details response, fills the caches; every other status
     * is ignored.
     */
    void populateUserDetailsFromResponseData(HashMap<String, String> responseData, int status, Integer timeDoctorUserId) {
        switch (status) {
            // employee details call
            case 2: {
                // Each call replaces this user's entry in its own cache. A non-numeric top list
                // time throws NumberFormatException from the top apps or top tasks parser, and the
                // calls after it don't run for this response.
                populateActivityFromResponseData(responseData, timeDoctorUserId);
                populateLocationsFromResponseData(responseData, timeDoctorUserId);
                populateTimeWorkedFromResponseData(responseData, timeDoctorUserId);
                populateTopAppsAndSitesFromResponseData(responseData, timeDoctorUserId);
                populateTopTasksFromResponseData(responseData, timeDoctorUserId);
            }
        }
    }

    private void populateActivityFromResponseData(HashMap<String, String> responseData, Integer timeDoctorUserId) {
        // get "time_worked_[computer|manual|mobile]_<0-6>"

        List<TeamDetailsActivityContentEntry> result = new ArrayList<>();

        // Entry i is labelled with the weekday of today minus (7 - i) days, so i = 0 is seven days
        // ago and i = 6 is yesterday; if today is Monday, the labels run from Monday to Sunday.
        for (int i = 0; i < 7; i++) {
            Integer timeComputer = 0;
            Integer timeManual = 0;
            Integer timeMobile = 0;

            // A missing key gives parseInt(null), which throws NumberFormatException, and a null
            // responseData throws NullPointerException; both are caught and leave 0, so a null
            // response yields seven all-zero days.
            try {
                timeComputer = Integer.parseInt(responseData.get(WebClientUtils.responseDictKey("time_worked_computer", i)));
            } catch (Exception ex) {
                // defaults
            }

            try {
                timeManual = Integer.parseInt(responseData.get(WebClientUtils.responseDictKey("time_worked_manual", i)));
            } catch (Exception ex) {
                // defaults
            }

            try {
                timeMobile = Integer.parseInt(responseData.get(WebClientUtils.responseDictKey("time_worked_mobile", i)));
            } catch (Exception ex) {
                // defaults
            }

            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.DAY_OF_YEAR, i - 7);

            // The "E" pattern gives the short day name in the device's default locale.
            SimpleDateFormat day = new SimpleDateFormat("E", Locale.getDefault());

            TeamDetailsActivityContentEntry contentEntry = new TeamDetailsActivityContentEntry(day.format(calendar.getTime()), timeComputer, timeManual, timeMobile);

            result.add(contentEntry);
        }

        cachedActivities.put(timeDoctorUserId, result);
    }

    private void populateLocationsFromResponseData(HashMap<String, String> responseData, Integer timeDoctorUserId) {
        List<TeamDetailsLocationContentEntry> result = new ArrayList<>();

        if (responseData != null) {
            int i = 0;
            boolean continueParsing = true;
            while (continueParsing) {
                // Reading stops at the first index where count, latitude or longitude is missing
                // or unparsable, so entries after a gap are never read; the address isn't checked.
                String address = responseData.get(WebClientUtils.responseDictKey("user_location_address", i));
                String count = responseData.get(WebClientUtils.responseDictKey("user_location_count", i));
                String latitude = responseData.get(WebClientUtils.responseDictKey("user_location_latitude", i));
                String longitude = responseData.get(WebClientUtils.responseDictKey("user_location_longitude", i));

                continueParsing = false;
                Integer parsedCount = 0;
                Double parsedLatitude = 0.0;
                Double parsedLongitude = 0.0;
                try {
                    parsedCount = Integer.parseInt(count);
                    parsedLatitude = Double.parseDouble(latitude);
                    parsedLongitude = Double.parseDouble(longitude);

                    // Reached only when all three parses succeeded, so a partly valid entry is
                    // never added.
                    continueParsing = true;
                } catch (Exception ex) {

                }

                if (!continueParsing) {
                    break;
                }

                TeamDetailsLocationContentEntry location = new TeamDetailsLocationContentEntry(parsedLatitude, parsedLongitude, parsedCount, address);
                result.add(location);

                i++;
            }
        }

        cachedLocations.put(timeDoctorUserId, result);
    }

    private void populateTimeWorkedFromResponseData(HashMap<String, String> responseData, Integer timeDoctorUserId) {
        Long timeToday = 0L;
        Long timeWeek = 0L;
        Long timeMonth = 0L;

        try {
            String rawTime = responseData.get("time_worked_today");
            // For example "3600" becomes 3600000; a missing or non-numeric value, or a null
            // responseData, leaves 0.
            timeToday = Long.parseLong(rawTime) * 1000;
        } catch (Exception ex) { /* suppress */ }

        try {
            String rawTime = responseData.get("time_worked_week");
            timeWeek = Long.parseLong(rawTime) * 1000;
        } catch (Exception ex) { /* suppress */ }

        try {
            String rawTime = responseData.get("time_worked_month");
            timeMonth = Long.parseLong(rawTime) * 1000;
        } catch (Exception ex) { /* suppress */ }

        cachedTimesToday.put(timeDoctorUserId, timeToday);
        cachedTimesWeek.put(timeDoctorUserId, timeWeek);
        cachedTimesMonth.put(timeDoctorUserId, timeMonth);
    }

    private void populateTopTasksFromResponseData(HashMap<String, String> responseData, Integer timeDoctorUserId) {
        List<TeamDetailsContentEntry> result = new ArrayList<>();

        if (responseData != null) {
            int i = 0;
            boolean continueParsing = true;
            while (continueParsing) {
                String name = responseData.get(WebClientUtils.responseDictKey("top_task_name", i));
                String rawTaskTime = responseData.get(WebClientUtils.responseDictKey("top_task_time", i));

                // The list ends at the first index missing either the name or the time.
                if (name == null || rawTaskTime == null) {
                    break;
                }

                // This parse isn't guarded: a non-numeric time throws NumberFormatException out of
                // this method and out of populateUserDetailsFromResponseData, and this user's top
                // tasks cache isn't replaced.
                Long taskTime = Long.parseLong(rawTaskTime) * 1000;

                // Every task is marked productive; only the first row has no separator before it.
                TeamDetailsContentEntry taskEntry = new TeamDetailsContentEntry(name, taskTime, true, i > 0);
                result.add(taskEntry);

                i++;
            }
        }

        cachedTopTasks.put(timeDoctorUserId, result);
    }

    private void populateTopAppsAndSitesFromResponseData(HashMap<String, String> responseData, Integer timeDoctorUserId) {
        List<TeamDetailsContentEntry> result = new ArrayList<>();

        if (responseData != null) {
            int i = 0;
            boolean continueParsing = true;
            while (continueParsing) {
                String name = responseData.get(WebClientUtils.responseDictKey("top_activity_name", i));
                String rawTaskTime = responseData.get(WebClientUtils.responseDictKey("top_activity_time", i));
                // A missing or unparsable flag stays 0, meaning not productive; any non-zero value
                // counts as productive.
                Integer isProductive = 0;
                try {
                    isProductive = Integer.parseInt(responseData.get(WebClientUtils.responseDictKey("top_activity_is_productive", i)));
                } catch (Exception ex) { /* suppress */ }

                if (name == null || rawTaskTime == null) {
                    break;
                }

                Long taskTime = Long.parseLong(rawTaskTime) * 1000;

                TeamDetailsContentEntry taskEntry = new TeamDetailsContentEntry(name, taskTime, isProductive != 0, i > 0);
                result.add(taskEntry);

                i++;
            }
        }

        cachedTopAppsAndWebsites.put(timeDoctorUserId, result);
    }
}
