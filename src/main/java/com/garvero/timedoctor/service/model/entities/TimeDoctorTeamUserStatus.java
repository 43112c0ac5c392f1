/*
 * Holds one team member's current status: a state string, the active task and the last time they
 * worked. It is linked from TimeDoctorTeamUser through statusId. Instances are filled from an
 * indexed API response map by populateWithApiResponse, or created as offline placeholders. The
 * status string drives both the drawable picked by getIconForStatus and the ordering from
 * getStatusSortIndex, which ranks online 0, break 1, anything else 2 and incomplete registration
 * 3, with the min and max bounds one outside that range.
 */
package com.garvero.timedoctor.service.model.entities;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.service.model.ModelConstants;
import com.garvero.timedoctor.service.webclient.WebClientUtils;
import com.garvero.timedoctor.utils.TextHelper;

public class TimeDoctorTeamUserStatus {

    private Long id;
    private java.util.Date lastWorkedOn;
    private String status;
    /**
     * Null when the API sent no task, or a blank one.
     */
    private Integer taskId;
    private String taskName;
    /**
     * Filled from the same user_id API field that TimeDoctorTeamUser stores as dbId.
     */
    private int userId;

    public TimeDoctorTeamUserStatus() {
    }

    public TimeDoctorTeamUserStatus(Long id) {
        this.id = id;
    }

    public TimeDoctorTeamUserStatus(Long id, java.util.Date lastWorkedOn, String status, Integer taskId, String taskName, int userId) {
        this.id = id;
        this.lastWorkedOn = lastWorkedOn;
        this.status = status;
        this.taskId = taskId;
        this.taskName = taskName;
        this.userId = userId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public java.util.Date getLastWorkedOn() {
        return lastWorkedOn;
    }

    public void setLastWorkedOn(java.util.Date lastWorkedOn) {
        this.lastWorkedOn = lastWorkedOn;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getTaskId() {
        return taskId;
    }

    public void setTaskId(Integer taskId) {
        this.taskId = taskId;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    // KEEP METHODS - put your custom methods here

    public static TimeDoctorTeamUserStatus teamUserStatusFromApiResponseAtIndex(java.util.HashMap<String, String> apiResponse, int index) throws Exception {

        // Returns the object even when populateWithApiResponse rejects the row, with userId then
        // left at 0.
        TimeDoctorTeamUserStatus teamUserStatus = new TimeDoctorTeamUserStatus();

        teamUserStatus.populateWithApiResponse(apiResponse, index);
        return teamUserStatus;

    }

    public static TimeDoctorTeamUserStatus teamUserStatusPlaceholder(int userId) {

        // An offline status for a member with no API data. It has no row key and is not persisted
        // here.
        TimeDoctorTeamUserStatus placeholder = new TimeDoctorTeamUserStatus();

        placeholder.setLastWorkedOn(null);
        placeholder.setStatus(ModelConstants.TEAM_STATUS_OFFLINE);
        placeholder.setTaskId(null);
        placeholder.setTaskName(null);
        placeholder.setUserId(userId);

        return placeholder;

    }

    public boolean populateWithApiResponse(java.util.HashMap<String, String> apiResponse, int index) throws Exception {

        java.util.Date lastWorkedOnDate = null;

        String lastWorkedOn = apiResponse.get(WebClientUtils.responseDictKey("last_worked_on", index));
        String status = apiResponse.get(WebClientUtils.responseDictKey("status", index));
        String taskId = apiResponse.get(WebClientUtils.responseDictKey("task_id", index));
        String taskName = apiResponse.get(WebClientUtils.responseDictKey("task_name", index));
        String userId =  apiResponse.get(WebClientUtils.responseDictKey("user_id", index));

        // Only user_id is required. The other fields may be missing and are then stored as null.
        if (userId == null) {
            return false;
        }

        lastWorkedOnDate = WebClientUtils.dateFromApiFormatString(lastWorkedOn);

        setLastWorkedOn(lastWorkedOnDate);
        setStatus(status);
        setTaskName(TextHelper.stripHtmlCharacters(taskName));
        // Throws NumberFormatException for a non-numeric user_id, after the date, status and task
        // name are already set.
        setUserId(Integer.parseInt(userId));

        // A blank or all-whitespace task_id becomes null; for example, "  " gives null and "15"
        // gives 15.
        if (taskId != null && taskId.trim().length() > 0) {
            int taskIdInt = Integer.parseInt(taskId);
            setTaskId(taskIdInt);
        } else {
            setTaskId(null);
        }

        return true;
    }

    public static Drawable getIconForStatus(String status) {

        Resources resources = TimeDoctorApplication.context().getResources();
        Drawable drawable;

        // The status must be non-null. Comparisons ignore case, and any unrecognised value gets
        // the offline icon.
        if (status.equalsIgnoreCase(ModelConstants.TEAM_STATUS_BREAK) == true) {
            drawable = resources.getDrawable(R.drawable.team_icon_status_break);
        } else if (status.equalsIgnoreCase(ModelConstants.TEAM_STATUS_INCOMPLETE_REGISTRATION) == true) {
            drawable = resources.getDrawable(R.drawable.team_icon_status_warning);
        } else if (status.equalsIgnoreCase(ModelConstants.TEAM_STATUS_ONLINE) == true) {
            drawable = resources.getDrawable(R.drawable.team_icon_status_online);
        } else {
            drawable = resources.getDrawable(R.drawable.team_icon_status_offline);
        }

        return drawable;

    }

    public Drawable getStatusIcon() {

        return getIconForStatus(getStatus());

    }

    public int getStatusSortIndex() {

        // Same non-null requirement as getIconForStatus. Any unrecognised status ranks 2,
        // alongside offline.
        if (status.equalsIgnoreCase(ModelConstants.TEAM_STATUS_BREAK) == true) { // Second
            return 1;
        } else if (status.equalsIgnoreCase(ModelConstants.TEAM_STATUS_INCOMPLETE_REGISTRATION) == true) { // Fourth
            return 3;
        } else if (status.equalsIgnoreCase(ModelConstants.TEAM_STATUS_ONLINE) == true) { // First
            return 0;
        } else { // Third
            return 2;
        }

    }

    public static int getMaxStatusSortIndex() {

        // This value should be 1 higher
        // than any statuses sort index.

        return 4;

    }

    public static int getMinStatusSortIndex() {

        // This value should be 1 lower
        // than any statuses sort index.

        return -1;

    }

    // KEEP METHODS END

}
