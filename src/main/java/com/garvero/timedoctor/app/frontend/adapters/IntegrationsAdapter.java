/*
 * Supplies the sidebar's integration rows from the logged-in user's integration names. Each row
 * shows the display name and icon that IntegrationManager returns for that name, and a click hands
 * the row position to SideBarHelper. A local broadcast receiver, active between
 * startReceivingBroadcasts and stopReceivingBroadcasts, reloads the list on login and empties it
 * on logout.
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

import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.app.TimeDoctorBroadcastReceiver;
import com.garvero.timedoctor.app.frontend.delegates.ClickAdapter;
import com.garvero.timedoctor.app.frontend.sidebar.SidebarRow;
import com.garvero.timedoctor.service.managers.IntegrationManager;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.utils.SideBarHelper;

import java.util.ArrayList;
import java.util.List;

public class IntegrationsAdapter extends BaseDataAdapter<String> implements ClickAdapter, TimeDoctorBroadcastReceiver {

    public IntegrationsAdapter(BaseAdapter toNotify) {
        super(getDataString(), toNotify);
    }

    /**
     * Returns an empty list when logged out; otherwise the list comes straight from the current
     * active user.
     */
    private static List<String> getDataString() {
        List<String> dataString = new ArrayList<>();

        if (UserModel.instance().isLoggedIn()) {
            dataString = UserModel.instance().getCurrentActiveUser().getIntegrationsAsList();
        }

        return dataString;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String integrationName = mDataString.get(position);

        // A recycled row is reused as a SidebarRow without being inflated again. The label and
        // icon are both derived from the stored name on every bind.
        if (convertView == null) {
            convertView = SidebarRow.inflate(parent);
        }

        ((SidebarRow) convertView).setRow(IntegrationManager.getIntegrationDisplayName(integrationName), IntegrationManager.getIntegrationIconBitmap(integrationName));

        return convertView;
    }

    @Override
    public void clickAdapter(int position) {
        // Unlike the folder and project rows, this passes the position itself, so SideBarHelper
        // has to order integrations the same way as this list.
        SideBarHelper.instance().openIntegration(position);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case UserModel.USER_LOGGED_IN:
                    mDataString = getDataString();
                    notifyDataSetChanged();
                    break;

                case UserModel.USER_LOGGED_OUT:
                    // Clears the list in place rather than replacing it. The next login swaps in a
                    // fresh list from getDataString.
                    mDataString.clear();
                    notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    public void startReceivingBroadcasts() {
        IntentFilter broadcastIntentFilter = new IntentFilter();
        broadcastIntentFilter.addAction(UserModel.USER_LOGGED_OUT);
        broadcastIntentFilter.addAction(UserModel.USER_LOGGED_IN);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(broadcastReceiver, broadcastIntentFilter);
    }

    @Override
    public void stopReceivingBroadcasts() {
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).unregisterReceiver(broadcastReceiver);
    }
}
