/*
 * A form for creating a new task or editing an existing one. The user types a name, picks a folder
 * and an optional project from two spinners, and then adds the task, starts it, or logs manual
 * time over an interval. loadTaskAndSelection fills the edited task, folder and project from the
 * models, falling back to the inbox and the last used project, and updateView syncs button
 * visibility, texts and spinner positions from those fields. The spinner listeners keep the
 * selected folder and project in step with the user's choice. All three action buttons go through
 * submitChanges, which validates and then creates or modifies the task, before their own follow-up
 * steps. Instance state keeps the name, the checkbox and the ids so the form can be rebuilt after
 * an orientation change.
 */
package com.garvero.timedoctor.app.frontend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorActivity;
import com.garvero.timedoctor.app.frontend.adapters.BaseDataAdapter;
import com.garvero.timedoctor.app.managers.PaneManager;
import com.garvero.timedoctor.app.managers.TaskPaneManager;
import com.garvero.timedoctor.service.managers.TaskManager;
import com.garvero.timedoctor.service.managers.TaskSelection;
import com.garvero.timedoctor.service.model.FolderModel;
import com.garvero.timedoctor.service.model.ModelConstants;
import com.garvero.timedoctor.service.model.ProjectModel;
import com.garvero.timedoctor.service.model.TaskModel;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorFolder;
import com.garvero.timedoctor.service.model.entities.TimeDoctorProject;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTask;
import com.garvero.timedoctor.utils.DeviceHelper;
import com.garvero.timedoctor.utils.KeyboardHelper;
import com.garvero.timedoctor.utils.PopupHelper;
import com.garvero.timedoctor.utils.StylingHelper;

import java.util.ArrayList;

/**
 * Hosted as a pane through PaneBase; the broadcast, toggle and orientation callbacks are
 * deliberately empty because this form has nothing to react to there.
 */
public class AddNewTaskView extends LinearLayout implements PaneBase {

	/**
	 * Null while a new task is being composed. After a successful submit it holds the created
	 * task, so a second submit modifies that task instead of adding a duplicate;
	 * prepareForAddingMoreTasks sets it back to null.
	 */
	private TimeDoctorTask 		mEditedTask		= null;
	private TimeDoctorFolder		mSelectedFolder = null;
	/**
	 * A null project means "no project", which is spinner position 0; a null folder is replaced by
	 * the inbox on submit.
	 */
	private TimeDoctorProject	mSelectedProject = null;

	private ScrollView		mRootScrollView		= null;
	private Button mAddTaskButton				= null;
	private Button mStartTaskButton				= null;
	private Button mManualTimeBtn				= null;
	private Spinner mFolderSpinner				= null;
	private Spinner mProjectSpinner				= null;
	private EditText mTaskNameEdit				= null;
	private TextView mProjectHint				= null;
	private CheckBox mAddMoreCheckBox			= null;
	private TaskIntervalPicker mTaskIntervalPicker = null;
	private TextView mTaskIntervalHint = null;
	private View progressSection = null;
	private View mainContent = null;
	/**
	 * Original colors of the project hint, captured before validateTask can paint it red, so
	 * ProjectItemSelectedListener can restore them.
	 */
	private ColorStateList projectHintColors;

	/**
	 * Backing data for both spinners; folder index i is spinner position i, while project index i
	 * is shown at position i + 1.
	 */
	private ArrayList<TimeDoctorFolder> 		mFolderList		= null;
	private ArrayList<TimeDoctorProject> 	mProjectList	= null;
	private OnTaskUpdatedListener onTaskUpdatedListener = null;
	
