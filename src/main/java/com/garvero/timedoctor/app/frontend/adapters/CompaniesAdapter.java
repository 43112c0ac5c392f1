/*
 * Sidebar list of the current user's companies, followed by one sign-out row at the end. Company
 * rows show a tick icon only for the logged-in user's active company. Taps arrive through
 * clickAdapter and go to SideBarHelper, either to switch company by index or to sign out. While
 * broadcasts are on, logging in reloads the companies from CompanyModel and logging out empties
 * the list, leaving only the sign-out row.
 */
package com.garvero.timedoctor.app.frontend.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.app.TimeDoctorBroadcastReceiver;
import com.garvero.timedoctor.app.frontend.delegates.ClickAdapter;
import com.garvero.timedoctor.app.frontend.sidebar.SidebarRow;
import com.garvero.timedoctor.service.model.CompanyModel;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorCompany;
import com.garvero.timedoctor.utils.SideBarHelper;

import java.util.ArrayList;

public class CompaniesAdapter extends BaseDataAdapter<TimeDoctorCompany> implements
        ClickAdapter, TimeDoctorBroadcastReceiver {

    private static final int DEFAULT_COMPANY_ROW_TYPE = 0;
    private static final int SIGN_OUT_ROW_TYPE = DEFAULT_COMPANY_ROW_TYPE + 1;
    private static final int TYPE_MAX_COUNT = SIGN_OUT_ROW_TYPE + 1;

    public CompaniesAdapter() {
        // The model's list is copied here and copied again by the base constructor. No parent
        // adapter is given.
        super(new ArrayList<>(CompanyModel.instance()
                .getCompanies(UserModel.instance().getActualUserId())), null);
    }

    /**
     * With 2 companies, getCount is 3, and position 2 is the sign-out row.
     */
    public int getCount() {
        /* one extra row for the sign-out button */
        return mDataString.size() + 1;
    }



    @Override
    public int getItemViewType(int position) {
        if (position == getCount() - 1) {
            return SIGN_OUT_ROW_TYPE;
        } else {
            return DEFAULT_COMPANY_ROW_TYPE;
        }
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        View rowView = convertView;

        switch (type) {
            case DEFAULT_COMPANY_ROW_TYPE:
                // Always in range, because the only position past the list is the sign-out row,
                // which takes the other branch.
                TimeDoctorCompany company = mDataString.get(position);
                if (rowView == null) {
                    rowView = SidebarRow.inflate(parent);
                }

                SidebarRow companyRow = (SidebarRow) rowView;
                companyRow.setRow(company.getName(),
                        R.drawable.sidebar_companies_icon_tick);
                // The tick is set on both branches every time, so a recycled row never keeps the
                // previous company's tick. When logged out, no row shows it.
                if (UserModel.instance().isLoggedIn()) {
                    if (UserModel.instance().getCurrentActiveUser()
                            .getTimeDoctorCompany().getDbId() != company.getDbId()) {
                        companyRow.showImage(false);
                    } else {
                        companyRow.showImage(true);
                    }
                } else {
                    companyRow.showImage(false);
                }
                break;
            case SIGN_OUT_ROW_TYPE:
                // Text and icon are set only when the row is created. The list passes back only
                // views of the same type, so a recycled sign-out row already has them.
                if (rowView == null) {
                    SidebarRow signOutRow = SidebarRow.inflate(parent);
                    rowView = signOutRow;
                    signOutRow
                            .setRow(R.string.genericSignOut, R.drawable.sidebar_companies_icon_signout);
                }
                break;
        }

        return rowView;
    }

    @Override
    public void clickAdapter(int position) {
        int type = getItemViewType(position);

        switch (type) {
            case DEFAULT_COMPANY_ROW_TYPE:
                // The position matches the company's index in mDataString, because company rows
                // come before the sign-out row.
                SideBarHelper.instance().changeCompany(position);
                break;
            case SIGN_OUT_ROW_TYPE:
                SideBarHelper.instance().signOut();
                break;
            default:
                break;
        }
    }

    @Override
    public void startReceivingBroadcasts() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UserModel.USER_LOGGED_OUT);
        filter.addAction(UserModel.USER_LOGGED_IN);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context())
                .registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void stopReceivingBroadcasts() {
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context())
                .unregisterReceiver(broadcastReceiver);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case UserModel.USER_LOGGED_IN:
                    // Replaces the list with a fresh copy for the newly logged-in user, instead of
                    // merging with the old one.
                    mDataString = new ArrayList<>(CompanyModel
                            .instance()
                            .getCompanies(UserModel.instance().getActualUserId()));
                    notifyDataSetChanged();
                    break;
                case UserModel.USER_LOGGED_OUT:
                    // Leaves only the sign-out row until the next login.
                    mDataString.clear();
                    notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };
}
