/*
 * Supplies the sidebar's fixed option rows without holding a list of its own. The row count, the
 * option id at each position and the click action all come from SideBarHelper, and getView maps
 * each option id to a string and an icon resource. It registers no broadcast receiver and never
 * calls notifyDataSetChanged itself.
 */
package com.garvero.timedoctor.app.frontend.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.frontend.FrontendConstants;
import com.garvero.timedoctor.app.frontend.delegates.ClickAdapter;
import com.garvero.timedoctor.app.frontend.sidebar.SidebarRow;
import com.garvero.timedoctor.utils.SideBarHelper;

public class OptionsAdapter extends BaseAdapter implements ClickAdapter {

    @Override
    public long getItemId(int position) {
        // Item and id are both the position, because the options have no backing objects. getItem
        // boxes the position as an Integer.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public int getCount() {
        // Read on every call, so the count follows SideBarHelper's current set of options.
        return SideBarHelper.instance().getCurrentOptionCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as a SidebarRow, and the switch below sets both its label and
        // its icon.
        if (convertView == null) {
            convertView = SidebarRow.inflate(parent);
        }

        // Each position maps to an option id. The id, not the position, picks the label and icon.
        switch (SideBarHelper.instance().getOptionIdByPosition(position)) {
            case FrontendConstants.OPTION_TIME_WORKED:
                ((SidebarRow) convertView).setRow(R.string.optionTimeWorked, R.drawable.sidebar_icon_time_worked);
                break;
            case FrontendConstants.OPTION_DASHBOARD:
                    ((SidebarRow) convertView).setRow(R.string.optionDashboard, R.drawable.sidebar_icon_dashboard);
                break;
            case FrontendConstants.OPTION_CONVERSATIONS:
                ((SidebarRow) convertView).setRow(R.string.optionConversations, R.drawable.sidebar_icon_conversations);
                break;
            case FrontendConstants.OPTION_FEEDBACK:
                ((SidebarRow) convertView).setRow(R.string.optionFeedback, R.drawable.sidebar_icon_feedback);
                break;
            case FrontendConstants.OPTION_TEAM:
                ((SidebarRow) convertView).setRow(R.string.optionTeam, R.drawable.sidebar_icon_team);
                break;
            case FrontendConstants.OPTION_SETTINGS:
                ((SidebarRow) convertView).setRow(R.string.optionSettings, R.drawable.sidebar_icon_settings);
                break;
            case FrontendConstants.OPTION_EDIT_FOLDERS:
                ((SidebarRow) convertView).setRow(R.string.optionEditFolders, R.drawable.sidebar_icon_edit_folder);
                break;
            case FrontendConstants.OPTION_EDIT_PROJECTS:
                ((SidebarRow) convertView).setRow(R.string.optionEditProjects, R.drawable.sidebar_icon_edit_project);
                break;
            case FrontendConstants.OPTION_PRIVACY_POLICY:
                ((SidebarRow) convertView).setRow(R.string.optionPrivacyPolicy, R.drawable.sidebar_icon_privacy_policy);
                break;
        }

        return convertView;
    }

    @Override
    public void clickAdapter(int position) {
        // Hands over the position, not the option id, so SideBarHelper has to resolve it with the
        // same ordering that getView uses through getOptionIdByPosition.
        SideBarHelper.instance().openOption(position);
    }
}
