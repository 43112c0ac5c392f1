/*
 * Holds one user's preferences as a plain mutable bean. Every field is a nullable wrapper type
 * except mobileTimeAlertAlreadyShown, a primitive that starts as false. TimeDoctorUserDao's deep
 * load joins a user's PREFS_ID to the preferences table's _id and sets the resulting object on the
 * user. populateWithDefaultValues fills in starting values for a new set of preferences.
 */
package com.garvero.timedoctor.service.model.entities;

import com.garvero.timedoctor.service.model.ModelConstants;

/**
 * <h1>TimeDoctorUserPreferences</h1>
 * Preferences of a user
 */
public class TimeDoctorUserPreferences {

    /**
     * Key matched against the user row's PREFS_ID during deep loads; null until assigned.
     */
    private Long id;
    private Integer ratePromptCounter;
    private Integer defaultCustomTaskDuration;
    private Integer defaultTaskDuration;
    private Boolean forceProjects;
    private Boolean isLoggedIn;
    private Integer lastUsedProjectId;
    private String lastUnsentFeedback;
    private String lastFolder;
    /**
     * Primitive, so it can never be null and is false unless set, unlike the boxed fields around
     * it.
     */
    private boolean mobileTimeAlertAlreadyShown;
    private Integer taskSortingOrder;

    public TimeDoctorUserPreferences() {
    }

    /**
     * Leaves every field except id null, and mobileTimeAlertAlreadyShown false.
     */
    public TimeDoctorUserPreferences(Long id) {
        this.id = id;
    }

    public TimeDoctorUserPreferences(Long id, Integer ratePromptCounter, Integer defaultCustomTaskDuration, Integer defaultTaskDuration, Boolean forceProjects, Boolean isLoggedIn, Integer lastUsedProjectId, String lastUnsentFeedback, String lastFolder, boolean mobileTimeAlertAlreadyShown, Integer taskSortingOrder) {
        this.id = id;
        this.ratePromptCounter = ratePromptCounter;
        this.defaultCustomTaskDuration = defaultCustomTaskDuration;
        this.defaultTaskDuration = defaultTaskDuration;
        this.forceProjects = forceProjects;
        this.isLoggedIn = isLoggedIn;
        this.lastUsedProjectId = lastUsedProjectId;
        this.lastUnsentFeedback = lastUnsentFeedback;
        this.lastFolder = lastFolder;
        this.mobileTimeAlertAlreadyShown = mobileTimeAlertAlreadyShown;
        this.taskSortingOrder = taskSortingOrder;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getRatePromptCounter() {
        return ratePromptCounter;
    }

    public void setRatePromptCounter(Integer ratePromptCounter) {
        this.ratePromptCounter = ratePromptCounter;
    }

    public Integer getDefaultCustomTaskDuration() {
        return defaultCustomTaskDuration;
    }

    public void setDefaultCustomTaskDuration(Integer defaultCustomTaskDuration) {
        this.defaultCustomTaskDuration = defaultCustomTaskDuration;
    }

    public Integer getDefaultTaskDuration() {
        return defaultTaskDuration;
    }

    public void setDefaultTaskDuration(Integer defaultTaskDuration) {
        this.defaultTaskDuration = defaultTaskDuration;
    }

    public Boolean getForceProjects() {
        return forceProjects;
    }

    public void setForceProjects(Boolean forceProjects) {
        this.forceProjects = forceProjects;
    }

    public Boolean getIsLoggedIn() {
        return isLoggedIn;
    }

    public void setIsLoggedIn(Boolean isLoggedIn) {
        this.isLoggedIn = isLoggedIn;
    }

    public Integer getLastUsedProjectId() {
        return lastUsedProjectId;
    }

    public void setLastUsedProjectId(Integer lastUsedProjectId) {
        this.lastUsedProjectId = lastUsedProjectId;
    }

    public String getLastUnsentFeedback() {
        return lastUnsentFeedback;
    }

    public void setLastUnsentFeedback(String lastUnsentFeedback) {
        this.lastUnsentFeedback = lastUnsentFeedback;
    }

    public String getLastFolder() {
        return lastFolder;
    }

    public void setLastFolder(String lastFolder) {
        this.lastFolder = lastFolder;
    }

    public boolean getMobileTimeAlertAlreadyShown() {
        return mobileTimeAlertAlreadyShown;
    }

    public void setMobileTimeAlertAlreadyShown(boolean mobileTimeAlertAlreadyShown) {
        this.mobileTimeAlertAlreadyShown = mobileTimeAlertAlreadyShown;
    }

    public Integer getTaskSortingOrder() {
        return taskSortingOrder;
    }

    public void setTaskSortingOrder(Integer taskSortingOrder) {
        this.taskSortingOrder = taskSortingOrder;
    }

    /**
     * Overwrites only six fields. id, lastUnsentFeedback, lastFolder, mobileTimeAlertAlreadyShown
     * and taskSortingOrder keep whatever they held, so call it on a new instance to get a full
     * reset.
     */
    public void populateWithDefaultValues(){
        // 5 * 1000 * 60 evaluates to 300000.
        setDefaultCustomTaskDuration(5 * 1000 * 60);
        // 30 * 1000 * 60 evaluates to 1800000, six times the custom-task default, in the same
        // unit.
        setDefaultTaskDuration(30 * 1000 * 60);
        setForceProjects(false);
        setIsLoggedIn(true);
        // PROJECT_ID_NULL rather than null is the starting value for the last used project.
        setLastUsedProjectId(ModelConstants.PROJECT_ID_NULL);
        // The counter starts at zero rather than null, so code reading it gets a number after this
        // call.
        setRatePromptCounter(0);
    }
}
