/*
 * Holds one project row and converts it to and from the server's indexed key/value API maps.
 * populateWithApiResponse fills a project from index-keyed response entries but declines data not
 * newer than the local modification time, and populateToApiParameters writes the same keys back
 * for upload. The options string carries comma separated tags, which getIntegration scans for an
 * app= tag. createProjectLocalCopy clones a project into a new unsaved row flagged as a local
 * copy.
 */
package com.garvero.timedoctor.service.model.entities;

import com.garvero.timedoctor.service.model.ModelConstants;
import com.garvero.timedoctor.service.webclient.WebClientUtils;
import com.garvero.timedoctor.utils.TextHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Entity mapped to table TIME_DOCTOR_PROJECT.
 */
public class TimeDoctorProject implements TimeDoctorCategory {

    /**
     * Local database key; null until the row is inserted, when the DAO writes the row id back.
     */
    private Long id;
    /** Not-null value. */
    private int dbId;
    private boolean deleted;
    private java.util.Date modifiedAt;
    /** Not-null value. */
    private String name;
    /** Not-null value: comma separated tags such as app=<integration> or Hidden. */
    private String options;
    private java.util.Date synchronizedAt;
    /** Not-null value. */
    private int userId;
    /**
     * Set to false when filled from the server and to true for copies made by
     * createProjectLocalCopy.
     */
    private Boolean isLocalCopy;

    public TimeDoctorProject() {
    }

    public TimeDoctorProject(Long id) {
        this.id = id;
    }

    public TimeDoctorProject(Long id, int dbId, boolean deleted, java.util.Date modifiedAt, String name, String options, java.util.Date synchronizedAt, int userId, Boolean isLocalCopy) {
        this.id = id;
        this.dbId = dbId;
        this.deleted = deleted;
        this.modifiedAt = modifiedAt;
        this.name = name;
        this.options = options;
        this.synchronizedAt = synchronizedAt;
        this.userId = userId;
        this.isLocalCopy = isLocalCopy;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public int getDbId() {
        return dbId;
    }

    @Override
    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public java.util.Date getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(java.util.Date modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public java.util.Date getSynchronizedAt() {
        return synchronizedAt;
    }

    public void setSynchronizedAt(java.util.Date synchronizedAt) {
        this.synchronizedAt = synchronizedAt;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public Boolean getIsLocalCopy() {
        return isLocalCopy;
    }

    public void setIsLocalCopy(Boolean isLocalCopy) {
        this.isLocalCopy = isLocalCopy;
    }

    // the integration named by the app=<integration> option, or null
    public String getIntegration() {
        if (options == null) {
            return null;
        }
        // Takes the first app= followed by one or more ASCII letters and stops at the first
        // non-letter: "Hidden,app=Abc,x" yields "Abc", while an app= followed by a digit matches
        // nothing. The pattern is compiled on every call.
        Matcher matcher = Pattern.compile("app=([A-Za-z]+)").matcher(options);
        return matcher.find() ? matcher.group(1) : null;
    }

    public boolean isIntegrated() {
        String integration = getIntegration();
        // A project with no app tag, or whose tag equals INTEGRATION_TD ignoring case, counts as
        // not integrated.
        return integration != null && !integration.equalsIgnoreCase(ModelConstants.INTEGRATION_TD);
    }

    static public TimeDoctorProject projectFromApiResponseAtIndex(HashMap<String, String> responses, int index, int userId)
            throws Exception {
        // A new project has a null modifiedAt, so the staleness check cannot reject it; the result
        // is either fully populated or an exception is thrown.
        TimeDoctorProject project = new TimeDoctorProject();
        project.populateWithApiResponse(responses, index, userId);
        return project;
    }

    /**
     * @return false if the local data is more up to date than the data given.
     */
    public boolean populateWithApiResponse(HashMap<String, String> responses, int index, int userId)
            throws Exception {
        Date timestamp = WebClientUtils.dateFromApiFormatString(responses.get(WebClientUtils.responseDictKey("timestamp", index)));
        // Rejected only when both dates exist: a response at 10:00 against a local 10:00 returns
        // false with nothing changed, while 10:01 proceeds; a missing timestamp always proceeds.
        if (timestamp != null && getModifiedAt() != null && !timestamp.after(getModifiedAt())) {
            return false;
        }

        String projectIdString = responses.get(WebClientUtils.responseDictKey("project_id", index));
        String projectNameString = responses.get(WebClientUtils.responseDictKey("project_name", index));
        // Id and name are required; a non-numeric id passes this check but fails in parseInt below
        // with NumberFormatException.
        if (projectIdString == null || projectNameString == null) {
            throw new Exception("Invalid project in response data.");
        }

        String options = responses.get(WebClientUtils.responseDictKey("options", index));
        setDbId(Integer.parseInt(projectIdString));
        setName(TextHelper.stripHtmlCharacters(projectNameString));
        // Only the exact string "1" marks the project deleted; "0", "true" or a missing key all
        // mean not deleted.
        setDeleted("1".equals(responses.get(WebClientUtils.responseDictKey("deleted", index))));
        // Missing options become an empty string, since the OPTIONS column is NOT NULL.
        setOptions(options == null ? "" : options);
        // The response timestamp is stored even when null, which clears the local modification
        // time.
        setModifiedAt(timestamp);
        setUserId(userId);
        setIsLocalCopy(false);
        return true;
    }

    public void populateToApiParameters(HashMap<String, String> parameters, int index) {
        // A dbId of zero or below is sent as an empty project_id, while internal_id always carries
        // the raw number: a dbId of 0 gives "" and "0".
        parameters.put(WebClientUtils.responseDictKey("project_id", index), getDbId() > 0 ? String.valueOf(getDbId()) : "");
        parameters.put(WebClientUtils.responseDictKey("internal_id", index), String.valueOf(getDbId()));
        parameters.put(WebClientUtils.responseDictKey("project_name", index), getName() == null ? "" : getName());
        parameters.put(WebClientUtils.responseDictKey("deleted", index), getDeleted() ? "1" : "0");
        parameters.put(WebClientUtils.responseDictKey("options", index), getOptions() == null ? "" : getOptions());
        parameters.put(WebClientUtils.responseDictKey("timestamp", index), WebClientUtils.dateToApiFormatString(getModifiedAt(), false));
    }

    // a temporary copy that holds the project as it was while it is being edited
    static public TimeDoctorProject createProjectLocalCopy(TimeDoctorProject project) {
        // The null id makes the copy insert as a new row instead of overwriting the original, and
        // the final true flags it as a local copy.
        return new TimeDoctorProject(null,
                project.getDbId(),
                project.getDeleted(),
                project.getModifiedAt(),
                project.getName(),
                project.getOptions(),
                project.getSynchronizedAt(),
                project.getUserId(),
                true);
    }

    @Override
    public boolean isReorderable() {
        // Projects are never reorderable.
        return false;
    }
}
