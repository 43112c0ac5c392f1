/*
 * Supplies the sidebar's project rows from the logged-in user's active projects, showing each with
 * its name and an icon and opening it by database id on click. Non-integrated projects get the
 * default icon, decoded from resources on every bind. Integrated projects get the plain icon with
 * the integration's icon drawn over its centre; this image is composed once per integration name
 * and kept in integratedProjectsImageCache. A local broadcast receiver, active between
 * startReceivingBroadcasts and stopReceivingBroadcasts, reloads the list on project and login
 * changes and clears it on logout.
 */
package com.garvero.timedoctor.app.frontend.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.app.TimeDoctorBroadcastReceiver;
import com.garvero.timedoctor.app.frontend.delegates.ClickAdapter;
import com.garvero.timedoctor.app.frontend.sidebar.SidebarRow;
import com.garvero.timedoctor.service.managers.IntegrationManager;
import com.garvero.timedoctor.service.model.ProjectModel;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorProject;
import com.garvero.timedoctor.utils.PaintHelper;
import com.garvero.timedoctor.utils.SideBarHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProjectsAdapter extends BaseDataAdapter<TimeDoctorProject> implements ClickAdapter, TimeDoctorBroadcastReceiver {

    /**
     * Keyed by integration name. Nothing here removes entries, so each composed bitmap lives as
     * long as the adapter, even across logout.
     */
    private HashMap<String, Bitmap> integratedProjectsImageCache = new HashMap<>();

    public ProjectsAdapter(BaseAdapter toNotify) {
        super(getDataString(), toNotify);
    }

    /**
     * Returns an empty list when logged out. The permanent-only user setting is passed as the
     * second argument to getActiveProjects, and a null result becomes an empty list.
     */
    private static List<TimeDoctorProject> getDataString() {
        List<TimeDoctorProject> dataString = new ArrayList<>();

        if (UserModel.instance().isLoggedIn()) {
            List<TimeDoctorProject> activeProjects = ProjectModel.instance().getActiveProjects(false, UserModel.instance().isOnlyAllowingPermanentTasks());
            dataString = (activeProjects == null) ? new ArrayList<TimeDoctorProject>() : activeProjects;
        }

        return dataString;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TimeDoctorProject project = mDataString.get(position);

        if (convertView == null) {
            convertView = SidebarRow.inflate(parent);
        }

        ((SidebarRow) convertView).setRow(project.getName(), getProjectBitmap(project));

        return convertView;
    }

    @Override
    public void clickAdapter(int position) {
        // Uses the project's database id, so the click reaches the project shown at that row.
        SideBarHelper.instance().openProject(mDataString.get(position).getDbId());
    }

    private Bitmap getProjectBitmap(TimeDoctorProject project) {
        // Non-integrated projects always use the default, non-plain icon. The plain icon serves
        // only as the base for integration overlays.
        return project.isIntegrated() ? getIntegratedProjectBitmap(project.getIntegration()) : getBasicProjectBitmap(false);
    }

    private void reloadProjects() {
        mDataString = getDataString();
        notifyDataSetChanged();
    }

    private void clearProjects() {
        mDataString.clear();
        notifyDataSetChanged();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unlike the folder rows, there is no editing guard here: every listed action reloads
            // or clears the list at once.
            switch (intent.getAction()) {
                case ProjectModel.PROJECTS_UPDATED:
                case ProjectModel.PROJECT_ID_CHANGED:
                case UserModel.USER_LOGGED_IN:
                    reloadProjects();
                    break;

                case UserModel.USER_LOGGED_OUT:
                    clearProjects();
                    break;
            }
        }
    };

    @Override
    public void startReceivingBroadcasts() {
        // Lists exactly the four actions that onReceive handles. Pair this with
        // stopReceivingBroadcasts on the same receiver field.
        IntentFilter broadcastIntentFilter = new IntentFilter();
        broadcastIntentFilter.addAction(ProjectModel.PROJECTS_UPDATED);
        broadcastIntentFilter.addAction(ProjectModel.PROJECT_ID_CHANGED);
        broadcastIntentFilter.addAction(UserModel.USER_LOGGED_OUT);
        broadcastIntentFilter.addAction(UserModel.USER_LOGGED_IN);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(broadcastReceiver, broadcastIntentFilter);
    }

    @Override
    public void stopReceivingBroadcasts() {
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).unregisterReceiver(broadcastReceiver);
    }

    private Bitmap getBasicProjectBitmap(boolean plain) {
        return plain ?
                BitmapFactory.decodeResource(TimeDoctorApplication.context().getResources(), R.drawable.sidebar_project_icon_plain) :
                BitmapFactory.decodeResource(TimeDoctorApplication.context().getResources(), R.drawable.sidebar_project_icon_default);
    }

    private Bitmap getIntegratedProjectBitmap(String integrationName) {
        // composed bitmaps are cached per integration
        if (integratedProjectsImageCache.containsKey(integrationName)) {
            return integratedProjectsImageCache.get(integrationName);
        }

        // A cache miss composes the bitmap and stores it before returning, so later rows for the
        // same integration reuse it.
        Bitmap highRes = createIntegratedProjectBitmap(integrationName);
        integratedProjectsImageCache.put(integrationName, highRes);

        return highRes;
    }

    private Bitmap createIntegratedProjectBitmap(String integrationName) {
        Bitmap basicProject = getBasicProjectBitmap(true);
        Bitmap integrationImage = IntegrationManager.getIntegrationIconBitmap(integrationName);

        // The overlay's half-size is the width divided by 3.5. For a 70x70 icon that is 20.0,
        // giving left 35-20+5=20, top 35-20=15, right 35+20+5=60 and bottom 55: a 40x40 square
        // centred vertically and shifted 5 pixels right. width/2 uses integer division, and
        // intValue truncates the half-size.
        Double imageSize = basicProject.getWidth() / 3.5;
        Rect overlayLocation = new Rect(basicProject.getWidth() / 2 - imageSize.intValue() + 5,
                basicProject.getHeight() / 2 - imageSize.intValue(),
                basicProject.getWidth() / 2 + imageSize.intValue() + 5,
                basicProject.getHeight() / 2 + imageSize.intValue());

        return PaintHelper.drawOverlayBitmap(basicProject, integrationImage, overlayLocation);
    }

}
