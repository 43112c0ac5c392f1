/*
 * Runs the main screen. Phones get a navigation drawer, while tablets get a sidebar that stays
 * open beside a content frame. Sidebar choices, menu actions, back presses and local broadcasts
 * are passed on to singleton pane managers. A task selection always goes through openSelection,
 * which closes any option pane, hides the detail pane, stores the selection in TaskManager and has
 * TaskPaneManager show and label the task pane. Panes attach to the content frame on tablets and
 * to the drawer layout on phones. The options menu is rebuilt from the current pane and option ids
 * whenever it is invalidated, so the search, sort, edit and add-task items follow what is on
 * screen.
 */
package com.garvero.timedoctor.app.frontend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorActivity;
import com.garvero.timedoctor.app.TimeDoctorBroadcastReceiver;
import com.garvero.timedoctor.app.frontend.adapters.SideBarListAdapter;
import com.garvero.timedoctor.app.frontend.delegates.ApplicationDelegate;
import com.garvero.timedoctor.app.frontend.sidebar.userheader.UserHeaderView;
import com.garvero.timedoctor.app.managers.ActivityManager;
import com.garvero.timedoctor.app.managers.CategoryEditingManager;
import com.garvero.timedoctor.app.managers.OptionPanesManager;
import com.garvero.timedoctor.app.managers.OrientationChangeManager;
import com.garvero.timedoctor.app.managers.PaneManager;
import com.garvero.timedoctor.app.managers.TaskPaneManager;
import com.garvero.timedoctor.service.managers.NotificationManager;
import com.garvero.timedoctor.service.managers.TaskManager;
import com.garvero.timedoctor.service.managers.TaskSelection;
import com.garvero.timedoctor.service.managers.TeamManager;
import com.garvero.timedoctor.service.model.FolderModel;
import com.garvero.timedoctor.service.model.ModelConstants;
import com.garvero.timedoctor.service.model.ProjectModel;
import com.garvero.timedoctor.service.model.TaskModel;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorCompany;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTask;
import com.garvero.timedoctor.utils.DeviceHelper;
import com.garvero.timedoctor.utils.KeyboardHelper;
import com.garvero.timedoctor.utils.SideBarHelper;

/**
 * Registered in onCreate as the delegate of both ActivityManager and SideBarHelper. The
 * ApplicationDelegate methods below are where folders, projects, integrations and options get
 * opened. The query listener methods turn search text into task or team filters.
 */
public class MainActivity extends TimeDoctorActivity implements ApplicationDelegate, TimeDoctorBroadcastReceiver, SearchView.OnQueryTextListener {

    /**
     * Sent once through the app-local broadcast manager as the last step of onCreate. By then the
     * layout, delegates, adapters and receivers are all set up.
     */
    public static final String MAIN_ACTIVITY_CREATED = "com.garvero.timedoctor.app.frontend.MAIN_ACTIVITY_CREATED";

    /**
     * Both menu items stay null until onCreateOptionsMenu runs. onPrepareOptionsMenu and
     * updateSortOrderIcon use them without a null check, so they depend on create running before
     * prepare.
     */
    private MenuItem mSearchMenuItem;
    private MenuItem mSortMenuItem;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    /**
     * Lets only the first onResume of this instance attempt the initial navigation. It is cleared
     * after that attempt whether or not navigation happened.
     */
    private boolean mFirstResume = true;
    private ActionBar mActionBar;
    private FrameLayout mPaneContentFrame;
    private UserHeaderView mDrawerUserHeader;

    /**
     * The drawer's child view, which is the view passed to isDrawerOpen and closeDrawer.
     */
    private LinearLayout mDrawerFrameLayout;

    private SideBarListAdapter mSideBarAdapter;
    private LayoutInflater mLayoutInflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each device type uses its own layout, and both layouts must provide every id looked up
        // below.
        if (DeviceHelper.isRunningOnTablet()) {
            setContentView(R.layout.activity_main_tablet);
        } else {
            setContentView(R.layout.activity_main_mobile);
        }

