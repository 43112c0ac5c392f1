package com.garvero.timedoctor.service.model;

import com.garvero.timedoctor.service.model.entities.TimeDoctorCategory;

import java.util.List;

/**
 * Represents a model for editable categories (such as clients and projects).
 */

public interface EditableCategoryModel {
    /**
     * Editing works on local copies, which are later restored (reverting the edits) or deleted
     * (keeping them).
     */
    void createLocalCopiesForEditing();

    void restoreLocalCopies(boolean updateList);
    void deleteLocalCopies(boolean skipSync);

    List<TimeDoctorCategory> getEntitiesForEditing();

    /**
     * updateList and skipSync are separate flags, so a change can be applied locally without a
     * server request.
     */
    TimeDoctorCategory addNewEntity(String name, boolean isLocalCopy, boolean updateList, boolean skipSync);

    void deleteEntity(TimeDoctorCategory entity, boolean deleteEntityOnly, boolean updateList, boolean skipSync);
    void handleTasksInDeletedEntities();

    void renameEntity(TimeDoctorCategory entity, String name, boolean updateList, boolean skipSync);

    void swapEntities(TimeDoctorCategory entity1, TimeDoctorCategory entity2, boolean updateList, boolean skipSync);

    boolean hasEntityWithName(String name);

    TimeDoctorCategory findEntityWithDbId(Integer dbId);
}
