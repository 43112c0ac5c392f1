/*
 * Lazily created singleton that turns task and team broadcasts into screen changes and starts the
 * app's main activities. Its constructor registers a local broadcast receiver for six actions, so
 * init() or the first instance() call must come before those broadcasts are sent. Each handler
 * takes a tablet path, which rearranges panes through PaneManager, TaskPaneManager or
 * OptionPanesManager, or a phone path, which starts an activity from the foremost
 * TimeDoctorActivity. The editor's result returns through onActivityResult, which hands the
 * selection to the optional delegate and may start a task.
 */
package com.garvero.timedoctor.app.managers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorActivity;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.app.frontend.AddNewTaskActivity;
import com.garvero.timedoctor.app.frontend.CongratulationsActivity;
import com.garvero.timedoctor.app.frontend.FrontendConstants;
import com.garvero.timedoctor.app.frontend.LoginActivity;
import com.garvero.timedoctor.app.frontend.MainActivity;
import com.garvero.timedoctor.app.frontend.OnboardingActivity;
import com.garvero.timedoctor.app.frontend.SignupActivity;
import com.garvero.timedoctor.app.frontend.StartTaskActivity;
import com.garvero.timedoctor.app.frontend.TaskDetailsActivity;
import com.garvero.timedoctor.app.frontend.delegates.ApplicationDelegate;
import com.garvero.timedoctor.app.frontend.team.TeamDetailsActivity;
import com.garvero.timedoctor.service.managers.TaskManager;
import com.garvero.timedoctor.service.managers.TaskSelection;
import com.garvero.timedoctor.service.managers.TeamManager;
import com.garvero.timedoctor.service.model.TaskModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTask;
import com.garvero.timedoctor.utils.DeviceHelper;

public class ActivityManager {
   /**
    * Created by the first instance() call, which is also when the broadcast receiver gets
    * registered.
    */
   private static ActivityManager instance;

   /**
    * Optional receiver of the editor's returned selection; onActivityResult skips it when null.
    */
   private ApplicationDelegate delegate;

   private ActivityManager() {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(TaskManager.TASK_DETAILS_REQUESTED);
      intentFilter.addAction(TaskManager.TASK_EDITING_REQUESTED);
      intentFilter.addAction(TaskManager.TASK_EXTENDED);
      intentFilter.addAction(TaskManager.TASK_EXTENSION_REQUESTED);
      intentFilter.addAction(TaskManager.TASK_STOPPED);
      intentFilter.addAction(TeamManager.TEAM_DETAILS_REQUESTED);
      LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(
          broadcastReceiver,
          intentFilter);
   }

   public ApplicationDelegate getDelegate() {
      return delegate;
   }

   public void setDelegate(ApplicationDelegate delegate) {
      this.delegate = delegate;
   }

   public static ActivityManager instance() {
      if (ActivityManager.instance == null)
         ActivityManager.instance = new ActivityManager();

      return ActivityManager.instance;
   }

   /**
    * Forces creation so the receiver is registered before any task or team broadcast is sent.
    */
   public static void init() {
      ActivityManager.instance();
   }

   public void openUrl(String url) {
      // A null URL is ignored; any other string is parsed and handed to whichever app handles
      // ACTION_VIEW for it.
      if(url == null) return;

      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Application context requires FLAG_ACTIVITY_NEW_TASK
      TimeDoctorApplication.context().startActivity(intent);
   }

