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
import com.garvero.timedoctor.app.frontend.delegates.ClickAdapter;
import com.garvero.timedoctor.app.frontend.sidebar.SidebarRow;
import com.garvero.timedoctor.service.model.FolderModel;
import com.garvero.timedoctor.service.model.TaskModel;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorFolder;
import com.garvero.timedoctor.utils.SideBarHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Sidebar list of the user's active folders. It rebuilds itself from model broadcasts, but most
 * rebuilds are held back while folders are being edited.
 */
public class FoldersAdapter extends BaseDataAdapter<TimeDoctorFolder> implements ClickAdapter, TimeDoctorBroadcastReceiver {

    /**
     * True between CATEGORY_EDITING_STARTED and CATEGORY_EDITING_FINISHED. While true, folder
     * updates, log-in and log-out broadcasts leave the list as it is.
     */
    private boolean mFoldersAreBeingEdited = false;

    public FoldersAdapter(BaseAdapter toNotify) {
        // The list is built before super() runs, so the loader has to be static.
        super(getDataString(), toNotify);
    }

    /**
     * Returns an empty list when nobody is logged in or when the model returns null, so the list
     * handed to the adapter is not null.
     */
    private static List<TimeDoctorFolder> getDataString() {
        List<TimeDoctorFolder> dataString = new ArrayList<>();

        if (UserModel.instance().isLoggedIn()) {
            // Normal folders are listed only when the user is not limited to permanent tasks and
            // has no permanent tasks.
            boolean includeNormalFolders = !UserModel.instance().isOnlyAllowingPermanentTasks() && !TaskModel.instance().hasPermanentTasks();

            List<TimeDoctorFolder> activeFolders = FolderModel.instance().getActiveFolders(false, includeNormalFolders);

            dataString = (activeFolders == null) ? new ArrayList<TimeDoctorFolder>() : activeFolders;
        }

        return dataString;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TimeDoctorFolder folder = mDataString.get(position);

        if (convertView == null) {
            convertView = SidebarRow.inflate(parent);
        }

        ((SidebarRow) convertView).setRow(folder.getDisplayName(), getFolderResourceId(folder));

        return convertView;
    }

    @Override
    public void clickAdapter(int position) {
        // Opens the folder by database id, so special folders pass their negative ids.
        SideBarHelper.instance().openFolder(mDataString.get(position).getDbId());
    }

    // special folders have fixed negative database ids
    private int getFolderResourceId(TimeDoctorFolder folder) {
        int iconRef;

        switch (folder.getDbId()) {
            case -12:
                iconRef = R.drawable.sidebar_folders_icon_high_priority;
                break;
            case -14:
                iconRef = R.drawable.sidebar_folders_icon_low_priority;
                break;
            case -16:
                iconRef = R.drawable.sidebar_folders_icon_permanent;
                break;
            case -10:
                // Builds the drawable name from the day of the month. For example, the 7th gives
                // "sidebar_folders_icon_today_7". getIdentifier returns 0 when no drawable has
                // that name.
                iconRef = TimeDoctorApplication.context().getResources().getIdentifier(getIconPathForToday(), "drawable", TimeDoctorApplication.context().getPackageName());
                break;
            default:
                iconRef = R.drawable.common_icon_folder;
                break;
        }

        return iconRef;
    }

    private String getIconPathForToday() {
        // The day follows company time, not the device clock.
        Date togglCompanyTime = UserModel.instance().getActualCompanyTime();
        // Pattern "d" has no leading zero, so it gives 1 to 31. Locale.US keeps the digits ASCII
        // so they match the resource name.
        SimpleDateFormat sdf = new SimpleDateFormat("d", Locale.US);
        String todayString = sdf.format(togglCompanyTime);

        return String.format("sidebar_folders_icon_today_%s", todayString);
    }

    private void reloadFolders() {
        mDataString = getDataString();
        notifyDataSetChanged();
    }

    private void clearFolders() {
        // Empties the current list in place instead of replacing it.
        mDataString.clear();
        notifyDataSetChanged();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.garvero.timedoctor.model.FOLDER_ID_CHANGED":
                case "com.garvero.timedoctor.model.FOLDERS_UPDATED":
                case "com.garvero.timedoctor.model.USER_LOGGED_IN":
                    if (!mFoldersAreBeingEdited) {
                        reloadFolders();
                    }
                    break;

                // Rebuilds even if the flag was already false, which picks up any updates skipped
                // during editing.
                case "com.garvero.timedoctor.managers.CATEGORY_EDITING_FINISHED":
                    mFoldersAreBeingEdited = false;
                    mDataString = getDataString();
                    notifyDataSetChanged();
                    break;

                case "com.garvero.timedoctor.managers.CATEGORY_EDITING_STARTED":
                    mFoldersAreBeingEdited = true;
                    break;

                case "com.garvero.timedoctor.model.USER_LOGGED_OUT":
                    if (!mFoldersAreBeingEdited) {
                        clearFolders();
                    }
                    break;

                // Not gated by the editing flag. A permanent-task update can change whether normal
                // folders are shown, so it always rebuilds.
                case "com.garvero.timedoctor.model.TASKS_UPDATED":
                    boolean isPermanentTaskUpdate = intent.getBooleanExtra("com.garvero.timedoctor.model.TASKS_UPDATED_PERMANENT", false);
                    if (isPermanentTaskUpdate) {
                        reloadFolders();
                    }
                    break;
            }
        }
    };

    @Override
    public void startReceivingBroadcasts() {
        IntentFilter broadcastIntentFilter = new IntentFilter();
        broadcastIntentFilter.addAction("com.garvero.timedoctor.model.FOLDER_ID_CHANGED");
        broadcastIntentFilter.addAction("com.garvero.timedoctor.model.FOLDERS_UPDATED");
        broadcastIntentFilter.addAction("com.garvero.timedoctor.model.USER_LOGGED_OUT");
        broadcastIntentFilter.addAction("com.garvero.timedoctor.model.USER_LOGGED_IN");
        broadcastIntentFilter.addAction("com.garvero.timedoctor.model.TASKS_UPDATED");
        broadcastIntentFilter.addAction("com.garvero.timedoctor.managers.CATEGORY_EDITING_STARTED");
        broadcastIntentFilter.addAction("com.garvero.timedoctor.managers.CATEGORY_EDITING_FINISHED");
        // Registered on the application context, so it must be paired with
        // stopReceivingBroadcasts.
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(broadcastReceiver, broadcastIntentFilter);
    }

    @Override
    public void stopReceivingBroadcasts() {
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).unregisterReceiver(broadcastReceiver);
    }
}
