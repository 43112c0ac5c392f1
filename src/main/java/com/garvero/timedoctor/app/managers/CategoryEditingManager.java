/*
 * Coordinates editing of folder or project categories for the UI. Each call picks the model behind
 * the active options pane, forwards the change to it and announces the step with a local
 * broadcast. The single lazily created instance holds one piece of shared state: the category
 * being edited, which the remove and rename handlers act on and then clear. A session should open
 * with handleStartEditingCategories, which takes working copies, and close with
 * handleFinishEditingCategories, which either commits them or asks the model to restore them.
 * Handlers that call the model directly need folder or project editing to be active.
 */
package com.garvero.timedoctor.app.managers;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.app.frontend.FrontendConstants;
import com.garvero.timedoctor.service.managers.TestingManager;
import com.garvero.timedoctor.service.model.EditableCategoryModel;
import com.garvero.timedoctor.service.model.FolderModel;
import com.garvero.timedoctor.service.model.ProjectModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorCategory;
import com.garvero.timedoctor.utils.KeyboardHelper;

import java.util.List;

public class CategoryEditingManager {

    // Generic strings

    public static final String CATEGORY_ADDING_STARTED = "com.garvero.timedoctor.managers.CATEGORY_ADDING_STARTED";
    /**
     * Each of these constants is the action of a local broadcast sent by the notify methods below,
     * except CATEGORY_REMOVED_KEEP_TASKS and CATEGORY_CHANGE_NAME, which name boolean extras.
     */
    public static final String CATEGORY_ADDING_FINISHED = "com.garvero.timedoctor.managers.CATEGORY_ADDING_FINISHED";

    public static final String CATEGORY_EDITING_STARTED = "com.garvero.timedoctor.managers.CATEGORY_EDITING_STARTED";
    public static final String CATEGORY_EDITING_FINISHED = "com.garvero.timedoctor.managers.CATEGORY_EDITING_FINISHED";

    public static final String CATEGORIES_SWAPPED = "com.garvero.timedoctor.managers.CATEGORIES_SWAPPED";

    public static final String CATEGORY_CHANGING_STARTED = "com.garvero.timedoctor.managers.CATEGORY_CHANGING_STARTED";
    public static final String CATEGORY_CHANGING_FINISHED = "com.garvero.timedoctor.managers.CATEGORY_CHANGING_FINISHED";

    public static final String CATEGORY_REMOVED = "com.garvero.timedoctor.managers.CATEGORY_REMOVED";
    /**
     * Extra on CATEGORY_REMOVED, present only when a delete was actually performed, so receivers
     * can tell a real removal from a plain clear of the edited category.
     */
    public static final String CATEGORY_REMOVED_KEEP_TASKS = "com.garvero.timedoctor.managers.CATEGORY_REMOVED_KEEP_TASKS";

    public static final String CATEGORY_RENAMING_STARTED = "com.garvero.timedoctor.managers.CATEGORY_RENAMING_STARTED";
    public static final String CATEGORY_RENAMING_FINISHED = "com.garvero.timedoctor.managers.CATEGORY_RENAMING_FINISHED";
    /**
     * Extra on CATEGORY_RENAMING_FINISHED, carrying whether the new name was committed.
     */
    public static final String CATEGORY_CHANGE_NAME = "com.garvero.timedoctor.managers.CATEGORY_CHANGE_NAME";

    // Generic variables
    private static final boolean mSuppressNotifications = false;

    // Runtime editing specific state
    private TimeDoctorCategory mCurrentlyEditedCategory = null;

    // Edit mode query methods and accessors

    public boolean isEditingFolders() {return OptionPanesManager.instance().getCurrentOption() == FrontendConstants.OPTION_EDIT_FOLDERS;}

    public boolean isEditingProjects() {return OptionPanesManager.instance().getCurrentOption() == FrontendConstants.OPTION_EDIT_PROJECTS;}

    /**
     * Only folder lists can be reordered; project editing always reports false here.
     */
    public boolean isReorderable() {return isEditingFolders();}