        mActionBar = getSupportActionBar();

        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
        }

        mDrawerFrameLayout = (LinearLayout) findViewById(R.id.drawerSidebarFrame);
        mPaneContentFrame = (FrameLayout) findViewById(R.id.mainPaneContent);

        // On tablets the drawer is locked open with a transparent scrim, so it works as a fixed
        // sidebar. The home button and up arrow are turned off because there is no drawer to
        // toggle, and PaneManager gets the content frame as its parent.
        if (DeviceHelper.isRunningOnTablet()) {
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerRootLayout);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
            mDrawerLayout.setScrimColor(Color.TRANSPARENT);
            mDrawerLayout.setFocusableInTouchMode(false);
            mActionBar.setHomeButtonEnabled(false);
            mActionBar.setDisplayHomeAsUpEnabled(false);
            PaneManager.instance().setParent(mPaneContentFrame);
        } else {
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerRootLayout);
        }

        // This shadow applies to the drawer on both device types.
        mDrawerLayout.setDrawerShadow(R.drawable.task_drawer_shadow, GravityCompat.START);
        mDrawerUserHeader = (UserHeaderView) findViewById(R.id.sidebarUserHeaderView);

        // Opening and closing the drawer both leave search mode, rebuild the menu and hide the
        // keyboard. Rebuilding the menu matters because the search and sort items depend on
        // whether the drawer is open. The user header's timer runs only while the drawer is open.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.mainViewDrawerOpen, R.string.mainViewDrawerClose) {
            @Override
            public void onDrawerClosed(View view) {
                mDrawerUserHeader.cancelTimer();
                leaveTaskSearchMode();
                invalidateOptionsMenu();
                KeyboardHelper.dismissKeyboard();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                mDrawerUserHeader.startTimer();
                leaveTaskSearchMode();
                invalidateOptionsMenu();
                KeyboardHelper.dismissKeyboard();
            }
        };

        // Without this listener the toggle gets no drawer events, so neither the callbacks above
        // nor the indicator state would run.
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        mDrawerList = (ListView) findViewById(R.id.sidebarNavigationList);
        // A sidebar tap goes to the adapter first and then closes the drawer; see
        // DrawerItemClickListener.
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        mLayoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The delegates are set before the adapter is built and before broadcasts start.
        // startReceivingBroadcasts skips the adapter when it is null, so setupAdapters has to run
        // first or the sidebar never registers.
        ActivityManager.instance().setDelegate(this);

        SideBarHelper.instance().setDelegate(this);
        setupAdapters();
        startReceivingBroadcasts();

        if (DeviceHelper.isRunningOnTablet()) {
            // Tablet only, because only tablets lay panes into the content frame next to the
            // sidebar list.
            OrientationChangeManager.instance().handleOrientationChange(mPaneContentFrame, mDrawerList, mActionBar);
        }

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(MAIN_ACTIVITY_CREATED));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate and also unregisters the sidebar adapter and
        // user header.
        stopReceivingBroadcasts();
    }

    private void setupAdapters() {
        mSideBarAdapter = new SideBarListAdapter();
        mDrawerList.setAdapter(mSideBarAdapter);
    }

    @Override
    public void startReceivingBroadcasts() {
        // Each action added here has a case in the receiver's switch below. An action left out of
        // the filter never reaches the receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(FolderModel.FOLDERS_UPDATED);
        intentFilter.addAction(CategoryEditingManager.CATEGORY_EDITING_STARTED);
        intentFilter.addAction(CategoryEditingManager.CATEGORY_EDITING_FINISHED);
        intentFilter.addAction(ProjectModel.PROJECTS_UPDATED);
        intentFilter.addAction(UserModel.USER_LOGGED_IN);
        intentFilter.addAction(UserModel.USER_LOGGED_OUT);
        intentFilter.addAction(TaskManager.SELECTION_CHANGED);

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, intentFilter);

        // The null checks let this public method run before the adapter or header exists. In that
        // case only the activity's own receiver is registered.
        if(mSideBarAdapter != null) {
            mSideBarAdapter.startReceivingBroadcasts();
        }

        if(mDrawerUserHeader != null) {
            mDrawerUserHeader.startReceivingBroadcasts();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The action bar title is not rebuilt when the activity is recreated, so it is saved here
        // and put back in onRestoreInstanceState.
        CharSequence title = mActionBar.getTitle();

        if (title != null) {
            outState.putString(FrontendConstants.ACTION_BAR_TITLE_KEY, title.toString());
        }

        OrientationChangeManager.instance().handleSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // A bundle saved with no title leaves the title set up by onCreate unchanged.
        String cachedTitle = savedInstanceState.getString(FrontendConstants.ACTION_BAR_TITLE_KEY);

        if (cachedTitle != null) {
            mActionBar.setTitle(cachedTitle);
        }

        OrientationChangeManager.instance().handleRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reopens the selection stored as JSON on the current user's company. It falls back to the
     * default selection when there is no company, no stored value, a parse that returns null, or a
     * selection not valid for the current user. It runs from onResume only when a user is logged
     * in, and after login broadcasts.
     */
    private void openLastOpenedSelection() {

        TimeDoctorCompany currentCompany = UserModel.instance().getCurrentActiveUser().getTimeDoctorCompany();
        String lastSelectionJson = null;

        if (currentCompany != null){
            lastSelectionJson = currentCompany.getLastFolder();
        }

        // The JSON is parsed only when there is a stored value, so a null here skips readFromJson.
        TaskSelection taskSelection = (lastSelectionJson != null) ?TaskSelection.readFromJson(lastSelectionJson) : null;

        if(taskSelection == null || !taskSelection.isValidForCurrentUser()) {
            openSelection(TaskSelection.getDefaultSelection());
        } else {
            openSelection(taskSelection);
        }
    }

    /**
     * Hides the task pane first, then picks where to go. With no current task it reopens the last
     * selection. An integrated task goes to the integration matching the current selection key,
     * and any other task goes to the folder holding it.
     */
    private void goToCurrentTaskOrLastSelection() {
        TimeDoctorTask currentTask = TaskManager.instance().getCurrentTask();
        TaskPaneManager.instance().hideTaskPane((DeviceHelper.isRunningOnTablet()) ? mPaneContentFrame : mDrawerLayout);

        if(currentTask == null) {
            openLastOpenedSelection();
        } else if (currentTask.getIsIntegrated()) {
            // This looks up the position of the current selection's key, not anything on the task,
            // in the sidebar's integrations adapter.
            int integrationIndex = mSideBarAdapter.getIntegrationsAdapter().getPosition(TaskManager.instance().getTaskSelection().getSelectionKey());

            // A key that is not listed gives -1, and the method then returns with the task pane
            // still hidden.
            if(integrationIndex == -1) {
                return;
            }

            SideBarHelper.instance().openIntegration(integrationIndex);
        } else {
            int folderId = currentTask.getFolderId();
            SideBarHelper.instance().openFolder(folderId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(mFirstResume) {
            // A negative pane id and a negative option id mean nothing is open on top of the task
            // list. This keeps the initial navigation from replacing a detail or option pane that
            // is already showing.
            boolean isOnRootPane = (PaneManager.instance().getCurentPaneID() < 0 && OptionPanesManager.instance().getCurrentOption() < 0);

            if (UserModel.instance().isLoggedIn() && isOnRootPane) {
                goToCurrentTaskOrLastSelection();
            }

            mFirstResume = false;
        }

        // The activity keeps the same intent across resumes. Removing the extra before extending
        // means a later resume does not extend the task again.
        final Intent intent = getIntent();

        if (intent.hasExtra(NotificationManager.TRACKING_EXTENSION_REQUESTED)) {
            intent.removeExtra(NotificationManager.TRACKING_EXTENSION_REQUESTED);
            TaskManager.instance().extendCurrentTask(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        mSearchMenuItem = menu.findItem(R.id.search_tasks);
        mSortMenuItem = menu.findItem(R.id.sort_tasks);

        // The search view is built in code and set as the item's action view. Its maximum width is
        // unbounded so it can fill the action bar, and its query callbacks come to this activity.
        SearchView searchView = new SearchView(this);
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(this);

        MenuItemCompat.setActionView(menu.findItem(R.id.search_tasks), searchView);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // On tablets the drawer always counts as closed, since the locked sidebar never covers the
        // content. Search and sort show only when the drawer is closed and either the task list or
        // the team list is visible.
        final boolean isDrawerClosed = (DeviceHelper.isRunningOnTablet()) ? true : !mDrawerLayout.isDrawerOpen(mDrawerFrameLayout);
        final boolean shouldShowSearchItems = isDrawerClosed && (isShowingTasks() || isShowingTeam());

        mSortMenuItem.setVisible(shouldShowSearchItems);
        mSearchMenuItem.setVisible(shouldShowSearchItems);

        // Refreshed on every prepare, so the invalidate after a sort toggle updates the icon to
        // the new order.
        updateSortOrderIcon();

        // The edit menu appears on the task details pane for the task with the pane's object id.
        // On the start task pane it appears for the current task. Permanent and integrated tasks
        // never get it. The edit handler below picks its task the same way. Items added by an
        // earlier pass go first, so a menu prepared again gets them once.
        menu.removeItem(R.id.edit);
        menu.removeItem(R.id.action_cancel);
        menu.removeItem(R.id.action_done);
        if(PaneManager.instance().getCurentPaneID() == FrontendConstants.PANE_ID_TASK_DETAILS) {
            // On the task details pane, the pane object id is the id of the task being shown.
            TimeDoctorTask selectedTask = TaskModel.instance().findTaskWithId(PaneManager.instance().getCurentPaneObjectID());

            if(selectedTask!= null && !selectedTask.getIsPermanent() && !selectedTask.getIsIntegrated()) {
                getMenuInflater().inflate(R.menu.task_details, menu);
            }
        }
        if(PaneManager.instance().getCurentPaneID() == FrontendConstants.PANE_ID_START_TASK){
            TimeDoctorTask originTimeDoctorTask = TaskManager.instance().getCurrentTask();

            if(originTimeDoctorTask!= null && !originTimeDoctorTask.getIsPermanent() && !originTimeDoctorTask.getIsIntegrated()) {
                getMenuInflater().inflate(R.menu.task_details, menu);
            }
        }

        // Only the add-new-task pane gets the cancel and done items, which were removed above so
        // they are never added twice.
        if(PaneManager.instance().getCurentPaneID() == FrontendConstants.PANE_ID_ADD_NEW_TASK) {
            getMenuInflater().inflate(R.menu.add_new_task, menu);


            // When an item uses an action provider, taps land on its own action view. This
            // listener forwards them to onOptionsItemSelected with the same item so the cancel and
            // done cases below still run.
            final MenuItem cancel_button = menu.findItem(R.id.action_cancel);
            if(MenuItemCompat.getActionProvider(cancel_button) != null) {

                View cancel_button_view = MenuItemCompat.getActionView(cancel_button);
                cancel_button_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onOptionsItemSelected(cancel_button);
                    }
                });
            }

            final MenuItem done_button = menu.findItem(R.id.action_done);
            if(MenuItemCompat.getActionProvider(done_button) != null) {

                View done_button_view = MenuItemCompat.getActionView(done_button);
                done_button_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onOptionsItemSelected(done_button);
                    }
                });
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer toggle handles the home press first. Any other item falls through to the
        // switch.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.sort_tasks:
                handleSortOrderToggle();
                return true;

            case R.id.edit:
                // Marking the previous pane lets tablet back return to the task details with the
                // edited task, instead of going back to the task pane.
                PaneManager.instance().setIsPreviousPane(true);

                TimeDoctorTask task = (PaneManager.instance().getCurentPaneID() == FrontendConstants.PANE_ID_START_TASK) ?
                        TaskManager.instance().getCurrentTask() :
                        PaneManager.instance().getTaskDetatilsView().getEditedTask();

                // The handled flag returned for edit is whatever addOrEditTaskIfAllowed returns.
                return TaskManager.instance().addOrEditTaskIfAllowed(task);
            case R.id.action_cancel:
                // Cancel reuses the back-press logic instead of closing the pane itself.
                onBackPressed();
                return true;
            case R.id.action_done:
                PaneManager.instance().getAddNewTaskView().finishEditingTask(false);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after any saved state is restored, so the indicator matches the drawer's real open
        // or closed state.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The toggle is told about the new configuration so its indicator is redrawn.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * By the time this runs, the adapter has already handled the tap. This only closes the drawer,
     * and does so on phones only.
     */
    private void selectItem(int position) {
        closeSidebar();
    }

    @Override
    public void openSelection(TaskSelection taskSelection) {
        closeCurrentOption();

        PaneManager.instance().hidePane();

        TaskManager.instance().setTaskSelection(taskSelection);
        TaskPaneManager.instance().setIntegration(taskSelection.isIntegrationSelection());
        TaskPaneManager.instance().setPermanent(taskSelection.isPermanentFolder());
        TaskPaneManager.instance().showTaskPane((DeviceHelper.isRunningOnTablet()) ? mPaneContentFrame : mDrawerLayout);
        TaskPaneManager.instance().updateForCurrentFolder(mActionBar, mSideBarAdapter, mDrawerList);
    }

    @Override
    public void openFolder(int folderId) {
        // Folders and projects pass the id with a null name. Integrations pass a null id with the
        // name.
        openSelection(new TaskSelection(TaskSelection.SelectionType.FOLDER, folderId, null));
    }


    @Override
    public void openProject(int projectId) {
        // Same id-and-null-name form as openFolder, but with the project type.
        openSelection(new TaskSelection(TaskSelection.SelectionType.PROJECT, projectId, null));
    }

    @Override
    public void openIntegration (int index) {
        // The index points into the current user's list of integration names. An index outside
        // that list makes get throw.
        String integrationName = UserModel.instance().getCurrentActiveUser().getIntegrationsAsList().get(index);
        openSelection(new TaskSelection(TaskSelection.SelectionType.INTEGRATION, null, integrationName));
    }

    @Override
    public void openOption(int index) {
        // Conversations and the privacy policy leave the panes untouched. The privacy policy only
        // opens the browser. Every other option hides the task and detail panes before its own
        // pane is shown.
        if (index == FrontendConstants.OPTION_CONVERSATIONS) {
            KeyboardHelper.dismissKeyboard();
        } else if (index == FrontendConstants.OPTION_PRIVACY_POLICY) {
            // Opens the policy page in an external viewer through a view intent. None of this
            // screen's panes change.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.worktracker.example/privacy_policy.html"));
            startActivity(browserIntent);
        } else {
            // Options that show a pane first hide the task pane and the detail pane, then show the
            // option's pane in the device's container.
            boolean isOnTablet = DeviceHelper.isRunningOnTablet();
            TaskPaneManager.instance().hideTaskPane((isOnTablet) ? mPaneContentFrame : mDrawerLayout);
            PaneManager.instance().hidePane();
            OptionPanesManager.instance().showPaneForOption(index, (isOnTablet) ? mPaneContentFrame : mDrawerLayout, mActionBar);
        }

        // Runs for every option, so search and sort visibility catch up with the new option id.
        invalidateOptionsMenu();
    }

    @Override
    public void changeCompany(int index) {
        // Switching company here only closes the drawer on phones.
        closeSidebar();
    }

    @Override
    public void signOut() {
    }

    /**
     * Runs the adapter's click handling before closing the drawer.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            mSideBarAdapter.clickOnAdapter(position);
            selectItem(position);
        }
    }

    /**
     * Hides the option pane, which should leave the option id negative again for isShowingTasks.
     * It then refreshes the menu and the folder title, sidebar and list.
     */
    private void closeCurrentOption() {
        boolean isOnTablet = DeviceHelper.isRunningOnTablet();
        OptionPanesManager.instance().hideCurrentPane((isOnTablet) ? mPaneContentFrame : mDrawerLayout);
        invalidateOptionsMenu();
        TaskPaneManager.instance().updateForCurrentFolder(mActionBar, mSideBarAdapter, mDrawerList);
    }

    /**
     * On tablets the drawer is locked open, so this does nothing there.
     */
    private void closeSidebar() {
        if (!DeviceHelper.isRunningOnTablet()) {
            mDrawerLayout.closeDrawer(mDrawerFrameLayout);
        }
    }

    @Override
    public void onBackPressed() {
        // super is never called, so back never finishes this activity. On tablets back acts only
        // when a pane with a positive id is open. At the root or on an option pane it does
        // nothing.
        if(DeviceHelper.isRunningOnTablet()) {
            if (PaneManager.instance().getCurentPaneID() > 0) {
                // This flag is set by the edit action. It sends back to the task details of the
                // task being edited rather than to the task list.
                if (PaneManager.instance().isPreviousPane()) {
                    PaneManager.instance().hidePane();
                    PaneManager.instance().showPane(FrontendConstants.PANE_ID_TASK_DETAILS, TaskManager.instance().getCurrentEditedTaskID());
                } else {
                    // The id is read before hidePane, which changes the current pane. The team
                    // details return to the team option and any other pane returns to the task
                    // pane.
                    int currentPane = PaneManager.instance().getCurentPaneID();
                    PaneManager.instance().hidePane();
                    if (currentPane == FrontendConstants.PANE_ID_TEAM_DETAILS) {
                        OptionPanesManager.instance().showPaneForOption(FrontendConstants.OPTION_TEAM, (DeviceHelper.isRunningOnTablet()) ? mPaneContentFrame : mDrawerLayout, mActionBar);
                    } else {
                        TaskPaneManager.instance().showTaskPane(mPaneContentFrame);
                        TaskPaneManager.instance().updateFolderNameInActionBar(mActionBar);
                    }
                }
                invalidateOptionsMenu();
            }
        } else {
            // On phones back only closes the drawer.
            closeSidebar();
        }
    }

    /**
     * A repeated offline login and a login that went online keep the current panes. The posted
     * runnable runs on this handler's looper after onReceive returns, not inside the broadcast
     * dispatch.
     */
    private void onUserLoggedIn(int mode) {
        if(mode != ModelConstants.LOGIN_MODE_OFFLINE_REPEATED && mode != ModelConstants.LOGIN_MODE_WENT_ONLINE) {

            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    openLastOpenedSelection();
                }
            });
        }
    }

    private void onUserLoggedOut() {
        // Logging out hides the task pane and any option pane. Like login, this is posted so it
        // runs after onReceive returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                TaskPaneManager.instance().hideTaskPane((DeviceHelper.isRunningOnTablet()) ? mPaneContentFrame : mDrawerLayout);
                OptionPanesManager.instance().hideCurrentPane((DeviceHelper.isRunningOnTablet()) ? mPaneContentFrame : mDrawerLayout);
            }
        });
    }

    /**
     * On phones, editing hides the home button and locks the drawer closed. This removes both ways
     * of opening the drawer until editing finishes. Tablets keep their fixed sidebar.
     */
    private void onFoldersEditingStarted() {
        if (!DeviceHelper.isRunningOnTablet()) {
            mActionBar.setHomeButtonEnabled(false);
            mActionBar.setDisplayHomeAsUpEnabled(false);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Undoes what onFoldersEditingStarted did on phones, by enabling the home button again and
     * unlocking the drawer.
     */
    public void onFoldersEditingFinished() {
        if (!DeviceHelper.isRunningOnTablet()) {
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        // Validates the stored selection, since editing may have deleted it, then reopens it so
        // the panes are rebuilt after editing.
        TaskManager.instance().validateTaskSelection();
        openSelection(TaskManager.instance().getTaskSelection());
    }

    /**
     * Created with the activity as a field initializer, so it already exists when onCreate
     * registers it. Any action not listed in the switch is ignored.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case UserModel.USER_LOGGED_IN:
                    // A login broadcast without a mode counts as a regular online login, which
                    // reopens the last selection.
                    int loggedInMode = intent.getIntExtra(UserModel.USER_LOGGED_IN_MODE, ModelConstants.LOGIN_MODE_ONLINE_REGULAR);
                    onUserLoggedIn(loggedInMode);
                    break;

                case UserModel.USER_LOGGED_OUT:
                    onUserLoggedOut();
                    break;

                // Changes to projects, changes to folders and a new selection all get the same
                // treatment. The folder title, sidebar and list are refreshed for the current
                // selection without reopening panes.
                case ProjectModel.PROJECTS_UPDATED:
                    TaskPaneManager.instance().updateForCurrentFolder(mActionBar, mSideBarAdapter, mDrawerList);
                    break;

                case FolderModel.FOLDERS_UPDATED:
                    TaskPaneManager.instance().updateForCurrentFolder(mActionBar, mSideBarAdapter, mDrawerList);
                    break;

                case CategoryEditingManager.CATEGORY_EDITING_STARTED:
                    onFoldersEditingStarted();
                    break;

                case CategoryEditingManager.CATEGORY_EDITING_FINISHED:
                    onFoldersEditingFinished();
                    break;

                case TaskManager.SELECTION_CHANGED:
                    TaskPaneManager.instance().updateForCurrentFolder(mActionBar, mSideBarAdapter, mDrawerList);
                    break;
            }
        }
    };

    @Override
    public void stopReceivingBroadcasts() {
        // Unregisters the same receiver instance that startReceivingBroadcasts registered.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);

        if(mSideBarAdapter != null) {
            mSideBarAdapter.stopReceivingBroadcasts();
        }

        if(mDrawerUserHeader != null) {
            mDrawerUserHeader.stopReceivingBroadcasts();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        handleSearchQueryChange(query);
        // Returning false leaves the SearchView's default submit handling in place. The filter is
        // applied on submit and also on every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        handleSearchQueryChange(newText);
        return false;
    }

    private void leaveTaskSearchMode() {
        // Collapses the search view only when it is expanded, so opening or closing the drawer on
        // a plain menu does nothing here.
        if(MenuItemCompat.isActionViewExpanded(mSearchMenuItem)) {
            MenuItemCompat.collapseActionView(mSearchMenuItem);
        }
    }

    /**
     * At most one branch runs. Tasks need no option and team needs the team option.
     */
    private void handleSearchQueryChange(String query) {
        if(isShowingTasks()) {
            TaskManager.instance().setCurrentTaskFilter(query);
        }

        if(isShowingTeam()) {
            TeamManager.instance().setCurrentTeamFilter(query);
        }
    }

    /**
     * Toggles whichever list is visible and then invalidates the menu. That makes
     * onPrepareOptionsMenu call updateSortOrderIcon with the new order.
     */
    private void handleSortOrderToggle() {
        if(isShowingTasks()) {
            TaskManager.instance().toggleCurrentTaskSortingOrder();
        }

        if(isShowingTeam()) {
            TeamManager.instance().toggleCurrentTeamSortingOrder();
        }

        invalidateOptionsMenu();
    }

    /**
     * Chooses the sort icon from the visible list's current order. Tasks are checked before team,
     * though both cannot be visible at the same time.
     */
    private void updateSortOrderIcon() {
        // Stays natural when neither tasks nor team is shown, which gives the "off" icon.
        int currentSortingOrder = ModelConstants.ORDER_NATURAL;

        if(isShowingTasks()) {
            currentSortingOrder = TaskManager.instance().getCurrentTaskSortingOrder();
        } else if (isShowingTeam()) {
            currentSortingOrder = TeamManager.instance().getCurrentTeamSortingOrder();
        }

        // ascending = A-Z, descending = Z-A, anything else = unsorted
        switch (currentSortingOrder) {
            case ModelConstants.ORDER_ASCENDING:
                mSortMenuItem.setIcon(R.drawable.task_menu_icon_sort_tasks_az);
                break;
            case ModelConstants.ORDER_DESCENDING:
                mSortMenuItem.setIcon(R.drawable.task_menu_icon_sort_tasks_za);
                break;
            default:
                mSortMenuItem.setIcon(R.drawable.task_menu_icon_sort_tasks_off);
                break;
        }
    }

    /**
     * The task list counts as visible only when the option id and the pane id are both negative,
     * which means no option pane and no detail pane is open.
     */
    private boolean isShowingTasks() {
        return (OptionPanesManager.instance().getCurrentOption() < 0) && (PaneManager.instance().getCurentPaneID() < 0);
    }

    private boolean isShowingTeam() {
        // The team list is the team option while its details pane is not open on top of it.
        return (OptionPanesManager.instance().getCurrentOption() == FrontendConstants.OPTION_TEAM) && (PaneManager.instance().getCurentPaneID() != FrontendConstants.PANE_ID_TEAM_DETAILS);
    }
}
