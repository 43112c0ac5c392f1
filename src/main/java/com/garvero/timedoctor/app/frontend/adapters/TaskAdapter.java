/*
 * Shows the tasks of the current folder selection from TaskManager. When TaskModel reports
 * completed tasks in that selection, one extra clear-completed row is appended after them. That
 * row exists only in this adapter's counts and view types, not in the backing list, so getItem and
 * getItemId guard it and return null and -1. The data is reloaded on local broadcasts about login,
 * projects, tasks, the running task, selection, filter or order, and a logout empties it.
 */
package com.garvero.timedoctor.app.frontend.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.app.TimeDoctorBroadcastReceiver;
import com.garvero.timedoctor.app.frontend.TaskRow;
import com.garvero.timedoctor.app.frontend.TaskRowClearCompleted;
import com.garvero.timedoctor.service.managers.TaskManager;
import com.garvero.timedoctor.service.model.ProjectModel;
import com.garvero.timedoctor.service.model.TaskModel;
import com.garvero.timedoctor.service.model.TimeTrackingModel;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTask;

import java.util.List;

public class TaskAdapter extends ArrayAdapter<TimeDoctorTask> implements TimeDoctorBroadcastReceiver {

    private static final int DEFAULT_TASK_ROW_TYPE = 0;
    private static final int CLEAR_COMPLETED_TASK_ROW_TYPE = 1;
    private static final int INVALID_ID = -1;
    private static final int TYPE_MAX_COUNT = 2;
    /**
     * When true, getCount reports one more row than the backing list holds, and that last row is
     * the clear-completed row.
     */
    private boolean mClearCompleted = false;
    /**
     * Holds the clear-completed view. It is inflated when no recycled view is offered, and the
     * stored view is returned for that row either way.
     */
    private TaskRowClearCompleted mClearCompletedRow;

    /**
     * The resource argument is not used because getView inflates rows itself. Whatever objects
     * holds is replaced right away by the tasks of the current selection.
     */
    public TaskAdapter(Context context, int resource, List<TimeDoctorTask> objects) {
        super(context, 0, objects);
        updateDataSetAccordingToFolderSelection();
    }

    /**
     * Returns the index of the current task in the backing list, or -1 from getPosition when it is
     * not listed.
     */
    public int getIndexOfCurrentTask(){
        return getPosition(TaskManager.instance().getCurrentTask());
    }

    /**
     * Example: 4 tasks plus completed ones gives a count of 5, so position 4 is the
     * clear-completed row and positions 0 to 3 are tasks.
     */
    @Override
    public int getItemViewType(int position) {
        int type = DEFAULT_TASK_ROW_TYPE;
        if(mClearCompleted && position == getCount() - 1){
            //Show Clear Completed row
            return CLEAR_COMPLETED_TASK_ROW_TYPE;
        }
        return type;
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        if(mClearCompleted){
            count++;
        }
        return count;
    }

    @Override
    public TimeDoctorTask getItem(int position){
        // The last row has no backing item; super.getItem at that index would read past the end of
        // the list.
        if(getItemViewType(position) != DEFAULT_TASK_ROW_TYPE){
            // we don't want to know about this row
            return null;
        }
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        if(getItemViewType(position) != DEFAULT_TASK_ROW_TYPE) {
            return INVALID_ID;
        }
        else{
            return getItem(position).getId();
        }
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    /**
     * Task rows recycle convertView, which the list offers only from the same view type, so it is
     * a TaskRow. The clear-completed branch casts parent, so this adapter must be attached to a
     * ListView.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = null;
        int type = getItemViewType(position);
        switch (type) {
            case DEFAULT_TASK_ROW_TYPE:
                if (convertView == null) {
                    row = TaskRow.inflate(parent);
                }
                else
                    row = convertView;
                ((TaskRow) row).setTask(getItem(position));
                break;
            case CLEAR_COMPLETED_TASK_ROW_TYPE:
                if(convertView == null)
                    mClearCompletedRow = TaskRowClearCompleted.inflate(parent);
                ((ListView)parent).setFooterDividersEnabled(false);
                row = mClearCompletedRow;
        }
        return row;
    }

    /**
     * Reads the completed flag before refilling, so the extra row follows the same selection as
     * the tasks. A null task list leaves only that extra row, if any.
     */
    private void updateDataSetAccordingToFolderSelection(){
        mClearCompleted = TaskModel.instance().hasCompletedTasks(TaskManager.instance().getTaskSelection());
        clear();
        notifyDataSetChanged();
        List<TimeDoctorTask> tasks = TaskManager.instance().getTasksForCurrentSelection();
        if(tasks!=null) addAll(tasks);
        notifyDataSetChanged();
    }

    private void handleDataSetUpdate(){
        updateDataSetAccordingToFolderSelection();
        notifyDataSetChanged();
    }

    /**
     * Reloads immediately from the managers without waiting for a broadcast.
     */
    public void forceRefresh(){
        handleDataSetUpdate();
    }

    @Override
    public void startReceivingBroadcasts() {
        IntentFilter f = new IntentFilter();
        f.addAction(UserModel.USER_LOGGED_OUT);
        f.addAction(UserModel.USER_LOGGED_IN);
        f.addAction(ProjectModel.PROJECTS_UPDATED);
        f.addAction(TaskModel.TASKS_UPDATED);
        f.addAction(TimeTrackingModel.TASK_CHANGED);
        f.addAction(TaskManager.SELECTION_CHANGED);
        f.addAction(TaskManager.TASK_FILTER_CHANGED);
        f.addAction(TaskManager.TASK_ORDER_CHANGED);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(broadcastReceiver, f);
    }

    @Override
    public void stopReceivingBroadcasts() {
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).unregisterReceiver(broadcastReceiver);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()){
                case UserModel.USER_LOGGED_OUT:{
                    // Logout only empties the list, clear-completed row included, and does not query
                    // the managers.
                    mClearCompleted = false;
                    clear();
                    notifyDataSetChanged();
                    break;
                }
                // Each of these actions triggers a full reload of the flag and the tasks from the
                // managers.
                case UserModel.USER_LOGGED_IN:
                case ProjectModel.PROJECTS_UPDATED:
                case TaskModel.TASKS_UPDATED:
                case TimeTrackingModel.TASK_CHANGED:
                case TaskManager.SELECTION_CHANGED:
                case TaskManager.TASK_FILTER_CHANGED:
                case TaskManager.TASK_ORDER_CHANGED:
                    handleDataSetUpdate();
                    break;
            }
        }
    };
}