	/**
	 * All child views and spinners are set up here, so every field is non-null before any public
	 * method runs.
	 */
	public AddNewTaskView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);

		initComponent();
	}
	
	public void setOnTaskUpdatedListener( OnTaskUpdatedListener onTaskUpdatedListener ){
		this.onTaskUpdatedListener = onTaskUpdatedListener;
	}
	
	public TimeDoctorTask getEditedTask(){
		return mEditedTask;
	}
	
	/**
	 * The cast assumes the root element of add_new_task_view is this class; otherwise it throws
	 * ClassCastException.
	 */
	public static AddNewTaskView inflate( ViewGroup parent, Context context ) {
		LayoutInflater inflater = LayoutInflater.from(context);
		return (AddNewTaskView)inflater.inflate( R.layout.add_new_task_view, parent, false );
	}

	private void initComponent() {
		// Attaches the child layout directly to this LinearLayout, so findViewById below searches
		// inside it.
		LayoutInflater.from( this.getContext() ).inflate( R.layout.add_new_task_view_child, this );

		// Get the controls
		mRootScrollView = (ScrollView)findViewById( R.id.addNewTaskRootScrollView );
		mAddTaskButton  = (Button)findViewById( R.id.addNewTaskAddTaskButton );
		mStartTaskButton  = (Button)findViewById( R.id.addNewTaskStartButton );
		mManualTimeBtn = (Button)findViewById(R.id.addNewTaskManualTimeButton);
		mFolderSpinner = (Spinner)findViewById( R.id.addNewTaskFolderSpinner );
		mProjectSpinner = (Spinner)findViewById( R.id.addNewTaskProjectSpinner );
		mTaskNameEdit = (EditText)findViewById( R.id.addNewTaskName );
		mProjectHint = (TextView)findViewById( R.id.addNewTaskProjectHint );
		mAddMoreCheckBox = (CheckBox)findViewById( R.id.addNewTaskAddMoreCheckBox );
		mTaskIntervalPicker = (TaskIntervalPicker)findViewById(R.id.addNewTaskTimePicker);
		mTaskIntervalHint = (TextView)findViewById( R.id.addNewTaskIntervalHint);
		this.progressSection = findViewById(R.id.progressSection);
		this.mainContent = findViewById(R.id.addNewTaskViewMainContent);
		// Must run before any validation paints the hint red, or the saved colors would already be
		// the error color.
		this.projectHintColors = mProjectHint.getTextColors();
		// Spinners are filled once here and again in loadTaskAndSelection, so folders or projects
		// changed in between are picked up.
		loadFoldersAndProjects();
		// Switching custom interval mode only swaps Start for Manual Time, so the visibility-only
		// update avoids resetting the name and spinners.
		mTaskIntervalPicker.setOnCustomIntervalEnabledListener( new TaskIntervalPicker.OnCustomIntervalEnabledListener() {
			@Override
			public void onCustomIntervalEnabled( boolean value ) {
				AddNewTaskView.this.updateView(true);
			}
		});

		mManualTimeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				submitChangesAndAddManualTime();
			}
		});

		mStartTaskButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finishEditingTask( true );
			}
		});
		
		mAddTaskButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finishEditingTask( false );
			}
		});

		// In multiple-add mode only plain adds make sense, because the form is cleared after each
		// one; Start and Manual Time are disabled and restyled to match.
		mAddMoreCheckBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Enable or disable Start and Manual Time buttons when in multiple mode
				mStartTaskButton.setEnabled(!mAddMoreCheckBox.isChecked());
				mManualTimeBtn.setEnabled(!mAddMoreCheckBox.isChecked());
				// Don't forget to update its style
				StylingHelper.updateButtonAppearance(mStartTaskButton);
				StylingHelper.updateButtonAppearance(mManualTimeBtn);
			}
		});

		// Enter closes the keyboard and is consumed, so the EditText never handles the key itself.
		mTaskNameEdit.setOnKeyListener( new OnKeyListener() {

			@Override
			public boolean onKey( View view, int keyCode, KeyEvent event ) {
				if (keyCode == KeyEvent.KEYCODE_ENTER ) {
					KeyboardHelper.dismissKeyboard();
					return true;
				}
				return false;
			}
		});

		// Mark the interval confirmation box as automatic
		TaskIntervalConfirmationBox taskConfirmationBox = (TaskIntervalConfirmationBox)findViewById(R.id.addNewTaskIntervalConfirmationBox);
		taskConfirmationBox.setIsAutomatic(true);

	}

	/**
	 * Exactly one of the progress section and the form is visible at a time.
	 */
	public void setInProgressMode(boolean inProgress){
		this.progressSection.setVisibility(inProgress ? View.VISIBLE : View.GONE);
		this.mainContent.setVisibility(inProgress ? View.GONE : View.VISIBLE);
	}

	/**
	 * An existing task wins: its own folder and project are used and the selection is ignored. The
	 * selection only applies when no task has the given id; for example, a folder selection with
	 * id 5 sets the folder to 5. A field not set here keeps its current value unless it is null,
	 * in which case the fallback fills it.
	 */
	public void loadTaskAndSelection(long taskId, TaskSelection selection ) {
		loadFoldersAndProjects();

		// Sets initial project and folder selection.
		if (( mEditedTask = TaskModel.instance().findTaskWithId( taskId )) != null ) {
			mSelectedFolder = FolderModel.instance().findFolderWithDbId( mEditedTask.getFolderId() );
			mSelectedProject = ProjectModel.instance().findProjectWithDbId( mEditedTask.getProjectId());
		} else if( selection != null ) {
			if( selection.isFolderSelection())
				mSelectedFolder = FolderModel.instance().findFolderWithDbId( selection.getSelectionId());
			if( selection.isProjectSelection())
				mSelectedProject = ProjectModel.instance().findProjectWithDbId( selection.getSelectionId());
		}

		// Runs before updateView so the spinners get a concrete folder and project to show.
		fallbackToDefaultFolderAndProjectIfNeeded();
		updateView( false );
	}

	public void requestTaskNameEditorFocus() {
		// The keyboard opens only if the editor actually took focus.
		if( mTaskNameEdit.requestFocus())
			KeyboardHelper.openKeyboard();
	}
	
	/**
	 * Both lookups can still leave a field null, for example when the last used project no longer
	 * exists; later code checks for null before using these fields.
	 */
	private void fallbackToDefaultFolderAndProjectIfNeeded() {
		// If there is no selected folder, select the default folder
		if ( mSelectedFolder == null )
			mSelectedFolder = FolderModel.instance().findFolderWithDbId( ModelConstants.FOLDER_ID_INBOX );

		// If there is no selected project, select the last used project
		if ( mSelectedProject == null )
			mSelectedProject = ProjectModel.instance().findProjectWithDbId( UserModel.instance().getActualLastUsedProjectId() );
	}
	
	/**
	 * When changeVisibilityOnly is true, only the four visibility rules are applied. Example with
	 * mobile time allowed: a new task without custom time shows Start and the interval picker but
	 * not Manual Time. With custom time, Start hides and Manual Time shows. A running task shows
	 * only Start, labelled as adjust reminder. A finished task hides all four views.
	 */
	private void updateView(boolean changeVisibilityOnly) {
		
		boolean finished = (mEditedTask != null && mEditedTask.getIsComplete()), running = (mEditedTask != null && mEditedTask.getIsRunning());
		boolean isMobildeAllowed = UserModel.instance().getCurrentActiveUser().getIsMobileTimeAllowed(),
				showStart = isMobildeAllowed && !finished && !mTaskIntervalPicker.isDefiningCustomTime(),
				showInterval = isMobildeAllowed && !finished && !running,
				showManualTimeBtn = isMobildeAllowed && !finished && !running && mTaskIntervalPicker.isDefiningCustomTime();

		mManualTimeBtn.setVisibility(showManualTimeBtn ? VISIBLE : GONE);
		mStartTaskButton.setVisibility(showStart ? VISIBLE : GONE);
		mTaskIntervalPicker.setVisibility(showInterval ? VISIBLE : GONE);
		mTaskIntervalHint.setVisibility(showInterval ? VISIBLE : GONE);

		if( changeVisibilityOnly )	return;

		if( mEditedTask != null ) {
			// If we are editing a task, fill in the task name
			mTaskNameEdit.setText(mEditedTask.getName() );
			// No multiple mode when editing
			mAddMoreCheckBox.setVisibility( View.GONE );
		}

		// indexOf relies on the selected object appearing in the freshly loaded list.
		if( mSelectedFolder != null )
			mFolderSpinner.setSelection( mFolderList.indexOf( mSelectedFolder ));
		if( mSelectedProject != null )
			mProjectSpinner.setSelection( mProjectList.indexOf( mSelectedProject ) + 1 );
		// Select button text and hint
		int addButtonStringId = mEditedTask == null ? R.string.taskDetailsAddButton : R.string.taskDetailsAddButtonEdit,
				startTimeButtonStringId = mEditedTask != null && mEditedTask.getIsRunning() ? R.string.genericAdjustReminder : R.string.genericStart,
				projectHintId = hasForcedProjects() ? R.string.taskDetailsProjectHintRequired : R.string.taskDetailsProjectHint;
		mStartTaskButton.setText(getResources().getString( startTimeButtonStringId ));
		mAddTaskButton.setText( getResources().getString( addButtonStringId ));
		mProjectHint.setText( getResources().getString( projectHintId ));
	}

	private void loadFoldersAndProjects() {
		// Load all needed data
		if( UserModel.instance().isLoggedIn())	{
			// Copied into new lists so the adapters and listeners index a stable snapshot; when
			// logged out, both spinners are empty.
			mFolderList = new ArrayList<TimeDoctorFolder>( FolderModel.instance().getActiveFolders( false, true ));
			mProjectList = new ArrayList<TimeDoctorProject>( ProjectModel.instance().getActiveProjects( false, false ));
		} else {
			mFolderList = new ArrayList<TimeDoctorFolder>();
			mProjectList = new ArrayList<TimeDoctorProject>();
		}

		ProjectsSpinnerAdapter projAdapter = new ProjectsSpinnerAdapter( getContext(), mProjectList );
		mProjectSpinner.setAdapter( projAdapter );
		mProjectSpinner.setOnItemSelectedListener( new ProjectItemSelectedListener() );

		FolderSpinnerAdapter folderAdapter = new FolderSpinnerAdapter( getContext(), mFolderList );
		mFolderSpinner.setAdapter( folderAdapter );
		mFolderSpinner.setOnItemSelectedListener( new FolderItemSelectedListener());
	}

	/**
	 * submitChanges runs first so mEditedTask exists (it is created if new) before the picker's
	 * start date and duration are logged against it.
	 */
	public void submitChangesAndAddManualTime(){
		if (submitChanges()) {
			TaskManager.instance().addManualTime(mEditedTask, mTaskIntervalPicker.getStartDate(), mTaskIntervalPicker.getDuration());
			// mEditedTask is now set, so the add button switches to its edit label and the
			// add-more checkbox hides.
			this.updateView(false);
			if( this.onTaskUpdatedListener != null ) {
				this.onTaskUpdatedListener.onTaskUpdated(mEditedTask);
			}
		}
	}

	/**
	 * On phones, the selection and optionally the task to start travel back in the activity result
	 * and the activity finishes. On tablets, the task is started directly or the task pane is
	 * shown, and the folder selection is applied in place. In add-more mode neither happens: the
	 * form is cleared for the next task.
	 */
	public void finishEditingTask( boolean forceRunTask ) {
		if (submitChanges()) {
			// The result always names the saved task's folder, the default inbox when none was
			// selected.
			TaskSelection selection = new TaskSelection(TaskSelection.SelectionType.FOLDER, mEditedTask.getFolderId(), null);
			Intent intent = new Intent();
			intent.putExtra (
					FrontendConstants.PARAM_EXTRA_TASK_SELECTION,
					selection.saveToJson());

			// Only phones pass the task id, for the receiving activity to start; tablets start the
			// task below instead.
			if(forceRunTask && mEditedTask != null && !DeviceHelper.isRunningOnTablet())
				// Let the main activity know it should run a task
				intent.putExtra( FrontendConstants.PARAM_EXTRA_TASKTOSTART, mEditedTask.getId().longValue() );
			// Set even in add-more mode, so each successful add overwrites the previous result and
			// the last task's folder wins.
			TimeDoctorActivity.foremostActivity().setResult(Activity.RESULT_OK, intent);

			// If checkbox is checked, refresh fragment to be ready for next task to add
			if (mAddMoreCheckBox.isChecked())     {
				// Clearing mEditedTask here is what makes the next submit create a new task rather
				// than rename this one.
				prepareForAddingMoreTasks();
				Toast.makeText(getContext(), R.string.taskSuccessfullyAdded, Toast.LENGTH_SHORT).show();
			}
			else {
				if( DeviceHelper.isRunningOnTablet() ) {
					// The parent container is where the task pane is shown in place of this form.
					ViewGroup rootView = (ViewGroup)this.getParent();
					if(forceRunTask)
						// Start the created task
						TaskManager.instance().startTask(mEditedTask, true);
					else {
						// Show task pane
						PaneManager.instance().hidePane();
						TaskPaneManager.instance().showTaskPane(rootView);
						TaskPaneManager.instance().updateFolderNameInActionBar( TimeDoctorActivity.foremostActivity().getSupportActionBar() );
				   }
					// Applied after either tablet branch so the task list shows the saved task's
					// folder, then the options menu is rebuilt for it.
					TaskManager.instance().setTaskSelection(selection);
					TimeDoctorActivity.foremostActivity().invalidateOptionsMenu();
				} else
					TimeDoctorActivity.foremostActivity().finish();
			}
		}
	}

	private boolean hasForcedProjects() {
		// This user preference drives both the required-project hint text and the validation rule.
		return UserModel.instance().getCurrentActiveUser().getTimeDoctorUserPreferences().getForceProjects();
	}

	/**
	 * Resets the form for the next entry: empty name, focus and scroll at the top, and no edited
	 * task.
	 */
	private void prepareForAddingMoreTasks() {
		mTaskNameEdit.setText("");
		mTaskNameEdit.requestFocus();
		mRootScrollView.fullScroll( View.FOCUS_UP );
		mEditedTask = null;
	}

	/**
	 * Checks run in order and stop at the first failure: empty name, then a missing project when
	 * projects are forced, then a duplicate name in the same project. Each failure shows a popup;
	 * the first two also turn a hint red.
	 */
	private boolean validateTask( String taskName ) {
		// Validate task, if any errors occur, show popup and return
		// Validation failed, so return from here
		if( taskName.isEmpty() ) {
			String errorMsg = getResources().getString( R.string.alertEmptyTaskName );
			PopupHelper.showErrorPopup( errorMsg );
			mTaskNameEdit.setHintTextColor( 0xffff0000 );
			return false;
		}
		if( hasForcedProjects() && mSelectedProject == null ) {
			String errorMsg = getResources().getString( R.string.alertNoProjectForTask );
			PopupHelper.showErrorPopup( errorMsg );
			mProjectHint.setTextColor( 0xffff0000 );
			return false;
		}
		// PROJECT_ID_NULL means no project, matching the value submitChanges stores.
		if (TaskModel.instance().hasTasksWithName(taskName, mSelectedProject == null ? ModelConstants.PROJECT_ID_NULL : mSelectedProject.getDbId())) {
			// Duplicate task name exists, alert user that we cannot continue
			if( mEditedTask == null || !mEditedTask.getName().equals(taskName)) {
				String errorMsg = getResources().getString(R.string.alertDuplicateTaskName);
				PopupHelper.showErrorPopup(errorMsg);
				return false;
			}
		}
		return true;
	}

	private boolean submitChanges() {
		// Submit task and all relevant info
		String taskName = mTaskNameEdit.getText().toString().trim();
		// Without a selection, the folder falls back to the inbox and the project to none. These
		// are the same ids used by fallbackToDefaultFolderAndProjectIfNeeded and validateTask.
		int folderId 	= mSelectedFolder != null ? mSelectedFolder.getDbId() : ModelConstants.FOLDER_ID_INBOX;
		int projectId 	= mSelectedProject != null ? mSelectedProject.getDbId() : ModelConstants.PROJECT_ID_NULL;

		// Validation happens after the ids are computed but before anything is written, so a
		// failed submit leaves the models untouched.
		if( !validateTask( taskName ))
			return false;

		// Update the task or create a new task
		if( mEditedTask != null ) {
			TaskModel.instance().modifyTask( mEditedTask, taskName, projectId, folderId );
		}
		else
		{
			mEditedTask = TaskModel.instance().addNewTask( taskName, projectId, folderId );
		}

		// Update last used project id
		if( mSelectedProject != null ) 
			UserModel.instance().setActualLastUsedProjectId( mSelectedProject.getDbId() );
		return true;
	}

	@Override
	public Long getCurrentObjectId() {
		// Null until a task has been saved or loaded.
		return mEditedTask != null ? mEditedTask.getId() : null;
	}
	
	/**
	 * Refreshes the displayed task data
	 */
	@Override
	public void forceRefresh() {
		updateView( false );
	}

	/**
	 * The folder and project ids are written only when set. On restore, Bundle.getLong returns 0
	 * for a missing key.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState){
		// Save all needed data to preserve data between screen orientation changes
		outState.putString(FrontendConstants.START_TASK_NAME_KEY, mTaskNameEdit.getText().toString());
		outState.putBoolean(FrontendConstants.START_TASK_CHECKBOX_STATE_KEY, mAddMoreCheckBox.isChecked());

		// Those ids persist through orientation change
		if (mEditedTask != null)
			outState.putLong(FrontendConstants.START_TASK_TASK_ID_KEY, mEditedTask.getId());

		if (mSelectedFolder != null)
			outState.putLong(FrontendConstants.START_TASK_FOLDER_DB_ID_KEY, mSelectedFolder.getDbId());

		if (mSelectedProject != null)
			outState.putLong(FrontendConstants.START_TASK_PROJECT_DB_ID_KEY, mSelectedProject.getDbId());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		// Restore data on screen orientation changes
		mTaskNameEdit.setText(savedInstanceState.getString(FrontendConstants.START_TASK_NAME_KEY));
		// The button enablement mirrors the checkbox listener, because restoring the checked state
		// by code does not fire that click listener.
		mAddMoreCheckBox.setChecked(savedInstanceState.getBoolean(FrontendConstants.START_TASK_CHECKBOX_STATE_KEY));
		mStartTaskButton.setEnabled(!mAddMoreCheckBox.isChecked());
		mManualTimeBtn.setEnabled(!mAddMoreCheckBox.isChecked());
		StylingHelper.updateButtonAppearance(mStartTaskButton);
		StylingHelper.updateButtonAppearance(mManualTimeBtn);

		// Get data from backend
		Long taskId = savedInstanceState.getLong(FrontendConstants.START_TASK_TASK_ID_KEY);
		// Stored as long but looked up as int, the same type the spinner selections use for
		// database ids.
		int folderDbId = (int)savedInstanceState.getLong(FrontendConstants.START_TASK_FOLDER_DB_ID_KEY), projectDbId = (int)savedInstanceState.getLong(FrontendConstants.START_TASK_PROJECT_DB_ID_KEY);
		mEditedTask = TaskModel.instance().findTaskWithId( taskId );

		mSelectedFolder = FolderModel.instance().findFolderWithDbId(folderDbId);
		mSelectedProject = ProjectModel.instance().findProjectWithDbId(projectDbId);
		// A lookup that yields null for a missing id is replaced by the inbox or the last used
		// project, as on first load.
		fallbackToDefaultFolderAndProjectIfNeeded();

		// The spinners are positioned directly with the same +1 project offset as updateView,
		// without touching the button texts.
		int folderSpinnerSelectedPos = mFolderList.indexOf(mSelectedFolder),
				projectSpinnerSelectedPos  = mProjectList.indexOf(mSelectedProject) + 1;
		mFolderSpinner.setSelection(folderSpinnerSelectedPos);
		mProjectSpinner.setSelection(projectSpinnerSelectedPos);
	}

	@Override
	public void togglePane(boolean showRightPane) {
		// Ignore this
	}

	////////////////////////////////////////////////////////////////
	// Adapters & helper classes
	////////////////////////////////////////////////////////////////
	
	public class ProjectsSpinnerAdapter extends BaseDataAdapter<TimeDoctorProject>
	{
		public ProjectsSpinnerAdapter( Context context, ArrayList<TimeDoctorProject> dataStrings ) {
			super(dataStrings, null);
		}

		// One extra entry for the "no project" item at position 0
		@Override
		public int getCount() {
			// The extra row is the "no project" entry at position 0.
			return mDataString.size() + 1;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
			if ( convertView == null )
				convertView = mLayoutInflater.inflate( R.layout.add_new_task_spinner_item, parent, false );
			TextView nameView = (TextView) convertView.findViewById( R.id.addNewTaskSpinnerTextView );

			// Rows after 0 are shifted by one into mDataString, so position 1 shows the first
			// project.
			if( position == 0 )
				nameView.setText( getResources().getText(R.string.taskDetailsNoProject) );
			else {
				TimeDoctorProject proj = mDataString.get( position - 1 );
				nameView.setText( proj.getName() );
			}
			return convertView;
		}
	}

	private class FolderSpinnerAdapter extends BaseDataAdapter<TimeDoctorFolder>
	{
		public FolderSpinnerAdapter( Context context, ArrayList<TimeDoctorFolder> dataStrings ) {
			super( dataStrings, null );
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
			if ( convertView == null )
				convertView = mLayoutInflater.inflate( R.layout.add_new_task_spinner_item, parent, false );
			TextView nameView = (TextView) convertView.findViewById( R.id.addNewTaskSpinnerTextView );
			// Folder positions map one to one onto the list, with no extra row.
			TimeDoctorFolder folder = mDataString.get( position );
			nameView.setText( folder.getDisplayName() );
			return convertView;
		}
	}

	////////////////////////////////////////////////////////////
	// Event listeners
	////////////////////////////////////////////////////////////

	private class ProjectItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) {
			// Position 0 clears the project; position n selects list index n - 1.
			mSelectedProject = position > 0 ? mProjectList.get( position - 1) : null;
			// Once a project is picked under forced projects, the red error color from
			// validateTask is reverted to the saved colors.
			if( hasForcedProjects() && mSelectedProject != null ) {
				mProjectHint.setTextColor( projectHintColors );
			}
		}

		@Override
		public void onNothingSelected( AdapterView<?> parent ) {
		}
	}

	private class FolderItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) {
			// Always sets a folder, since the folder spinner has no empty row.
			mSelectedFolder = mFolderList.get( position );
		}

		@Override
		public void onNothingSelected( AdapterView<?> parent ) {
		}
	}

	@Override
	public void startReceivingBroadcasts() {
		//Ignore this
	}


	@Override
	public void stopReceivingBroadcasts() {
		//Ignore this
	}

	@Override
	public void onOrientationChange(ViewGroup parentView, ListView parentListView, ActionBar actionBar) {
		// Ignore this
	}

	/**
	 * Notified only after manual time is added, with the task that was just saved.
	 */
	public interface OnTaskUpdatedListener{
		public void onTaskUpdated(TimeDoctorTask task);
	}
}