    /**
     * Picks the model from the current options pane: folders while editing folders, projects while
     * editing projects, null otherwise. It is re-read on every call, so later calls follow whichever
     * pane is active at that moment.
     */
    private EditableCategoryModel getCurrentlyAttachedModel() {
        if (isEditingFolders()) {return FolderModel.instance();}
        else if (isEditingProjects()) {return ProjectModel.instance();}
        else {
            return null;
        }
    }

    public TimeDoctorCategory getCurrentlyEditedCategory() {return mCurrentlyEditedCategory;}

    /**
     * The UI sets this before a remove or rename; handleFinishRemovingCategory always resets it to
     * null, and a rename resets it only when committed.
     */
    public void setCurrentlyEditedCategory(TimeDoctorCategory value) {mCurrentlyEditedCategory = value;}

    // Self-exposed instance variable and constructors

    private static CategoryEditingManager mInstance;

    /**
     * Created on first call and returned unchanged afterwards; there is no locking around the null
     * check.
     */
    public static CategoryEditingManager instance() {
        if (mInstance == null) {mInstance = new CategoryEditingManager();}
        return mInstance;
    }

    // Category list assignment and modification methods

    public List<TimeDoctorCategory> getEntitiesForEditing() {
        // The active pane is looked up twice, once for the check and once for the call. Outside
        // folder or project editing the result is null, so callers must handle a missing list.
        if (getCurrentlyAttachedModel() != null) {return getCurrentlyAttachedModel().getEntitiesForEditing();}
        else {return null;}
    }

    public boolean hasEntityWithName(String name) {
        // Outside folder or project editing every name counts as unused.
        if (getCurrentlyAttachedModel() != null) {return getCurrentlyAttachedModel().hasEntityWithName(name);}
        else {return false;}
    }

    public TimeDoctorCategory addNewEntity(String name) {
        if (getCurrentlyAttachedModel() != null) {
            // Returns the model's newly created category, or null when no pane is in edit mode.
            return getCurrentlyAttachedModel().addNewEntity(name, false, false, true);
        }
        else {return null;}
    }

    // States recording methods

    public void handleStartAddingCategory() {
        notifyListenersAboutAddingNewCategory();
    }

    public void handleFinishAddingCategory() {
        notifyListenersAboutFinishAddingNewCategory();
        // The keyboard is dismissed after listeners hear that adding finished.
        KeyboardHelper.dismissKeyboard();
    }

    /**
     * Order matters. Leftover copies are dropped without a sync, deleted entities' tasks are
     * settled, and only then are fresh copies taken, so a session starts from committed data. Like
     * the other handlers below, this needs folder or project editing active, or the model call
     * throws NullPointerException.
     */
    public void handleStartEditingCategories() {
        getCurrentlyAttachedModel().deleteLocalCopies(true);
        getCurrentlyAttachedModel().handleTasksInDeletedEntities();
        getCurrentlyAttachedModel().createLocalCopiesForEditing();
        notifyListenersAboutStartEditingCategories();

        TestingManager.reportAnalyticEvent("Started Editing Folders");
    }

    /**
     * commitChanges picks the branch. Committing drops the working copies, passing skipSync on,
     * and settles tasks of deleted entities. Cancelling calls restoreLocalCopies with updateList.
     * Both paths then broadcast CATEGORY_EDITING_FINISHED and clear the edited category through
     * the removal handler.
     */
    public void handleFinishEditingCategories(boolean commitChanges, boolean skipSync, boolean updateList) {
        if (commitChanges) {
            getCurrentlyAttachedModel().deleteLocalCopies(skipSync);
            getCurrentlyAttachedModel().handleTasksInDeletedEntities();
            TestingManager.reportAnalyticEvent("Committed Edited Folders");
        }
        else {
            getCurrentlyAttachedModel().restoreLocalCopies(updateList);
        }

        notifyListenersAboutFinishEditingCategories();
        // Also, clear on all controllers
        handleFinishRemovingCategory(null);
    }

