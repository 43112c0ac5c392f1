/*
 * Shows the task list for the current selection with pull-to-refresh sync, a placeholder with
 * cross-fading text when the list is empty, and a footer that shows either the tracked task with
 * its timer and a stop button or the total time worked. The views are looked up once in
 * initComponent, which the constructor calls, and every later update assumes they exist. Changes
 * arrive as app-local broadcasts: one receiver is switched on and off through the PaneBase
 * broadcast methods, and the sync receiver is registered only while the view is attached to a
 * window. The pane also infers from height changes during measuring whether the soft keyboard is
 * showing, and while it is, the footer and add button are hidden.
 */
package com.garvero.timedoctor.app.frontend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.app.frontend.adapters.TaskAdapter;
import com.garvero.timedoctor.app.managers.OptionPanesManager;
import com.garvero.timedoctor.app.managers.PaneManager;
import com.garvero.timedoctor.app.managers.TaskPaneManager;
import com.garvero.timedoctor.service.managers.ModelManager;
import com.garvero.timedoctor.service.managers.TaskManager;
import com.garvero.timedoctor.service.model.BaseModel;
import com.garvero.timedoctor.service.model.ModelConstants;
import com.garvero.timedoctor.service.model.TaskModel;
import com.garvero.timedoctor.service.model.TimeTrackingModel;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTask;
import com.garvero.timedoctor.utils.DateTimeHelper;
import com.garvero.timedoctor.utils.DeviceHelper;
import com.garvero.timedoctor.utils.SideBarHelper;

/**
 * Implements PaneBase so other code can drive it like the other panes, and is its own
 * pull-to-refresh listener, so a swipe lands in onRefresh.
 */
