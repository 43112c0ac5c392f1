/*
 * Supplies the sidebar's folder rows. It loads the logged-in user's active folders from
 * FolderModel, draws each one as a SidebarRow with an icon chosen per folder, and opens a folder
 * by its database id when its row is clicked. A local broadcast receiver is registered by
 * startReceivingBroadcasts and removed by stopReceivingBroadcasts. It reloads or clears the list
 * when folders, tasks or the login state change. The mFoldersAreBeingEdited flag is shared by the
 * receiver cases and holds back reloads and clears while category editing runs.
 */
package com.garvero.timedoctor.app.frontend.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.app.TimeDoctorBroadcastReceiver;
import com.garvero.timedoctor.app.frontend.FrontendConstants;
import com.garvero.timedoctor.app.frontend.delegates.ClickAdapter;
import com.garvero.timedoctor.app.frontend.sidebar.SidebarRow;
import com.garvero.timedoctor.app.managers.CategoryEditingManager;
import com.garvero.timedoctor.service.model.FolderModel;
import com.garvero.timedoctor.service.model.ModelConstants;
import com.garvero.timedoctor.service.model.TaskModel;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorFolder;
import com.garvero.timedoctor.utils.SideBarHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FoldersAdapter extends BaseDataAdapter<TimeDoctorFolder> implements ClickAdapter, TimeDoctorBroadcastReceiver {

    /**
     * Set true by CATEGORY_EDITING_STARTED and false by CATEGORY_EDITING_FINISHED. While it is
     * true, folder, login and logout broadcasts leave the list untouched.
     */
    private boolean mFoldersAreBeingEdited = false;

    public FoldersAdapter(BaseAdapter toNotify) {
        super(getDataString(), toNotify);
    }

    /**
     * Logged out gives an empty list. Normal folders are requested only when the user is not
     * restricted to permanent tasks and no permanent tasks exist; otherwise getActiveFolders gets
     * false for them. A null result is replaced by an empty list, so the adapter always has a list
     * to index.
     */
    private static List<TimeDoctorFolder> getDataString() {
        List<TimeDoctorFolder> dataString = new ArrayList<>();

        if (UserModel.instance().isLoggedIn()) {
            boolean includeNormalFolders = !UserModel.instance().isOnlyAllowingPermanentTasks() && !TaskModel.instance().hasPermanentTasks();

            List<TimeDoctorFolder> activeFolders = FolderModel.instance().getActiveFolders(false, includeNormalFolders);

            dataString = (activeFolders == null) ? new ArrayList<TimeDoctorFolder>() : activeFolders;
        }

        return dataString;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TimeDoctorFolder folder = mDataString.get(position);

        // Rows are recycled. A null convertView is inflated once, and a reused one only gets new
        // text and a new icon, so it must already be a SidebarRow.
        if (convertView == null) {
            convertView = SidebarRow.inflate(parent);
        }

        ((SidebarRow) convertView).setRow(folder.getDisplayName(), getFolderResourceId(folder));

        return convertView;
    }

    @Override
    public void clickAdapter(int position) {
        // Passes the folder's database id rather than the row position, so the click reaches the
        // folder shown at that row.
        SideBarHelper.instance().openFolder(mDataString.get(position).getDbId());
    }

    // special folders have fixed negative database ids
    private int getFolderResourceId(TimeDoctorFolder folder) {
        int iconRef;

        switch (folder.getDbId()) {
            case ModelConstants.FOLDER_ID_HIGH_PRIORITY:
                iconRef = R.drawable.sidebar_folders_icon_high_priority;
                break;
            case ModelConstants.FOLDER_ID_LOW_PRIORITY:
                iconRef = R.drawable.sidebar_folders_icon_low_priority;
                break;
            case ModelConstants.FOLDER_ID_PERMANENT:
                iconRef = R.drawable.sidebar_folders_icon_permanent;
                break;
            case ModelConstants.FOLDER_ID_INBOX:
                // The inbox icon is looked up by name at runtime, built from today's date.
                // getIdentifier returns 0 when no drawable has that name.
                iconRef = TimeDoctorApplication.context().getResources().getIdentifier(getIconPathForToday(), "drawable", TimeDoctorApplication.context().getPackageName());
                break;
            default:
                iconRef = R.drawable.common_icon_folder;
                break;
        }

        return iconRef;
    }

    private String getIconPathForToday() {
        // Uses the company's time rather than the device clock. Pattern d gives the day of the
        // month without padding, so the 7th yields 7 and the 23rd yields 23. Locale.US keeps the
        // digits ASCII whatever the device locale is.
        Date companyTime = UserModel.instance().getActualCompanyTime();
        SimpleDateFormat sdf = new SimpleDateFormat("d", Locale.US);
        String todayString = sdf.format(companyTime);

        return String.format(FrontendConstants.FORMAT_TODAY_FOLDER_ICON, todayString);
    }

    private void reloadFolders() {
        mDataString = getDataString();
        notifyDataSetChanged();
    }

    private void clearFolders() {
        mDataString.clear();
        notifyDataSetChanged();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case FolderModel.FOLDER_ID_CHANGED:
                case FolderModel.FOLDERS_UPDATED:
                case UserModel.USER_LOGGED_IN:
                    // Skipped during editing so the list being edited is not replaced underneath
                    // the user. The FINISHED case reloads afterwards.
                    if (!mFoldersAreBeingEdited) {
                        reloadFolders();
                    }
                    break;

                case CategoryEditingManager.CATEGORY_EDITING_FINISHED:
                    mFoldersAreBeingEdited = false;
                    // Reloads unconditionally to catch up on any update or logout that was skipped
                    // while editing. After a logout, getDataString returns an empty list here.
                    mDataString = getDataString();
                    notifyDataSetChanged();
                    break;

                case CategoryEditingManager.CATEGORY_EDITING_STARTED:
                    mFoldersAreBeingEdited = true;
                    break;

                case UserModel.USER_LOGGED_OUT:
                    if (!mFoldersAreBeingEdited) {
                        clearFolders();
                    }
                    break;

                case TaskModel.TASKS_UPDATED:
                    // Only updates flagged as touching permanent tasks trigger a reload, because
                    // permanent tasks decide whether normal folders are included. A missing extra
                    // counts as false.
                    boolean isPermanentTaskUpdate = intent.getBooleanExtra(TaskModel.TASKS_UPDATED_PERMANENT, false);
                    if (isPermanentTaskUpdate) {
                        reloadFolders();
                    }
                    break;
            }
        }
    };

    @Override
    public void startReceivingBroadcasts() {
        // Every action handled in onReceive must be added here, or the receiver never sees it.
        // Pair this with stopReceivingBroadcasts, which unregisters the same receiver field.
        IntentFilter broadcastIntentFilter = new IntentFilter();
        broadcastIntentFilter.addAction(FolderModel.FOLDER_ID_CHANGED);
        broadcastIntentFilter.addAction(FolderModel.FOLDERS_UPDATED);
        broadcastIntentFilter.addAction(UserModel.USER_LOGGED_OUT);
        broadcastIntentFilter.addAction(UserModel.USER_LOGGED_IN);
        broadcastIntentFilter.addAction(TaskModel.TASKS_UPDATED);
        broadcastIntentFilter.addAction(CategoryEditingManager.CATEGORY_EDITING_STARTED);
        broadcastIntentFilter.addAction(CategoryEditingManager.CATEGORY_EDITING_FINISHED);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(broadcastReceiver, broadcastIntentFilter);
    }

    @Override
    public void stopReceivingBroadcasts() {
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).unregisterReceiver(broadcastReceiver);
    }
}
