/*
 * A singleton forwards sidebar actions to an ApplicationDelegate that it holds weakly, so the
 * screen is not kept alive by it. While no delegate is set, or after it has been collected, the
 * forwarding does nothing. Changing company and signing out first start work in LoginManager,
 * whether or not a delegate is set. Option positions map to option ids through a list that is
 * rebuilt on every call.
 */
package com.garvero.timedoctor.utils;

import com.garvero.timedoctor.app.frontend.FrontendConstants;
import com.garvero.timedoctor.app.frontend.delegates.ApplicationDelegate;
import com.garvero.timedoctor.app.managers.LoginManager;
import com.garvero.timedoctor.service.model.CompanyModel;
import com.garvero.timedoctor.service.model.UserModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands the sidebar's rows to the screen that shows them, and keeps the list of options shown.
 */
public class SideBarHelper {

    private static SideBarHelper mInstance;

    /**
     * This starts empty, so get() returns null until setDelegate is called.
     */
    private WeakReference<ApplicationDelegate> mDelegate = new WeakReference<>(null);

    public static SideBarHelper instance() {
        if (mInstance == null)
            mInstance = new SideBarHelper();
        return mInstance;
    }

    public void setDelegate(ApplicationDelegate delegate) {
        mDelegate = new WeakReference<>(delegate);
    }

    public void openFolder(int folderDbId) {
        if (mDelegate.get() != null)
            mDelegate.get().openFolder(folderDbId);
    }

    public void openProject(int projectDbId) {
        if (mDelegate.get() != null)
            mDelegate.get().openProject(projectDbId);
    }

    public void openIntegration(int index) {
        if (mDelegate.get() != null)
            mDelegate.get().openIntegration(index);
    }

    public void openOption(int position) {
        if (mDelegate.get() != null)
            mDelegate.get().openOption(getOptionIdByPosition(position));
    }

    /**
     * Switches to the company at that position of the header's company list.
     */
    public void changeCompany(int position) {
        // The position indexes the current user's company list; an out-of-range position throws
        // before the delegate is called.
        LoginManager.instance().startChangingCompany(CompanyModel.instance().getCompanies(UserModel.instance().getActualUserId()).get(position));
        if (mDelegate.get() != null)
            mDelegate.get().changeCompany(position);
    }

    public void signOut() {
        LoginManager.instance().startLoggingOut();
        if (mDelegate.get() != null)
            mDelegate.get().signOut();
    }

    public int getCurrentOptionCount() {
        return currentOptions().size();
    }

    public int getOptionIdByPosition(int position) {
        // Positions skip conversations: if OPTION_CONVERSATIONS were 2, position 2 would give id
        // 3.
        return currentOptions().get(position);
    }

    public int getOptionPositionById(int optionId) {
        // Gives -1 for conversations or for an id outside the list.
        return currentOptions().indexOf(optionId);
    }

    // Conversations has no pane, so it is not offered.
    private List<Integer> currentOptions() {
        List<Integer> options = new ArrayList<>();
        // Ids are listed from 0 to OPTION_NUM - 1 in order, with one id left out.
        for (int option = 0; option < FrontendConstants.OPTION_NUM; option++) {
            if (option != FrontendConstants.OPTION_CONVERSATIONS)
                options.add(option);
        }
        return options;
    }
}
