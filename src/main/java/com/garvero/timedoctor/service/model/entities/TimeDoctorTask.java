/*
 * Models a task that exists in three forms: an object, one index-keyed entry in a map of strings
 * exchanged with the web API, and a comma-separated tags string that holds its folder, flags, UUID
 * and integration data. populateWithApiResponse reads one indexed entry into the fields and skips
 * entries that are no newer than the stored modifiedAt. populateToApiParameters writes the fields
 * back under the same indexed keys. The folder, active, complete and UUID accessors read or
 * rewrite the tags string through the tag parsers, setTag and hasTag, so tags is the one shared
 * state behind them. Whether the task is running is decided by the shared TimeTrackingModel.
 */
package com.garvero.timedoctor.service.model.entities;

import android.text.TextUtils;

import com.garvero.timedoctor.service.model.ModelConstants;
import com.garvero.timedoctor.service.model.TimeTrackingModel;
import com.garvero.timedoctor.service.webclient.WebClientUtils;
import com.garvero.timedoctor.utils.PatternHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public class TimeDoctorTask extends TimeDoctorModelBaseEntity {

    /**
     * Local database key, filled in by TimeDoctorTaskDao.updateKeyAfterInsert and kept separate
     * from dbId.
     */
    private Long id;
    private Date closedAt;
    private Date createdAt;
    /**
     * Holds the API's task_id; a value of 0 or below is sent back to the API as an empty task_id.
     */
    private int dbId;
    private Date modifiedAt;
    private String name;
    private Integer projectId;
    private Date synchronizedAt;
    /**
     * Comma-separated entries such as category=, uuid=, apps= and flag tags; the folder, flag and
     * UUID accessors below all keep their values here.
     */
    private String tags;
    private int userId;
    private Float weight;

    public TimeDoctorTask() {
    }

    public TimeDoctorTask(Long id) {
        this.id = id;
    }

    /**
     * Takes its arguments in the DAO's column order 0 to 10, which is how
     * TimeDoctorTaskDao.readEntity builds a task from a cursor row.
     */
    public TimeDoctorTask(Long id, Date closedAt, Date createdAt, int dbId, Date modifiedAt, String name, Integer projectId, Date synchronizedAt, String tags, int userId, Float weight) {
        this.id = id;
        this.closedAt = closedAt;
        this.createdAt = createdAt;
        this.dbId = dbId;
        this.modifiedAt = modifiedAt;
        this.name = name;
        this.projectId = projectId;
        this.synchronizedAt = synchronizedAt;
        this.tags = tags;
        this.userId = userId;
        this.weight = weight;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getClosedAt() {
        return closedAt;
    }

    public void setClosedAt(Date closedAt) {
        this.closedAt = closedAt;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public Date getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(Date modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getProjectId() {
        return projectId;
    }

    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    public Date getSynchronizedAt() {
        return synchronizedAt;
    }

    public void setSynchronizedAt(Date synchronizedAt) {
        this.synchronizedAt = synchronizedAt;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public Float getWeight() {
        return weight;
    }

    public void setWeight(Float weight) {
        this.weight = weight;
    }

    // Helpers.

    public static TimeDoctorTask taskFromApiResponseAtIndex(HashMap<String, String> data, int index) throws Exception {
        // Any exception from populateWithApiResponse propagates, so no half-built task is
        // returned; a fresh task has no modifiedAt, so the staleness check never rejects it here.
        TimeDoctorTask task = new TimeDoctorTask();
        task.populateWithApiResponse(data, index);
        return task;
    }

    @Override
    public boolean populateWithApiResponse(HashMap<String, String> data, int index) throws Exception {
        // The response timestamp becomes modifiedAt. An entry whose timestamp is not strictly
        // later than the stored one, including an equal one, is ignored and false is returned with
        // every field untouched. If either date is null the check is skipped and the entry is
        // applied.
        Date modifiedAtDate = WebClientUtils.dateFromApiFormatString(data.get(WebClientUtils.responseDictKey("timestamp", index)));
        if (modifiedAtDate != null && getModifiedAt() != null && modifiedAtDate.after(getModifiedAt()) == false) {
            return false;
        }

        // Each key combines the field name with the entry index, so one map can carry many tasks
        // side by side.
        String idString = data.get(WebClientUtils.responseDictKey("task_id", index));
        String tagsString = data.get(WebClientUtils.responseDictKey("tags", index));
        String nameString = data.get(WebClientUtils.responseDictKey("task_name", index));
        String userIdString = data.get(WebClientUtils.responseDictKey("user_id", index));
        String projectIdString = data.get(WebClientUtils.responseDictKey("project_id", index));
        String endDateString = data.get(WebClientUtils.responseDictKey("end_date", index));
        String startDateString = data.get(WebClientUtils.responseDictKey("start_date", index));
        String weightString = data.get(WebClientUtils.responseDictKey("weight", index));

        // Fall back to the "name" field when "task_name" is missing.
        if (nameString == null) {
            nameString = data.get(WebClientUtils.responseDictKey("name", index));
        }

        // Only id, tags, name and user id are required; project, dates and weight may be absent.
        boolean hasId = idString != null && !idString.isEmpty();
        boolean hasTags = tagsString != null && !tagsString.isEmpty();
        boolean hasName = nameString != null && !nameString.isEmpty();
        boolean hasUserId = userIdString != null && !userIdString.isEmpty();

        if (!(hasId && hasTags && hasName && hasUserId)) {
            throw new Exception("Invalid task in response data.");
        }

        // Numbers are read before any field is written, so a bad one leaves the task as it was. An
        // empty project or weight, as populateToApiParameters sends them, means no project and no
        // weight.
        int dbId = Integer.parseInt(idString);
        int userId = Integer.parseInt(userIdString);
        // Example: a project_id of "" gives PROJECT_ID_NULL and a weight of "" gives null, while
        // "12" and "1.5" parse to 12 and 1.5f.
        int projectId = "".equals(projectIdString) ? ModelConstants.PROJECT_ID_NULL : Integer.parseInt(projectIdString);
        Float weight = "".equals(weightString) ? null : Float.parseFloat(weightString);

        // Write over old data.
        setDbId(dbId);
        setName(nameString);
        setTags(tagsString);
        setUserId(userId);
        setProjectId(projectId);

        // start_date and end_date map onto createdAt and closedAt, the same pairing
        // populateToApiParameters uses when it writes them back.
        setCreatedAt(WebClientUtils.dateFromApiFormatString(startDateString));
        setClosedAt(WebClientUtils.dateFromApiFormatString(endDateString));
        setModifiedAt(modifiedAtDate);

        setWeight(weight);

        // Normalize folder ids in (FOLDER_ID_INBOX, 0] to the inbox.
        if (getFolderId() > ModelConstants.FOLDER_ID_INBOX && getFolderId() <= 0) {
            // This runs after setTags, so it rewrites the category in the tags just received;
            // setFolderId replaces the old category entry with the inbox id.
            setFolderId(ModelConstants.FOLDER_ID_INBOX);
        }

        return true;
    }

    @Override
    public void populateToApiParameters(HashMap<String, String> data, int index) {
        // A dbId of 0 or below goes out as an empty task_id, while internal_id further down
        // carries the raw number.
        data.put(WebClientUtils.responseDictKey("task_id", index), (getDbId() > 0) ? String.valueOf(getDbId()) : "");
        data.put(WebClientUtils.responseDictKey("user_id", index), String.valueOf(getUserId()));
        data.put(WebClientUtils.responseDictKey("project_id", index), (getProjectId() != null) ? getProjectId().toString() : "");
        data.put(WebClientUtils.responseDictKey("start_date", index), WebClientUtils.dateToApiFormatString(getCreatedAt(), false));
        data.put(WebClientUtils.responseDictKey("end_date", index), WebClientUtils.dateToApiFormatString(getClosedAt(), false));
        data.put(WebClientUtils.responseDictKey("timestamp", index), WebClientUtils.dateToApiFormatString(getModifiedAt(), false));

        // Written under name rather than task_name; populateWithApiResponse falls back to name, so
        // a map written here reads back.
        data.put(WebClientUtils.responseDictKey("name", index), (getName() != null) ? getName() : "");
        data.put(WebClientUtils.responseDictKey("tags", index), (getTags() != null) ? getTags() : "");
        data.put(WebClientUtils.responseDictKey("weight", index), ((getWeight() != null) ? getWeight().toString() : ""));

        // The remaining keys are fixed: internal_id mirrors dbId and the last four are always
        // empty strings.
        data.put(WebClientUtils.responseDictKey("internal_id", index), String.valueOf(getDbId()));
        data.put(WebClientUtils.responseDictKey("due_date", index), "");
        data.put(WebClientUtils.responseDictKey("priority_level", index), "");
        data.put(WebClientUtils.responseDictKey("record_type", index), "");
        data.put(WebClientUtils.responseDictKey("task_description", index), "");
    }

    // Parsers.

    /**
     * Reads the integration name from a tag string.
     */
    public static String readIntegrationFromTagString(String tagString) {
        // The capture group takes letters only, so in "apps=abc2" just "abc" is matched.
        String pattern = "apps=([A-Za-z]+)";
        return PatternHelper.parseValueFromDataString(tagString, pattern);
    }

    /**
     * Reads the integration link URL from a tag string.
     */
    public static String readUrlFromTagString(String tagString) {
        // The value must start with a scheme followed by ://, and the character class has no
        // comma, so the link ends at the next tag separator.
        String pattern = "apps_link=(\\w+://[:@./?&%=+\\w\\-]+)";
        return PatternHelper.parseValueFromDataString(tagString, pattern);
    }

    /**
     * Reads the UUID from a tag string.
     */
    public static String readUuidFromTagString(String tagString) {
        // Letters, digits and hyphens only, so the match also stops at a comma.
        String pattern = "uuid=([A-Za-z0-9-]+)";
        return PatternHelper.parseValueFromDataString(tagString, pattern);
    }

    /**
     * Reads the category (folder id) from a tag string.
     */
    public static String readCategoryFromTagString(String tagString) {
        // The optional minus sign lets negative folder ids such as category=-3 match.
        String pattern = "category=(-?\\d+)";
        return PatternHelper.parseValueFromDataString(tagString, pattern);
    }

    // Tag handling.

    public Integer getFolderId() {
        // With no category entry the task is treated as being in the inbox; the pattern matches
        // only an optional minus and digits, so parseInt never sees letters.
        String folderIdString = readCategoryFromTagString(getTags());
        if (folderIdString != null) {
            return Integer.parseInt(folderIdString);
        }
        return ModelConstants.FOLDER_ID_INBOX;
    }

    /**
     * getFolderId is never null, so removal is always attempted. If there is no category tag, it
     * looks for the inbox's category tag, which is absent, so nothing changes. A null argument
     * drops the tag, and the folder then reads as the inbox.
     */
    public void setFolderId(Integer folderId) {
        // Remove the previous category tag.
        if (getFolderId() != null) {
            setTag("category=" + getFolderId(), false);
        }

        if (folderId == null) {
            return;
        }

        // Set new tag.
        setTag("category=" + folderId, true);
    }

    public boolean getIsActive() {
        // Matches whole entries only, so the flag is set only when TAG_ACTIVE stands alone between
        // commas.
        return hasTag(ModelConstants.TAG_ACTIVE);
    }

    public void setIsActive(boolean isActive) {
        setTag(ModelConstants.TAG_ACTIVE, isActive);
    }

    public boolean getIsComplete() {
        return hasTag(ModelConstants.TAG_COMPLETE);
    }

    public void setIsComplete(boolean isComplete) {
        setTag(ModelConstants.TAG_COMPLETE, isComplete);
    }

    public boolean getIsIntegrated() {
        // No apps= entry means not integrated, and an apps value equal to INTEGRATION_TD in any
        // letter case also counts as not integrated.
        String integration = readIntegrationFromTagString(getTags());
        if (integration == null) {
            return false;
        }
        return integration.toLowerCase().equalsIgnoreCase(ModelConstants.INTEGRATION_TD) == false;
    }

    public boolean getIsPermanent() {
        return getFolderId() == ModelConstants.FOLDER_ID_PERMANENT;
    }

    public boolean getIsRunning() {
        // Compares the one task currently tracked by the shared TimeTrackingModel against the API
        // id dbId, not against the local id.
        return TimeTrackingModel.instance().getCurrentTaskId() == getDbId();
    }

    public String getUuid() {
        return readUuidFromTagString(getTags());
    }

    public String getUrl() {
        return readUrlFromTagString(getTags());
    }

    public void setUuid(String uuid) {
        // Ensure old UUIDs are wiped.
        if (getUuid() != null) {
            // Removing the current uuid= entry first keeps at most one UUID in the tags, and a
            // null argument only clears it.
            setTag("uuid=" + getUuid(), false);
        }

        if (uuid == null) {
            return;
        }

        // Set new uuid.
        setTag("uuid=" + uuid, true);
    }

    /**
     * Rebuilds tags on every call: split on commas, add the tag if it is absent or remove its
     * first occurrence, drop empty entries, then join with commas. Null tags start as an empty
     * list. Example: "active,,category=3" with setTag("complete", true) becomes
     * "active,category=3,complete"; an empty result is stored as "", not null.
     */
    private void setTag(String tag, boolean set) {
        ArrayList<String> tagList = new ArrayList<>();
        if (getTags() != null) {
            tagList = new ArrayList<>(Arrays.asList(getTags().split(",")));
        }
        if (set && tagList.contains(tag) == false) {
            tagList.add(tag);
        }
        if (set == false && tagList.contains(tag)) {
            tagList.remove(tag);
        }

        // Drop null and empty entries.
        ArrayList<String> newTagList = new ArrayList<>();
        for (String item : tagList) {
            if (item != null && item.length() > 0) {
                newTagList.add(item);
            }
        }

        String joinedTagString = TextUtils.join(",", newTagList.toArray());
        setTags(joinedTagString);
    }

    private boolean hasTag(String tag) {
        // Unlike setTag, this splits getTags() directly, so tags must be non-null when it is
        // called; matching is on whole entries.
        ArrayList<String> tagList = new ArrayList<>(Arrays.asList(getTags().split(",")));
        return tagList.contains(tag);
    }
}
