/*
 * Adapter for the category editing list: one editable row per category, plus a trailing row for
 * adding a new one. getCount adds one to the underlying list, and getItemViewType marks the last
 * position as the add-new row. A single add-new row instance is cached and reused. While
 * broadcasts are on, category, folder, project and login events reload the list from
 * CategoryEditingManager, and logout empties it. The adapter's broadcast state is passed on to the
 * add-new row whenever that row exists or is created.
 */
package com.garvero.timedoctor.app.frontend.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.app.TimeDoctorBroadcastReceiver;
import com.garvero.timedoctor.app.frontend.AddNewCategoryRow;
import com.garvero.timedoctor.app.frontend.EditCategoryRow;
import com.garvero.timedoctor.app.managers.CategoryEditingManager;
import com.garvero.timedoctor.service.model.FolderModel;
import com.garvero.timedoctor.service.model.ProjectModel;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorCategory;

import java.util.List;

public class CategoryEditingAdapter extends ArrayAdapter<TimeDoctorCategory>
        implements TimeDoctorBroadcastReceiver {

    /**
     * View type values must stay within 0 to TYPE_MAX_COUNT - 1, which is 0 to 1, to match what
     * getViewTypeCount reports.
     */
    private static final int BASIC_CATEGORY_ITEM_TYPE = 0;
    private static final int ADD_NEW_CATEGORY_ITEM_TYPE = 1;
    private static final int TYPE_MAX_COUNT = ADD_NEW_CATEGORY_ITEM_TYPE + 1;

    private static final int INVALID_ID = -1;
    /**
     * Created on first use in getView and reused for every later add-new position, so start and
     * stop can be forwarded to it.
     */
    private AddNewCategoryRow addNewFolderListItem;
    private boolean isReceivingBroadcasts = false;

    public CategoryEditingAdapter(Context context, int resourceId,
                                  List<TimeDoctorCategory> objects) {
        super(context, resourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        int type = getItemViewType(position);

        switch (type) {
            case BASIC_CATEGORY_ITEM_TYPE:
                // A fresh row is inflated when there is nothing to recycle. A recycled row whose
                // edit text is showing keeps focus and selection, so an edit in progress survives
                // a redraw.
                if (rowView == null)
                    rowView = EditCategoryRow.inflate(parent);
                else {
                    EditCategoryRow row = (EditCategoryRow) rowView;
                    // Keep focus on a row that is being edited
                    if (row.getEditTextVisibility() == View.VISIBLE) {
                        rowView.requestFocus();
                        row.setEditTextSelection();
                    }
                }
                EditCategoryRow editRow = (EditCategoryRow) rowView;
                editRow.setCategory(getItem(position));
                break;
            case ADD_NEW_CATEGORY_ITEM_TYPE:
                if (rowView == null) {
                    addNewFolderListItem = AddNewCategoryRow.inflate(parent);
                    // A row created after broadcasts were started also registers, so its state
                    // matches the adapter's.
                    if (isReceivingBroadcasts)
                        addNewFolderListItem.startReceivingBroadcasts();
                }
                // The cached instance is always returned, whatever convertView holds.
                rowView = addNewFolderListItem;
                rowView.requestFocus();
                break;
        }

        return rowView;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 categories, getCount is 4 and position 3 is the add-new row.
        if (position == getCount() - 1)
            return ADD_NEW_CATEGORY_ITEM_TYPE;
        else
            return BASIC_CATEGORY_ITEM_TYPE;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * The add-new position lies past the underlying list. With 3 categories, position 3 returns
     * -1, and positions 0 to 2 return database ids, which hasStableIds relies on.
     */
    @Override
    public long getItemId(int position) {
        if (position < 0 || position > super.getCount() - 1)
            return INVALID_ID;

        TimeDoctorCategory category = getItem(position);
        return category.getDbId();
    }

    @Override
    public int getCount() {
        // Always at least 1, since the add-new row shows even when there are no categories.
        return super.getCount() + 1;
    }

    /*
     * Treat this as user logged out.
     */
    public void forceClear() {
        // Empties the list but keeps the add-new row, because getCount still adds one.
        clear();
        notifyDataSetChanged();
    }

    /*
     * Treat this as a user logged in
     */
    public void forceRefresh() {
        // Clears first, which already notifies once, then appends the manager's current list and
        // notifies again. If the manager returns null, only the add-new row remains.
        forceClear();

        List<TimeDoctorCategory> newData = CategoryEditingManager.instance().getEntitiesForEditing();
        if (newData != null)
            addAll(newData);

        notifyDataSetChanged();

    }

    /**
     * Any category, folder, project or login change triggers a full reload rather than a targeted
     * update.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case CategoryEditingManager.CATEGORY_REMOVED:
                case CategoryEditingManager.CATEGORY_RENAMING_FINISHED:
                case UserModel.USER_LOGGED_IN:
                case FolderModel.FOLDER_ID_CHANGED:
                case ProjectModel.PROJECT_ID_CHANGED:
                case FolderModel.FOLDERS_UPDATED:
                case ProjectModel.PROJECTS_UPDATED:
                    forceRefresh();
                    break;
                case UserModel.USER_LOGGED_OUT:
                    // No user, no categories
                    forceClear();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void startReceivingBroadcasts() {
        // The flag is set before registering, so add-new rows created later in getView also start
        // receiving.
        isReceivingBroadcasts = true;

        IntentFilter filter = new IntentFilter();
        filter.addAction(CategoryEditingManager.CATEGORY_REMOVED);
        filter.addAction(CategoryEditingManager.CATEGORY_RENAMING_FINISHED);
        filter.addAction(FolderModel.FOLDER_ID_CHANGED);
        filter.addAction(FolderModel.FOLDERS_UPDATED);
        filter.addAction(ProjectModel.PROJECT_ID_CHANGED);
        filter.addAction(ProjectModel.PROJECTS_UPDATED);
        filter.addAction(UserModel.USER_LOGGED_OUT);
        filter.addAction(UserModel.USER_LOGGED_IN);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context())
                .registerReceiver(broadcastReceiver, filter);

        if (addNewFolderListItem != null)
            addNewFolderListItem.startReceivingBroadcasts();
    }

    @Override
    public void stopReceivingBroadcasts() {
        // Clearing the flag means an add-new row created later will not register.
        isReceivingBroadcasts = false;

        LocalBroadcastManager.getInstance(TimeDoctorApplication.context())
                .unregisterReceiver(broadcastReceiver);
        if (addNewFolderListItem != null)
            addNewFolderListItem.stopReceivingBroadcasts();
    }
}
