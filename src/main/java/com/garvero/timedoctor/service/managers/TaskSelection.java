/*
 * Identifies where the user picked tasks from: a folder or project by database id, or an
 * integration by string key. It also decides whether that pick is read-only or still usable.
 * Instances are saved as JSON through Gson and rebuilt with readFromJson, which falls back to
 * getDefaultSelection when parsing throws. Equality, hashing and the validity check all branch on
 * the type: integrations compare and look up by key, folders and projects by id. Validation and
 * the default both read the shared UserModel, TaskModel, FolderModel and ProjectModel singletons.
 */
package com.garvero.timedoctor.service.managers;

import com.google.gson.Gson;
import com.garvero.timedoctor.service.model.FolderModel;
import com.garvero.timedoctor.service.model.ModelConstants;
import com.garvero.timedoctor.service.model.ProjectModel;
import com.garvero.timedoctor.service.model.TaskModel;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorFolder;
import com.garvero.timedoctor.service.model.entities.TimeDoctorProject;

public class TaskSelection {

    /**
     * The int values give each type a numeric form, but Gson writes the enum by its constant name,
     * so the saved JSON does not contain them.
     */
    public enum SelectionType {
        FOLDER(0),
        INTEGRATION(1),
        PROJECT(2);

        private final int value;

        SelectionType(int aValue) { value = aValue; }

        /**
         * Scans the constants for a matching value, and any unmatched number falls back to FOLDER;
         * for example, 2 gives PROJECT but 5 gives FOLDER.
         */
        public static SelectionType fromValue(int aValue) {
            for (SelectionType t : SelectionType.values()) {
                if (t.value == aValue) { return t; }
            }
            return SelectionType.FOLDER;
        }

        public int toValue() { return value; }
    }

    /**
     * Only one of selectionId and selectionKey matters for each type: the key for INTEGRATION, the
     * id for FOLDER and PROJECT.
     */
    private SelectionType selectionType;
    private Integer selectionId;
    private String selectionKey;

    /* Base Getters */

    public SelectionType getSelectionType() {
        return this.selectionType;
    }

    public Integer getSelectionId() {
        return this.selectionId;
    }

    public String getSelectionKey() {
        return this.selectionKey;
    }

    /* Type identification shorthands */

    public boolean isFolderSelection() {
        return this.selectionType == SelectionType.FOLDER;
    }

    public boolean isIntegrationSelection() {
        return this.selectionType == SelectionType.INTEGRATION;
    }

    public boolean isProjectSelection() {
        return this.selectionType == SelectionType.PROJECT;
    }

    /**
     * FOLDER_ID_PERMANENT is the same id getDefaultSelection picks for users allowed only permanent
     * tasks. The Integer id is unboxed here, so folder selections need a non-null id.
     */
    public boolean isPermanentFolder() {
        return this.isFolderSelection() && this.selectionId == ModelConstants.FOLDER_ID_PERMANENT;
    }

    /**
     * Integration selections and the permanent folder are read-only; ordinary folders and projects
     * are not.
     */
    public boolean isReadOnly() {
        return this.isIntegrationSelection() || this.isPermanentFolder();
    }

    /* Constructor */

    public TaskSelection(SelectionType aType, Integer anId, String aKey) {
        this.selectionType = aType;
        this.selectionId = anId;
        this.selectionKey = aKey;
    }

    /* Equality */

    public boolean equals(Object otherObject) {
        // Selections of different types are never equal. Same-type selections compare the key for
        // integrations and the id otherwise, so the unused field is ignored. An argument that is
        // not a TaskSelection falls back to Object identity, which gives false.
        if (otherObject instanceof TaskSelection) {
            TaskSelection otherSelection = (TaskSelection)otherObject;
            boolean selectionIsSame = (this.getSelectionType() == otherSelection.getSelectionType());
            if (selectionIsSame) {
                if (this.isIntegrationSelection()) {
                    selectionIsSame = this.getSelectionKey().equals(otherSelection.getSelectionKey());
                } else {
                    selectionIsSame = this.getSelectionId().equals(otherSelection.getSelectionId());
                }
            }
            return selectionIsSame;
        } else {
            return super.equals(otherObject);
        }
    }

    /**
     * Hashes the same field that equals compares, so equal selections always produce equal hashes.
     */
    public int hashCode() {
        return java.util.Objects.hash(this.selectionType, this.isIntegrationSelection() ? this.selectionKey : this.selectionId);
    }

    /* Saving / Loading */

    public String saveToJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Any exception thrown by Gson, such as for malformed JSON, yields the default folder
     * selection instead.
     */
    public static TaskSelection readFromJson(String aString) {
        TaskSelection instance;
        try {
            Gson gson = new Gson();
            instance = gson.fromJson(aString, TaskSelection.class);
        } catch (Exception e) {
            instance = getDefaultSelection();
        }

        return instance;
    }

    public static TaskSelection getDefaultSelection() {
        // Permanent-only users default to the permanent folder, and everyone else defaults to the
        // inbox.
        int folderId = UserModel.instance().isOnlyAllowingPermanentTasks() ? ModelConstants.FOLDER_ID_PERMANENT : ModelConstants.FOLDER_ID_INBOX;
        return new TaskSelection(SelectionType.FOLDER, folderId, null);
    }

    /**
     * Permanent-only users may select only the permanent folder. Other users may select it only
     * while permanent tasks exist. Any folder they select, that one included, must exist and not be
     * deleted.
     * Integrations must belong to the active user, and projects must exist and not be deleted.
     */
    public boolean isValidForCurrentUser() {
        boolean isValid = true;

        if (this.isFolderSelection()) {
            boolean permanentOnlyUser = UserModel.instance().isOnlyAllowingPermanentTasks();
            boolean permanentFolderSelected = (this.selectionId == ModelConstants.FOLDER_ID_PERMANENT);
            boolean hasPermanentTasks = TaskModel.instance().hasPermanentTasks();
            // The folder is looked up for every folder selection, but whether it exists only
            // decides validity for users who are not limited to permanent tasks.
            TimeDoctorFolder folder = FolderModel.instance().findFolderWithDbId(this.selectionId);
            boolean folderExists = (folder != null && folder.getNotDeleted());

            // Branch order matters: a permanent-only user is judged solely on which folder is
            // selected, and for other users the permanent-tasks check runs before the existence
            // check.
            if (permanentOnlyUser) {
                if (!permanentFolderSelected) {
                    isValid = false;
                }
            } else if (permanentFolderSelected && !hasPermanentTasks) {
                isValid = false;
            } else if (!folderExists) {
                isValid = false;
            }
        }

        if (isValid && this.isIntegrationSelection()) {
            boolean integrationExists = UserModel.instance().getCurrentActiveUser().hasIntegration(this.selectionKey);
            if (!integrationExists) {
                isValid = false;
            }
        }

        if (isValid && this.isProjectSelection()) {
            TimeDoctorProject project = ProjectModel.instance().findProjectWithDbId(this.selectionId);
            boolean projectExists = (project != null && !project.getDeleted());
            if (!projectExists) {
                isValid = false;
            }
        }

        return isValid;
    }

    /**
     * Reads only the current user's setting; the selection's own type and id play no part.
     */
    public boolean isPermanentOnlySelection() {
        return UserModel.instance().isOnlyAllowingPermanentTasks();
    }

}
