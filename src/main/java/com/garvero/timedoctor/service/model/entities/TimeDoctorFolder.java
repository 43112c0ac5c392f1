package com.garvero.timedoctor.service.model.entities;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.service.model.ModelConstants;
import com.garvero.timedoctor.service.webclient.WebClientUtils;
import com.garvero.timedoctor.utils.TextHelper;

import java.util.Date;
import java.util.HashMap;

/**
 * Entity mapped to table TIME_DOCTOR_FOLDER.
 */
public class TimeDoctorFolder implements TimeDoctorCategory {

    /**
     * id is the local row key and stays null until the row is inserted; dbId holds the server's
     * category_id and is kept by local copies, so several rows can share one dbId.
     */
    private Long id;
    /** Not-null value. */
    private int dbId;
    private Boolean notDeleted;
    private java.util.Date modifiedAt;
    /** Not-null value. */
    private String name;
    private java.util.Date synchronizedAt;
    private Integer type;
    /** Not-null value. */
    private int userId;
    private Float weight;
    private Boolean isLocalCopy;
    private Boolean deleteFolderOnly;

    public TimeDoctorFolder() {
    }

    public TimeDoctorFolder(Long id) {
        this.id = id;
    }

    public TimeDoctorFolder(Long id, int dbId, Boolean notDeleted, java.util.Date modifiedAt, String name, java.util.Date synchronizedAt, Integer type, int userId, Float weight, Boolean isLocalCopy, Boolean deleteFolderOnly) {
        this.id = id;
        this.dbId = dbId;
        this.notDeleted = notDeleted;
        this.modifiedAt = modifiedAt;
        this.name = name;
        this.synchronizedAt = synchronizedAt;
        this.type = type;
        this.userId = userId;
        this.weight = weight;
        this.isLocalCopy = isLocalCopy;
        this.deleteFolderOnly = deleteFolderOnly;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** Not-null value. */
    @Override
    public int getDbId() {
        return dbId;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    @Override
    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public Boolean getNotDeleted() {
        return notDeleted;
    }

    public void setNotDeleted(Boolean notDeleted) {
        this.notDeleted = notDeleted;
    }

    public java.util.Date getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(java.util.Date modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    /** Not-null value. */
    @Override
    public String getName() {
        return name;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    @Override
    public void setName(String name) {
        this.name = name;
    }

    public java.util.Date getSynchronizedAt() {
        return synchronizedAt;
    }

    public void setSynchronizedAt(java.util.Date synchronizedAt) {
        this.synchronizedAt = synchronizedAt;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    /** Not-null value. */
    public int getUserId() {
        return userId;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setUserId(int userId) {
        this.userId = userId;
    }

    public Float getWeight() {
        return weight;
    }

    public void setWeight(Float weight) {
        this.weight = weight;
    }

    public Boolean getIsLocalCopy() {
        return isLocalCopy;
    }

    public void setIsLocalCopy(Boolean isLocalCopy) {
        this.isLocalCopy = isLocalCopy;
    }

    public Boolean getDeleteFolderOnly() {
        return deleteFolderOnly;
    }

    public void setDeleteFolderOnly(Boolean deleteFolderOnly) {
        this.deleteFolderOnly = deleteFolderOnly;
    }

    // returns the string that should be used to display the name of the folder to the user.
    // everything returns the name attribute except the built in folders, which show
    // localized text instead.
    public String getDisplayName() {
        // Only the inbox, priority and permanent folders show a localized resource string, which
        // needs the application context; every other id shows the stored name as is.
        switch (getDbId()) {
            case ModelConstants.FOLDER_ID_INBOX: {
                return TimeDoctorApplication.context().getResources().getString(R.string.folderInbox);
            }
            case ModelConstants.FOLDER_ID_LOW_PRIORITY: {
                return TimeDoctorApplication.context().getResources().getString(R.string.folderLowPriority);
            }
            case ModelConstants.FOLDER_ID_HIGH_PRIORITY: {
                return TimeDoctorApplication.context().getResources().getString(R.string.folderHighPriority);
            }
            case ModelConstants.FOLDER_ID_PERMANENT: {
                return TimeDoctorApplication.context().getResources().getString(R.string.folderPermanent);
            }
            default: {
                return  getName();
            }
        }
    }

    /**
     * Convenience to parse folder data out of api response data.
     *
     * @param responses Response Data
     * @param index Index into the response data to where this folder object is.
     * @param userId The user id this folder belongs to
     */
    static public TimeDoctorFolder folderFromApiResponseAtIndex(HashMap<String, String> responses, int index, int userId)
            throws Exception {
        TimeDoctorFolder folder = new TimeDoctorFolder();
        // A new folder has no modifiedAt, so the freshness check never skips here: the result is
        // either a fully populated folder or an exception.
        folder.populateWithApiResponse(responses, index, userId);
        return folder;
    }

    /**
     * Populates the folder object with the data that was returned from the server.
     *
     * @param responses Response Data
     * @param index Index into the response data to where this folder object is.
     * @param userId The user id this folder belongs to
     * @return true if the folder parameters were set. false if the local data on this folder
     * is more up to date than the data that is being used to populate it.
     */
    public boolean populateWithApiResponse(HashMap<String, String> responses, int index, int userId)
            throws Exception {

        // first check the client modified timestamp to ensure the data we are being given to populate with
        // is actually more up to date than the data we already have. if it is not we skip overwriting the object.
        String clientTimestampString = responses.get(WebClientUtils.responseDictKey("client_timestamp", index));
        Date clientTimestamp = WebClientUtils.dateFromApiFormatString(clientTimestampString);
        // The data is refused only when both timestamps exist and the incoming one is not strictly
        // later. With a local 10:00, an incoming 10:00 or 09:59 returns false and leaves every
        // field unchanged, while 10:01 is applied. A missing timestamp on either side lets the
        // data through.
        if (clientTimestamp != null && getModifiedAt() != null && clientTimestamp.after(getModifiedAt()) == false) {
            // the given data is not as up to date as the data we already have.
            return false;
        }

        String statusString = responses.get(WebClientUtils.responseDictKey("category_status", index));
        String categoryIdString = responses.get(WebClientUtils.responseDictKey("category_id", index));
        String categoryNameString = responses.get(WebClientUtils.responseDictKey("category_name", index));
        String categoryTypeString = responses.get(WebClientUtils.responseDictKey("category_type", index));
        String categoryWeightString = responses.get(WebClientUtils.responseDictKey("category_weight", index));

        // This throws before any setter runs, so a rejected entry leaves the folder as it was.
        if (categoryIdString == null || categoryNameString == null) {
            // something went wrong because we didn't get the needed information.
            throw new Exception("Invalid folder in response data.");
        }

        // Any status other than 0 counts as not deleted; populateToApiParameters sends it back as
        // "1".
        setNotDeleted(Integer.parseInt(statusString) == 0 ? false : true);
        setDbId(Integer.parseInt(categoryIdString));
        // This can store null when no timestamp came back, which turns off the freshness check for
        // the next update.
        setModifiedAt(clientTimestamp);
        // The name is stored with HTML characters stripped, so the name sent back later may differ
        // from the one received.
        setName(TextHelper.stripHtmlCharacters(categoryNameString));
        setUserId(userId);

        setType(Integer.parseInt(categoryTypeString));
        setWeight(Float.parseFloat(categoryWeightString));

        // Data taken from the server always clears the local-copy flag, even on an object made by
        // createFolderLocalCopy.
        setIsLocalCopy(false);

        return true;
    }

    // puts self into api parameters dictionary using keys that are in compliance with the specified index.
    public void populateToApiParameters(HashMap<String, String> parameters, int index) {

        // the internal id is set to the db id as well
        parameters.put(WebClientUtils.responseDictKey("database_id", index), String.valueOf(getDbId()));
        parameters.put(WebClientUtils.responseDictKey("internal_id", index), String.valueOf(getDbId()));

        // Nulls are replaced so every key is present: an empty name, status "0" (a null notDeleted
        // is sent the same as deleted), and type and weight "0".
        parameters.put(WebClientUtils.responseDictKey("category_name", index), getName() == null ? "" : getName());

        parameters.put(WebClientUtils.responseDictKey("status", index), (getNotDeleted() == null || getNotDeleted() == false) ? "0" : "1");

        parameters.put(WebClientUtils.responseDictKey("category_type", index), getType() == null ? "0" : getType().toString());

        parameters.put(WebClientUtils.responseDictKey("category_weight", index), getWeight() == null ? "0" : getWeight().toString());
    }

    // builtin folders are recognized either by their type id or by their keyword name.
    static public boolean isBuiltInFolder(String folderName, String typeString) throws NumberFormatException {
        if(folderName == null || typeString == null) {
            return false;
        }
        // typeString must be numeric, or NumberFormatException is thrown before the name is looked
        // at. A folder counts as built in when either its type or its exact, case-sensitive name
        // matches.
        int folderType = Integer.parseInt(typeString);
        if(folderType == ModelConstants.FOLDER_ID_INBOX || folderName.equals(ModelConstants.FOLDER_NAME_HIGH_PRIORITY) ||
                folderType == ModelConstants.FOLDER_ID_HIGH_PRIORITY || folderName.equals(ModelConstants.FOLDER_NAME_MEDIUM_PRIORITY) ||
                folderType == ModelConstants.FOLDER_ID_LOW_PRIORITY || folderName.equals(ModelConstants.FOLDER_NAME_LOW_PRIORITY) ||
                folderType == ModelConstants.FOLDER_ID_PERMANENT
            ) {
            return true;
        }
        return false;
    }

    public boolean isBuiltinFolder() {
        // This needs a non-null type.
        return isBuiltInFolder(getName(), getType().toString());
    }

    // creates a temporary local copy of the folder, used to hold changes made to the folder
    // until they are transferred back to the original folder.
    static public TimeDoctorFolder createFolderLocalCopy(TimeDoctorFolder folder) {
        // The id is left null so that saving the copy inserts a new row and leaves the original
        // unchanged. The dbId is kept, deleteFolderOnly is not carried over, and the Date objects
        // are shared with the original rather than cloned.
        return new TimeDoctorFolder(null,
                folder.getDbId(),
                folder.getNotDeleted(),
                folder.getModifiedAt(),
                folder.getName(),
                folder.getSynchronizedAt(),
                folder.getType(),
                folder.getUserId(),
                folder.getWeight(),
                true,
                null
        );
    }

    @Override
    public boolean isReorderable() {
        // Every folder reports itself as reorderable, built-in ones included.
        return true;
    }
}