public class TaskPane extends LinearLayout
    implements PaneBase, SwipeRefreshLayout.OnRefreshListener
{
    private SwipeRefreshLayout mTaskListSwipeRefresh;
    private ListView mTaskList;
    /**
     * Built from the application context with the tasks for the current selection. Field
     * initializers run after the LinearLayout constructor returns but before initComponent, so the
     * adapter already exists when initComponent attaches it to the list.
     */
    private TaskAdapter mTaskListAdapter = new TaskAdapter(TimeDoctorApplication.context(), R.layout.task_row,
        TaskManager.instance().getTasksForCurrentSelection());
    private View mNoTasksPlaceholder;
    /**
     * Placeholder text views: the header and the body each cross-fade between the two child views
     * made by their factories.
     */
    private TextSwitcher mNoTaskText, mNoTaskTextHeader;

    /**
     * Footer shown when the current user may track mobile time; mFooterTrackingDisabled replaces
     * it otherwise, so exactly one of the two is meant to be visible outside keyboard mode.
     */
    private LinearLayout mFooterStatusLayout;
    private TextView mFooterTaskName;
    private TextView mFooterProjectName;
    private Button mFooterTaskTime;
    private ImageButton mFooterStopTask;

    private View mFooterSeparator;
    private LinearLayout mFooterTrackingDisabled;
    private FloatingActionButton addNewTaskFloatingButton;

    //To handle keyboard in and out events.
    private int largestRecordedHeight = 0;
    /**
     * largestRecordedHeight is the tallest laid-out height seen so far and never decreases; it
     * serves as the height with the keyboard hidden. keyboardPreviouslyVisible holds the last
     * detected state, so configureForKeyboard runs only when that state flips.
     */
    private boolean keyboardPreviouslyVisible = false;

    /**
     * Constructor used when the view is inflated from XML; it wires every child view straight away
     * through initComponent.
     */
    public TaskPane(Context context, AttributeSet attrs)
    {
        super(context, attrs, 0);

        initComponent();
    }

    public static TaskPane inflate(ViewGroup parent)
    {
        // The parent supplies layout parameters but the view is not attached to it. The cast
        // relies on task_pane having a TaskPane as its root element.
        return (TaskPane) LayoutInflater.from(parent.getContext()).inflate(R.layout.task_pane, parent, false);
    }

    // ====
    // View setup
    // ====

    public void initComponent()
    {
        // This is View's static inflate, not the method above: it adds the children of
        // task_pane_child to this pane, so it has to run before any findViewById below.
        inflate(getContext(), R.layout.task_pane_child, this);

        mTaskListSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.taskListSwipeRefresh);
        mTaskListSwipeRefresh.setOnRefreshListener(this);

        //Task list setup
        mTaskList = (ListView) findViewById(R.id.taskList);
        mTaskList.setAdapter(mTaskListAdapter);

        //Setup place holders for no task
        mNoTasksPlaceholder = findViewById(R.id.taskNoTaskRootScrollView);
        mNoTaskText = (TextSwitcher) findViewById(R.id.taskNoTaskText);
        mNoTaskTextHeader = (TextSwitcher) findViewById(R.id.taskNoTaskTextHeader);

        //Text animations
        Animation in = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        // One pair of fade animations is shared by both switchers, so the header and the body fade
        // together.
        Animation out = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);

        mNoTaskTextHeader.setInAnimation(in);
        mNoTaskTextHeader.setOutAnimation(out);
        mNoTaskText.setInAnimation(in);
        mNoTaskText.setOutAnimation(out);

        // A TextSwitcher has no children until its factory supplies them, and setText works on the
        // next child. Both factories must therefore be set before handleNoTask writes the
        // placeholder text. The templates are inflated without a parent, so the switcher lays them
        // out itself.
        mNoTaskTextHeader.setFactory(new ViewSwitcher.ViewFactory()
        {
            public View makeView()
            {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final int layoutId = R.layout.task_pane_no_tasks_header_template;
                return inflater.inflate(layoutId, null);
            }
        });

        mNoTaskText.setFactory(new ViewSwitcher.ViewFactory()
        {
            public View makeView()
            {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final int layoutId = R.layout.task_pane_no_tasks_text_template;
                return inflater.inflate(layoutId, null);
            }
        });

        //Update place holder text
        handleNoTask();

        //Footer setup
        mFooterTrackingDisabled = (LinearLayout) findViewById(R.id.taskFooterStatusViewTrackingDisabled);
        // The footer views must be found before updateForTaskAndMode runs at the end of this
        // method, because it restyles every one of them.
        mFooterSeparator = findViewById(R.id.taskFooterSeparator);
        mFooterStatusLayout = (LinearLayout) findViewById(R.id.taskFooterStatusView);
        // Tapping the footer opens the current task's folder and scrolls the list toward that
        // task.
        mFooterStatusLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                taskNameClicked();
            }
        });
        mFooterTaskName = (TextView) findViewById(R.id.taskFooterTaskName);
        mFooterProjectName = (TextView) findViewById(R.id.taskFooterProjectName);
        mFooterTaskTime = (Button) findViewById(R.id.taskFooterTimerButton);
        // The timer button only extends the task while in mobile work mode (see timerClicked).
        mFooterTaskTime.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                timerClicked();
            }
        });
        mFooterStopTask = (ImageButton) findViewById(R.id.taskFooterStopTask);
        // The stop button is visible only while tracking, because updateForTaskAndMode hides it in
        // every other mode.
        mFooterStopTask.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TaskManager.instance().stopCurrentTask(false, false);
            }
        });

        //Add task button
        addNewTaskFloatingButton = (FloatingActionButton)findViewById(R.id.floatingAddTaskButton);
        addNewTaskFloatingButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // On tablets the task pane is hidden and pane 1 is shown through PaneManager, with
                // the action bar title refreshed afterwards. On other devices the add-or-edit flow
                // starts with null as the task.
                if(DeviceHelper.isRunningOnTablet())
                {
                    TaskPaneManager.instance().hideTaskPane(PaneManager.instance().getParent());
                    PaneManager.instance().showPane(1, null);
                    PaneManager.instance().updatePaneTitleInActionBar();
                }
                else
                {
                    TaskManager.instance().addOrEditTaskIfAllowed(null);
                }
            }
        });

        //Update footer view
        updateForTaskAndMode(TimeTrackingModel.instance().getCurrentTaskId(),
            TimeTrackingModel.instance().getCurrentWorkMode());

        //Setup scroll mechanic
        configureScrolling();
    }

    /**
     * The sync broadcasts are heard while the pane is on screen; the refresh indicator picks up
     * what went by while it was not.
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        //Let the sync status box automatically show/hide
        SyncStatusBox syncStatusBox = (SyncStatusBox)findViewById(R.id.taskListSyncStatusBox);
        // Automatic mode is on only while the pane is attached; onDetachedFromWindow turns it back
        // off.
        syncStatusBox.setIsAutomatic(true);

        //Start listening for broadcasts
        startReceivingSyncBroadcasts();

        //Reflect the current sync state in the refresh indicator
        updateSwipeRefresh(ModelManager.instance().getModelsAreSyncing());
    }

    /**
     * Reverses onAttachedToWindow before calling super, so a detached pane stops reacting to sync
     * broadcasts. The main broadcastReceiver is not touched here and stays under
     * startReceivingBroadcasts and stopReceivingBroadcasts.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        ((SyncStatusBox) findViewById(R.id.taskListSyncStatusBox)).setIsAutomatic(false);
        stopReceivingSyncBroadcasts();
        super.onDetachedFromWindow();
    }

    private void configureScrolling()
    {
        // onScrollStateChanged is empty but required by the interface; all the work happens in
        // onScroll, which runs on every scroll step.
        mTaskList.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount)
            {
                int firstVisibleItemInpx = 0;
                // getChildAt(0) is the topmost visible row. Its top goes negative once it is
                // partly scrolled off, for example -12 px, which keeps refresh disabled even
                // though firstVisibleItem is still 0.
                if (mTaskList != null && mTaskList.getChildCount() != 0)
                    firstVisibleItemInpx = mTaskList.getChildAt(0).getTop();
                // Pull-to-refresh is enabled only while the first row is shown with its top at or
                // below the list top, that is, while the list is scrolled to the start. Otherwise
                // an upward scroll would start a sync. It also stays disabled while a refresh is
                // already running.
                mTaskListSwipeRefresh.setEnabled(firstVisibleItem == 0 && firstVisibleItemInpx >= 0 && !mTaskListSwipeRefresh.isRefreshing());
            }
        });
    }

    // ====
    // Event Handling
    // ====

    private void taskNameClicked()
    {
        TimeDoctorTask task = TaskManager.instance().getCurrentTask();
        // With no current task the tap does nothing.
        if(task == null)
            return;

        //Request folder open
        SideBarHelper.instance().openFolder(task.getFolderId());

        //Scroll list to approximate position
        int position = mTaskListAdapter.getIndexOfCurrentTask();
        // A negative index means the current task is not in the adapter's list, so the folder is
        // opened but the list is not scrolled.
        if(position >= 0)
            mTaskList.smoothScrollToPosition(position);
    }

    private void timerClicked()
    {
        //Extend task ignored if not tracking
        if(TimeTrackingModel.instance().getCurrentWorkMode() != ModelConstants.WORK_MODE_MOBILE)
            return;

        // Passing true to extendCurrentTask.
        TaskManager.instance().extendCurrentTask(true);
    }

    private void updateFooterTimer(long timeOnTaskMillis, long timeTodayMillis)
    {
        // -1 means no option pane is open. While one is open, timer ticks are dropped and the next
        // TIME_CHANGED after leaving it brings the text up to date.
        if(OptionPanesManager.instance().getCurrentOption() != -1)
        {
            //Don't update if looking at options.
            return;
        }

        long time = timeTodayMillis;
        // In mobile mode the footer shows time on the current task; otherwise it shows time worked
        // today, to match the total time worked label set in updateForTaskAndMode. For example,
        // with 5 min on the task and 2 h today, mobile mode shows the 5 min and any other mode
        // shows the 2 h.
        if(TimeTrackingModel.instance().getCurrentWorkMode() == ModelConstants.WORK_MODE_MOBILE)
            time = timeOnTaskMillis;

        mFooterTaskTime.setText(DateTimeHelper.formatMsToString(time, FrontendConstants.FORMAT_FOOTER_TIME_FORMAT));
    }

    private boolean isAllowedToAddTask()
    {
        // All three conditions must hold. The result decides whether the add button is shown
        // (forceRefresh and configureForKeyboard) and which empty-list message appears
        // (updatePlaceholderTexts).
        return !TaskPaneManager.instance().isIntegration() &&  //no linked integrations
            !TaskPaneManager.instance().isPermanent() &&  //not while selecting a permanent task
            !UserModel.instance().isOnlyAllowingPermanentTasks(); //not restricted to permanent tasks at account level
    }

    /**
     * Called during initComponent, on TASKS_UPDATED and on TASK_FILTER_CHANGED. The placeholder
     * text is refreshed only when the placeholder is being shown, using the task model's own sync
     * flag.
     */
    public void handleNoTask()
    {
        //No task, hide list, show text
        if (!TaskManager.instance().hasTasksInCurrentSelectionAndFilter())
        {
            mTaskList.setVisibility(GONE);
            mNoTasksPlaceholder.setVisibility(VISIBLE);

            //Update text
            updatePlaceholderTexts(TaskModel.instance().isSyncing());
        }
        else
        {
            //Has task, hide placeholder, show list
            mTaskList.setVisibility(VISIBLE);
            mNoTasksPlaceholder.setVisibility(GONE);
        }
    }

    /**
     * Registered only through startReceivingBroadcasts, independent of window attachment. It
     * handles task switches, task list updates, timer ticks and login.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            switch (action)
            {
                case TimeTrackingModel.TASK_CHANGED:
                    // Task id and mode come from the intent and default to 0 when an extra is
                    // missing.
                    updateForTaskAndMode(intent.getIntExtra(TimeTrackingModel.TASK_ID, 0),
                        intent.getIntExtra(TimeTrackingModel.TASK_MODE, 0));
                    break;
                case TaskModel.TASKS_UPDATED:
                    //Make sure to show/hide no task.
                    handleNoTask();

                    //Refresh the footer for the current time tracking entry.
                    if(TimeTrackingModel.instance().getCurrentTimeTrackingEntry() != null)
                    {
                        // Task data may have changed, so the footer is rebuilt from the live
                        // time-tracking entry. When there is no entry, the footer keeps its
                        // previous state.
                        updateForTaskAndMode(TimeTrackingModel.instance().getCurrentTimeTrackingEntry().getTaskId(),
                            TimeTrackingModel.instance().getCurrentTimeTrackingEntry().getWorkMode());
                    }
                    break;
                case TimeTrackingModel.TIME_CHANGED:
                    updateFooterTimer(intent.getLongExtra(TimeTrackingModel.TIME_ON_TASK_MS, 0),
                        intent.getLongExtra(TimeTrackingModel.TIME_TODAY_MS, 0));
                    break;
                case UserModel.USER_LOGGED_IN:
                    // A newly logged-in user may have a different mobile-time permission, so only
                    // the footer visibility is recomputed.
                    updateFooterStatusView();
                    break;
            }
        }
    };

    /**
     * Tracks whole-sync and per-model sync events to drive the refresh indicator and the loading
     * placeholder text. It also re-checks the empty state when the task filter changes.
     */
    private BroadcastReceiver syncBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The class name is only consulted in the per-model cases, where it identifies which
            // model started or stopped syncing.
            String className = intent.getStringExtra(BaseModel.MODEL_SYNC_CLASS);

            switch(intent.getAction())
            {
                // Both a refused sync and a finished sync clear the refresh indicator.
                case ModelManager.MODELS_SYNCING_NOT_ALLOWED:
                case ModelManager.MODELS_STOPPED_SYNCING:
                    updateSwipeRefresh(false);
                    break;
                case ModelManager.MODELS_STARTED_SYNCING:
                    updateSwipeRefresh(true);
                    break;
                case BaseModel.MODEL_STOPPED_SYNC:
                    // Only the task model's sync events change the placeholder. The class name is
                    // compared case-insensitively with TaskModel's canonical name, and every other
                    // model is ignored.
                    if(className.equalsIgnoreCase(TaskModel.class.getCanonicalName()))
                    {
                        //Task model has just finished
                        updatePlaceholderTexts(false);
                    }
                    break;
                case BaseModel.MODEL_STARTED_SYNC:
                    if(className.equalsIgnoreCase(TaskModel.class.getCanonicalName()))
                    {
                        //Task model has just started
                        //wait 200 ms and only update the text if it is still syncing
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(TaskModel.instance().isSyncing())
                                {
                                    updatePlaceholderTexts(true);
                                }
                            }
                        }, 200);
                    }
                    break;
                // The filter decides whether any tasks match, so the list and placeholder
                // visibility are re-evaluated.
                case TaskManager.TASK_FILTER_CHANGED:
                    handleNoTask();
                    break;
            }
        }
    };

    // ====
    // Common UI
    // ====

    private void updateForTaskAndMode(int taskId, int mode)
    {
        // The mobile mode is the only mode this pane treats as tracking. The same check gates
        // timerClicked and the choice of time in updateFooterTimer.
        boolean isTracking = mode == ModelConstants.WORK_MODE_MOBILE;

        //Update footer
        mFooterSeparator.setBackgroundResource(isTracking ? R.color.task_footer_divider_color : R.color.black);
        mFooterTaskTime.setBackgroundResource(isTracking ? R.drawable.shape_time_shadow_background_dark_green :
            R.drawable.shape_time_shadow_background_black);
        mFooterStatusLayout.setBackgroundResource(isTracking ? R.color.green :R.color.darkDarkGray);
        // The task is looked up by database id only while tracking. In any other mode the label
        // reads total time worked instead of a task name.
        mFooterTaskName.setText(isTracking ? TaskModel.instance().findTaskWithDbId(taskId).getName() :
            getResources().getString(R.string.mainViewTotalTimeWorked));
        mFooterStopTask.setVisibility(isTracking ? View.VISIBLE : View.GONE);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mFooterStopTask.getLayoutParams();
        // The margin is written into the stop button's existing layout params: the negative
        // dimension while tracking, the normal one otherwise.
        params.leftMargin = (int)getResources().getDimension(isTracking ? R.dimen.task_footer_margin_negative : R.dimen.task_footer_margin);

        //Update project name
        String projectName = TaskManager.instance().getProjectNameForFooterDisplay();
        // A null project name hides the project line entirely instead of showing empty text.
        if(projectName != null)
        {
            mFooterProjectName.setText(projectName);
            mFooterProjectName.setVisibility(View.VISIBLE);
        }
        else
            mFooterProjectName.setVisibility(View.GONE);


        //Call update status view
        updateFooterStatusView();
    }

    private void updateFooterStatusView()
    {
        // Visibility follows the current user's mobile-time permission. It is also reapplied after
        // login and whenever the keyboard closes.
        if(UserModel.instance().getCurrentActiveUser().getIsMobileTimeAllowed())
        {
            //Mobile time allowed
            mFooterStatusLayout.setVisibility(VISIBLE);
            mFooterTrackingDisabled.setVisibility(GONE);
        }
        else
        {
            //Mobile time disabled
            mFooterStatusLayout.setVisibility(GONE);
            mFooterTrackingDisabled.setVisibility(VISIBLE);
        }
    }

    // ====
    // Pane Operations
    // ====

    @Override
    public void togglePane(boolean visible)
    {

    }

    /**
     * Like togglePane, this callback and the two state callbacks below are empty: nothing is saved
     * to or restored from the Bundle, and orientation changes need no extra handling here.
     */
    @Override
    public void onOrientationChange(ViewGroup parent, ListView listView, ActionBar actionBar)
    {

    }

    @Override
    public void onRestoreInstanceState(Bundle restore)
    {

    }

    @Override
    public void onSaveInstanceState(Bundle toSave)
    {

    }

    @Override
    public void startReceivingBroadcasts()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UserModel.USER_LOGGED_IN);
        intentFilter.addAction(TaskModel.TASKS_UPDATED);
        intentFilter.addAction(TimeTrackingModel.TASK_CHANGED);
        intentFilter.addAction(TimeTrackingModel.TIME_CHANGED);
        // Registration goes through LocalBroadcastManager, so only broadcasts from inside the app
        // arrive. The adapter is switched on alongside the pane so that rows and footer respond to
        // the same events.
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(broadcastReceiver,
            intentFilter);

        if(mTaskListAdapter != null)
            mTaskListAdapter.startReceivingBroadcasts();
    }

    @Override
    public void stopReceivingBroadcasts()
    {
        // Mirrors startReceivingBroadcasts, unregistering the pane receiver and the adapter's
        // receivers together.
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).unregisterReceiver(broadcastReceiver);

        if(mTaskListAdapter != null)
            mTaskListAdapter.stopReceivingBroadcasts();
    }

    @Override
    public void forceRefresh()
    {
        // After the adapter reloads, the add button's visibility is recomputed, because
        // integration, permanent-task selection or account restrictions may have changed.
        mTaskListAdapter.forceRefresh();

        //Show add new task button if allowed
        addNewTaskFloatingButton.setVisibility(isAllowedToAddTask() ? View.VISIBLE : View.GONE);
    }

    @Override
    public Long getCurrentObjectId()
    {
        // The pane tracks no selected object, so it always reports null.
        return null;
    }

    @Override
    public void onRefresh()
    {
        // If a sync is already running, the indicator that the swipe just turned on is cleared and
        // no second sync starts. Otherwise a baseline sync starts, and the indicator is then
        // driven by the sync broadcasts.
        if(ModelManager.instance().getModelsAreSyncing())
        {
            updateSwipeRefresh(false);
            return;
        }

        ModelManager.instance().performBaselineSync();
    }

    /**
     * Registered on attach and removed on detach. Filter changes made while the pane is detached
     * are only picked up the next time handleNoTask runs.
     */
    private void startReceivingSyncBroadcasts()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BaseModel.MODEL_STARTED_SYNC);
        intentFilter.addAction(BaseModel.MODEL_STOPPED_SYNC);
        intentFilter.addAction(ModelManager.MODELS_STARTED_SYNCING);
        intentFilter.addAction(ModelManager.MODELS_STOPPED_SYNCING);
        intentFilter.addAction(ModelManager.MODELS_SYNCING_NOT_ALLOWED);
        intentFilter.addAction(TaskManager.TASK_FILTER_CHANGED);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(syncBroadcastReceiver,
            intentFilter);
    }

    private void stopReceivingSyncBroadcasts()
    {
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).unregisterReceiver(syncBroadcastReceiver);
    }

    private void updateSwipeRefresh(final boolean isRefreshing)
    {
        // setRefreshing runs from the view's message queue rather than straight away. That
        // includes the call made in onAttachedToWindow.
        post(new Runnable()
        {
            public void run()
            {
                // isRefreshing is final because the posted Runnable captures it. Posts run in
                // order, so the value from the most recent call is the one left showing.
                mTaskListSwipeRefresh.setRefreshing(isRefreshing);
            }
        });
    }

    private void updatePlaceholderTexts(boolean textIsSyncRelated)
    {
        // The caller's flag is ORed with the user model's sync state, so the loading text also
        // shows while user data is syncing.
        textIsSyncRelated = UserModel.instance().isSyncing() || textIsSyncRelated;
        mNoTaskTextHeader.setText(getResources().getString(textIsSyncRelated ? R.string.noTasksLoadingTitle : R.string.noTasksTitle));
        // Sync-related text takes precedence. Next comes the filtered message, used only when the
        // filter has non-blank text; a filter of "  " trims to empty and falls through. Last comes
        // the plain or no-integrations message, depending on isAllowedToAddTask.
        if(textIsSyncRelated)
        {
            mNoTaskText.setText(getResources().getString(R.string.noTasksLoadingText));
        }
        else if(TaskManager.instance().getCurrentTaskFilter() != null &&
                !TaskManager.instance().getCurrentTaskFilter().trim().isEmpty())
        {
            mNoTaskText.setText(getResources().getString(R.string.noTasksTextFiltered));
        }
        else
        {
            mNoTaskText.setText(getResources().getString(isAllowedToAddTask() ?
                R.string.noTasksText : R.string.noIntegrationsText));
        }
    }

    // ====
    // Keyboard detection
    // ====

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // newSpec holds only the size part of the height spec, in pixels, not a full MeasureSpec.
        int newSpec = MeasureSpec.getSize(heightMeasureSpec);

        // First, grab the last stored max if there is one
        largestRecordedHeight = Math.max(largestRecordedHeight, getHeight());

        // Skip detection until a height has been recorded.
        if (largestRecordedHeight > 0)
        {
            // The keyboard is considered visible when the measured height is
            // more than 150 px below the largest recorded height.
            boolean isHeightDiff = ((largestRecordedHeight - newSpec) > 150);
            // Acts only on transitions. For example, with a largest height of 1800 px, a new
            // height of 1000 gives a difference of 800, which exceeds 150 and reads as keyboard
            // shown; 1700 gives 100 and reads as hidden. getHeight is 0 before the first layout,
            // so early passes skip detection.
            if(isHeightDiff != keyboardPreviouslyVisible)
            {
                keyboardPreviouslyVisible = isHeightDiff;
                configureForKeyboard(isHeightDiff);
            }
        }

        // Runs after the keyboard handling, so the visibility changes made above already count in
        // this measure pass, since LinearLayout skips GONE children.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * While the keyboard is up, the add button, the separator and both footer variants are hidden.
     * When it closes, the add button returns only if adding is allowed, the separator returns, and
     * updateFooterStatusView picks which footer to show.
     */
    private void configureForKeyboard(boolean keyboardIsActive)
    {
        if(keyboardIsActive)
        {
            //Hide some things
            addNewTaskFloatingButton.setVisibility(GONE);
            mFooterSeparator.setVisibility(GONE);
            mFooterStatusLayout.setVisibility(GONE);
            mFooterTrackingDisabled.setVisibility(GONE);
        }
        else
        {
            //Show some things
            addNewTaskFloatingButton.setVisibility(isAllowedToAddTask() ? VISIBLE : GONE);
            mFooterSeparator.setVisibility(VISIBLE);

            //Depends if mobile tracking is enabled
            updateFooterStatusView();
        }
    }
}
