package com.garvero.timedoctor.service.model;

import com.garvero.timedoctor.service.model.entities.TimeDoctorCategory;

import java.util.List;

/**
 * Represents a model for editable categories (such as clients and projects).
 */

public interface EditableCategoryModel {
    /**
     * Editing works on local copies, which are later restored or deleted. aRevertLocally is passed
     * through to both.
     */
    void createLocalCopiesForEditing();

    void restoreLocalCopies(boolean aRevertLocally);
    void deleteLocalCopies(boolean aRevertLocally);

    List<TimeDoctorCategory> getEntitiesForEditing();

    /**
     * isTemporary, isLocalEdit and aSendServerRequest are separate flags, so a change can be
     * applied locally without a server request.
     */
    TimeDoctorCategory addNewEntity(String aName, boolean isTemporary, boolean isLocalEdit, boolean aSendServerRequest);

    void deleteEntity(TimeDoctorCategory anEntity, boolean isRealObject, boolean isLocalEdit, boolean aSendServerRequest);
    void handleTasksInDeletedEntities();

    void renameEntity(TimeDoctorCategory anEntity, String newName, boolean isTemporary, boolean aSendServerRequest);

    void swapEntities(TimeDoctorCategory anEntity1, TimeDoctorCategory anEntity2, boolean aSendServerRequest, boolean revertLocally);

    boolean hasEntityWithName(String aName);

    TimeDoctorCategory findEntityWithDbId(Integer anId);
}