    /**
     * Both ids are resolved against the active model before swapping, so they must belong to
     * entities of the list now being edited.
     */
    public void handleSwapCategories(int swapDbId1, int swapDbId2) {
        TimeDoctorCategory category1 = getCurrentlyAttachedModel().findEntityWithDbId(swapDbId1);
        TimeDoctorCategory category2 = getCurrentlyAttachedModel().findEntityWithDbId(swapDbId2);
        getCurrentlyAttachedModel().swapEntities(category1, category2, true, true);
        notifyListenersAboutSwapCategories();
    }

    public void handleStartChangingCategory() {
        notifyListenersAboutStartChangingCategory();
    }

    public void handleFinishChangingCategory() {
        notifyListenersAboutFinishChangingCategory();
    }

    /**
     * keepTasks is a three-way switch. With null, nothing is deleted: only the edited category is
     * cleared, and CATEGORY_REMOVED goes out without the extra. With true or false, the edited
     * category is first deleted and the flag is passed to the model's deleteEntity.
     * handleFinishEditingCategories passes null, so ending a session never deletes anything.
     */
    public void handleFinishRemovingCategory(Boolean keepTasks) {
        if (keepTasks != null) {
            getCurrentlyAttachedModel().deleteEntity(instance().getCurrentlyEditedCategory(), keepTasks, false, true);}
        setCurrentlyEditedCategory(null);
        notifyListenersAboutFinishRemovingCategory(keepTasks);
    }

    public void handleStartEditingCategoryName() {
        // The keyboard is opened before listeners are told renaming started.
        KeyboardHelper.openKeyboard();
        notifyListenersAboutStartEditingCategoryName();
    }

    /**
     * The keyboard is always dismissed. On cancel, the name is untouched and the edited category
     * stays set, so a later remove still targets it. The boolean extra lets receivers tell the two
     * outcomes apart.
     */
    public void handleFinishEditingCategoryName(boolean commitChanges, String newName) {
        KeyboardHelper.dismissKeyboard();
        if (commitChanges) {
            getCurrentlyAttachedModel().renameEntity(CategoryEditingManager.instance().getCurrentlyEditedCategory(), newName, false, true);
            setCurrentlyEditedCategory(null);
        }
        notifyListenersAboutFinishEditingCategoryName(commitChanges);
    }

    // Event broadcasting methods

    private void notifyListenersAboutAddingNewCategory() {
        // Every broadcast goes through LocalBroadcastManager, so only receivers inside this app
        // process see it; this one carries no extras.
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(new Intent(CATEGORY_ADDING_STARTED));
    }

    private void notifyListenersAboutFinishAddingNewCategory() {
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(new Intent(CATEGORY_ADDING_FINISHED));
    }

    private void notifyListenersAboutStartEditingCategories() {
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(new Intent(CATEGORY_EDITING_STARTED));
    }

    private void notifyListenersAboutFinishEditingCategories() {
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(new Intent(CATEGORY_EDITING_FINISHED));
    }

    private void notifyListenersAboutSwapCategories() {
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(new Intent(CATEGORIES_SWAPPED));
    }

    private void notifyListenersAboutStartChangingCategory() {
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(new Intent(CATEGORY_CHANGING_STARTED));
    }

    private void notifyListenersAboutFinishChangingCategory() {
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(new Intent(CATEGORY_CHANGING_FINISHED));
    }

    private void notifyListenersAboutFinishRemovingCategory(Boolean keepTasks) {
        Intent intent = new Intent(CATEGORY_REMOVED);
        // The extra is omitted for null so receivers can tell a real removal from a plain clear.
        if (keepTasks != null) {
            intent.putExtra(CATEGORY_REMOVED_KEEP_TASKS, keepTasks);
        }
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(intent);
    }

    private void notifyListenersAboutStartEditingCategoryName() {
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(new Intent(CATEGORY_RENAMING_STARTED));
    }

    private void notifyListenersAboutFinishEditingCategoryName(boolean isChangingName) {
        Intent intent = new Intent(CATEGORY_RENAMING_FINISHED);
        // isChangingName is the commitChanges flag passed by handleFinishEditingCategoryName.
        intent.putExtra(CATEGORY_CHANGE_NAME, isChangingName);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(intent);
    }

}