   // Transitions
   public void proceedToLogin() {
      // CLEAR_TOP reuses a LoginActivity already in the task by finishing the activities above it;
      // these transitions start from the foremost activity, so one must exist.
      Intent intent = new Intent(TimeDoctorActivity.foremostActivity(), LoginActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

      TimeDoctorActivity.foremostActivity().startActivity(intent);
   }

   public void proceedToOnboarding() {
      Intent intent = new Intent(TimeDoctorActivity.foremostActivity(), OnboardingActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

      TimeDoctorActivity.foremostActivity().startActivity(intent);
   }

   public void proceedToSignUp() {
      // Pushed without CLEAR_TOP, so the current screen stays beneath sign-up for back navigation.
      Intent intent = new Intent(TimeDoctorActivity.foremostActivity(), SignupActivity.class);

      TimeDoctorActivity.foremostActivity().startActivity(intent);
   }

   public void proceedToCongratulations() {
      Intent intent = new Intent(TimeDoctorActivity.foremostActivity(), CongratulationsActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

      TimeDoctorActivity.foremostActivity().startActivity(intent);
   }

   public void proceedToTasks(boolean fromLogin) {
      // Returns without navigating when no activity is in front, or when fromLogin is set and the
      // foremost activity is not LoginActivity.
      if(TimeDoctorActivity.foremostActivity() == null) return;

      if (fromLogin &&
          TimeDoctorActivity.foremostActivity().getClass() != LoginActivity.class &&
          TimeDoctorActivity.foremostActivity().getClass() != LoginActivity.class) {
            return;
      }

      Intent intent = new Intent(TimeDoctorActivity.foremostActivity(), MainActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

      TimeDoctorActivity.foremostActivity().startActivity(intent);
   }

   public void recreateActivityStackIfNeeded() {
      // Acts only when no TimeDoctorActivity is in front, starting MainActivity from the
      // application context because there is no activity to start from.
      if (TimeDoctorActivity.foremostActivity() != null) return;

      Intent intent = new Intent(TimeDoctorApplication.context(), MainActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Application context requires FLAG_ACTIVITY_NEW_TASK

      TimeDoctorApplication.context().startActivity(intent);
   }

   public void showIntervalSelector() {
      // CLEAR_TOP reuses a StartTaskActivity already in the task by clearing what sits above it;
      // the start still goes through the foremost activity, so one must exist.
      Intent intent = new Intent(TimeDoctorApplication.context(), StartTaskActivity.class);
      intent.setFlags(
          intent.getFlags()
              | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
              | Intent.FLAG_ACTIVITY_CLEAR_TOP);

      TimeDoctorActivity.foremostActivity().startActivity(intent);
   }

   public void finishForegroundIntervalSelector() {
      // Closes the selector only if it is the activity in front while the app is in the
      // foreground; otherwise nothing happens.
      if (
          TimeDoctorActivity.isInForeground() &&
              TimeDoctorActivity.foremostActivity().getClass() == StartTaskActivity.class) {
         TimeDoctorActivity.foremostActivity().finish();
      }
   }

   // The add-task request code opens the task editor, any other code the task details
   private Class<?> getActivityClassById(int activityId) {
      if (activityId == FrontendConstants.ACTIVITY_ID_ADDNEWTASK) {
         return AddNewTaskActivity.class;
      } else {
         return TaskDetailsActivity.class;
      }
   }

   /**
    * requestCode both chooses the activity and comes back in onActivityResult; the selection
    * travels as JSON and the task as its id, each added only when non-null.
    */
   public void showTaskPropertiesActivity(int requestCode, TaskSelection selection, TimeDoctorTask task) {
      Intent intent = new Intent(TimeDoctorActivity.foremostActivity(), getActivityClassById(requestCode));

      if (selection != null)
         intent.putExtra(FrontendConstants.PARAM_EXTRA_TASK_SELECTION, selection.saveToJson());

      if (task != null)
         intent.putExtra(FrontendConstants.PARAM_EXTRA_TASK, task.getId());

      intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      TimeDoctorActivity.foremostActivity().startActivityForResult(intent, requestCode);
   }

   public void showTeamDetailsActivity(Long userId) {
      Intent intent = new Intent(TimeDoctorActivity.foremostActivity(), TeamDetailsActivity.class);

      intent.putExtra(FrontendConstants.PARAM_EXTRA_TEAM_MEMBER, userId);
      intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      TimeDoctorActivity.foremostActivity().startActivity(intent);
   }

   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Only the editor's result is handled; for RESULT_OK the returned intent is assumed
      // non-null.
      if(resultCode == Activity.RESULT_OK && requestCode == FrontendConstants.ACTIVITY_ID_ADDNEWTASK) {
         TaskSelection selection = TaskSelection.readFromJson(data.getStringExtra(FrontendConstants.PARAM_EXTRA_TASK_SELECTION));

         if (delegate != null)
            delegate.openSelection(selection);

         // The task to start is optional; it is looked up by id and started after the delegate has
         // opened the selection.
         if (data.hasExtra(FrontendConstants.PARAM_EXTRA_TASKTOSTART)) {
            long taskToStart = data.getLongExtra(FrontendConstants.PARAM_EXTRA_TASKTOSTART, -1);
            TimeDoctorTask task = TaskModel.instance().findTaskWithId(taskToStart);
            TaskManager.instance().startTask(task, true);
         }
      }
   }

   private void onTaskDetailsOrEditingRequested(Intent intent) {
      // Both task request actions share this parsing: the task id defaults to -1 when absent, and
      // the selection is rebuilt from its JSON before dispatching by action.
      Long taskId = intent.getLongExtra(TaskManager.TARGET_TASK_ID, -1);
      TimeDoctorTask task = TaskModel.instance().findTaskWithId(taskId);
      TaskSelection selection = TaskSelection.readFromJson(intent.getStringExtra(TaskManager.TARGET_SELECTION));

      if (intent.getAction().equals(TaskManager.TASK_DETAILS_REQUESTED)) {
         onTaskDetailsRequested(task, selection);
      }

      if (intent.getAction().equals(TaskManager.TASK_EDITING_REQUESTED)) {
         onTaskEditingRequested(task, selection);
      }
   }

   private void onTaskDetailsRequested(TimeDoctorTask task, TaskSelection selection) {
      // On tablets the task pane is hidden and the details pane is shown for the task id, with the
      // action bar title refreshed after the switch.
      if (DeviceHelper.isRunningOnTablet()) {
         TaskPaneManager.instance().hideTaskPane(PaneManager.instance().getParent());
         PaneManager.instance().showPane(FrontendConstants.PANE_ID_TASK_DETAILS, task.getId());
         PaneManager.instance().updatePaneTitleInActionBar();
      } else {
         // On a phone, the details code maps to TaskDetailsActivity, and onActivityResult ignores
         // that code's results.
         showTaskPropertiesActivity(FrontendConstants.ACTIVITY_ID_DETAILSTASK, selection, task);
      }
   }

   private void onTaskEditingRequested(TimeDoctorTask task, TaskSelection selection) {
      if (DeviceHelper.isRunningOnTablet()) {
         PaneManager.instance().hidePane();
         PaneManager.instance().showPane(FrontendConstants.PANE_ID_ADD_NEW_TASK, task.getId());
         PaneManager.instance().updatePaneTitleInActionBar(R.string.activityTitleTaskDetails);
      } else {
         // The add-task code opens the editor, and its RESULT_OK is handled by onActivityResult.
         showTaskPropertiesActivity(FrontendConstants.ACTIVITY_ID_ADDNEWTASK, selection, task);
      }
   }

   private void onTaskExtended() {
      // After an extension, a tablet leaves the pane for the task list and refreshes the folder
      // title and options menu; a phone closes the interval selector if it is in front.
      if (DeviceHelper.isRunningOnTablet()) {
         PaneManager.instance().hidePane();
         TaskPaneManager.instance().showTaskPane(PaneManager.instance().getParent());
         TaskPaneManager.instance().updateFolderNameInActionBar(
             TimeDoctorActivity.foremostActivity().getSupportActionBar()
         );
         TimeDoctorActivity.foremostActivity().invalidateOptionsMenu();
      } else {
         ActivityManager.instance().finishForegroundIntervalSelector();
      }
   }

   private void onTaskExtensionRequested() {
      // Tablets show the start-task pane in place of both the current pane and the task pane;
      // phones open StartTaskActivity.
      if (DeviceHelper.isRunningOnTablet()) {
         PaneManager.instance().hidePane();
         TaskPaneManager.instance().hideTaskPane(PaneManager.instance().getParent());
         PaneManager.instance().showPane(FrontendConstants.PANE_ID_START_TASK, null);
         PaneManager.instance().updatePaneTitleInActionBar();
      } else {
         showIntervalSelector();
      }
   }

   private void onTaskStopped(boolean closeYouMayBeDoingTab) {
      // Nothing changes unless the broadcast asked to close the tab, since the extra defaults to
      // false. On a tablet, a previous pane brings back the details pane of the task being edited;
      // otherwise the task list returns.
      if (closeYouMayBeDoingTab) {
         if (DeviceHelper.isRunningOnTablet()) {
            if (PaneManager.instance().isPreviousPane()) {
               PaneManager.instance().showPane(FrontendConstants.PANE_ID_TASK_DETAILS, TaskManager.instance().getCurrentEditedTaskID());
            } else {
               TaskPaneManager.instance().showTaskPane(PaneManager.instance().getParent());
               TaskPaneManager.instance().updateFolderNameInActionBar(
                   TimeDoctorActivity.foremostActivity().getSupportActionBar()
               );
               PaneManager.instance().hidePane();
            }

            TimeDoctorActivity.foremostActivity().invalidateOptionsMenu();
         } else {
            ActivityManager.instance().finishForegroundIntervalSelector();
         }
      }
   }

   private void onTeamDetailsRequested(Intent intent) {
      // The member id defaults to -1 when the extra is missing; tablets swap the current option
      // pane for the team details pane, and phones open TeamDetailsActivity.
      Long teamMemberId = intent.getLongExtra(TeamManager.TARGET_TEAM_MEMBER_ID, -1);

      if (DeviceHelper.isRunningOnTablet()) {
         OptionPanesManager.instance().hideCurrentPane(PaneManager.instance().getParent());
         PaneManager.instance().showPane(FrontendConstants.PANE_ID_TEAM_DETAILS, teamMemberId);
         PaneManager.instance().updatePaneTitleInActionBar();
      } else {
         showTeamDetailsActivity(teamMemberId);
      }
   }

   /**
    * Field initializers run before the constructor body, so this receiver already exists when the
    * constructor registers it; each registered action maps to one handler, with the two task
    * request actions sharing one.
    */
   private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         switch (intent.getAction()) {
            case TaskManager.TASK_DETAILS_REQUESTED:
            case TaskManager.TASK_EDITING_REQUESTED:
               ActivityManager.this.onTaskDetailsOrEditingRequested(intent);
               break;
            case TaskManager.TASK_EXTENDED:
               ActivityManager.this.onTaskExtended();
               break;
            case TaskManager.TASK_EXTENSION_REQUESTED:
               ActivityManager.this.onTaskExtensionRequested();
               break;
            case TaskManager.TASK_STOPPED:
               ActivityManager.this.onTaskStopped(
                   intent.getBooleanExtra(TaskManager.TASK_STOPPED_CLOSE_TAB, false)
               );
               break;
            case TeamManager.TEAM_DETAILS_REQUESTED:
               ActivityManager.this.onTeamDetailsRequested(intent);
               break;
         }
      }
   };
}
