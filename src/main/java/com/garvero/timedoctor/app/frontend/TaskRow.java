/*
 * A list row view that shows one task's name, project and state, and sends taps on its checkbox,
 * start button and body to the task and activity managers. setTask binds the task: it stores it in
 * mTask, fills the labels, then calls updateView. updateView picks icons, button visibility, text
 * colours and background from the task's flags and from whether the logged-in user may record time
 * on mobile. The click listeners read mTask when they fire, so they always act on the most
 * recently bound task. The display changes only when setTask is called again.
 */
package com.garvero.timedoctor.app.frontend;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.managers.ActivityManager;
import com.garvero.timedoctor.service.managers.TaskManager;
import com.garvero.timedoctor.service.model.ProjectModel;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTask;

public class TaskRow extends LinearLayout {
    private TimeDoctorTask mTask = null;
    private ImageButton mCompletionBox;
    private ImageButton mStartButton;
    private TextView mNameTextView;
    private TextView mProjectTextView;

    public TaskRow(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        constructRow();
    }

    /**
     * Inflates task_row without attaching it, using the parent's context and layout params. The
     * cast holds only while that layout's root element is this class.
     */
    public static TaskRow inflate(ViewGroup parent) {
        return (TaskRow) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.task_row, parent, false);
    }

    /**
     * Runs from the constructor. It inflates the child layout into this row and caches the four
     * child views. The listeners below depend on those ids existing in task_row_child.
     */
    private void constructRow() {
        setClickable(true);
        inflate(getContext(), R.layout.task_row_child, this);
        mCompletionBox = (ImageButton) findViewById(R.id.taskRowCheckButton);
        mStartButton = (ImageButton) findViewById(R.id.taskRowStartButton);
        mNameTextView = (TextView) findViewById(R.id.taskRowTaskName);
        mProjectTextView = (TextView) findViewById(R.id.taskRowProjectName);

        // The checkbox checks the task kind in order. A permanent task forwards the tap to the
        // checkbox's parent view click. An integrated task opens its URL. Any other task is
        // stopped first if it is running, and then completed.
        mCompletionBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mTask == null)
                    return;
                if (mTask.getIsPermanent()) {
                    ((View) view.getParent()).performClick();
                } else if (mTask.getIsIntegrated()) {
                    ActivityManager.instance().openUrl(mTask.getUrl());
                } else {
                    if (mTask.getIsRunning()) {
                        TaskManager.instance().stopCurrentTask(false, true);
                    }
                    TaskManager.instance().completeTask(mTask);
                }
            }
        });

        mStartButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // One button both starts and stops the bound task; updateView swaps its icon
                // between start and stop to match the running flag.
                TaskManager.instance().toggleTask(mTask, false, true);
            }

        });

        // Tapping the row body extends the current task when the bound task is running, and
        // otherwise asks for its details. The cast holds because this listener is set only on the
        // row itself.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                TaskRow row = (TaskRow) view;
                TimeDoctorTask task = row.getTask();
                if (task.getIsRunning())
                    TaskManager.instance().extendCurrentTask(true);
                else
                    TaskManager.instance().taskDetailsIfAllowed(task);
            }
        });
    }

    public TimeDoctorTask getTask() {
        return mTask;
    }

    /**
     * The task must be non-null, since its name is read at once. The project label is hidden
     * (GONE) when the project lookup returns null, so the row shrinks to the task name.
     */
    public void setTask(TimeDoctorTask task) {
        mTask = task;
        mNameTextView.setText(task.getName());

        String projectName = ProjectModel.instance()
                .getProjectNameByDbId(mTask.getProjectId());
        if (projectName == null) {
            mProjectTextView.setVisibility(View.GONE);
        } else {
            mProjectTextView.setVisibility(View.VISIBLE);
            mProjectTextView.setText(projectName);
        }

        updateView();
    }

    /**
     * The checkbox icon follows a priority: integrated, then permanent, then running, then
     * completed, then default. For example, a running integrated task gets the white link icon on
     * a green background, while a completed plain task gets the checked box and gray text.
     */
    private void updateView() {
        boolean isCompleted = mTask.getIsComplete();
        boolean isIntegrated = mTask.getIsIntegrated();
        boolean isPermanent = mTask.getIsPermanent();
        boolean isRunning = mTask.getIsRunning();
        // Login is checked first, so getCurrentActiveUser is only called when a user is logged in.
        boolean showButton = UserModel.instance().isLoggedIn()
                && UserModel.instance().getCurrentActiveUser()
                .getIsMobileTimeAllowed();

        if (isIntegrated) {
            mCompletionBox
                    .setImageResource(isRunning ? R.drawable.integrations_icon_link_white
                            : R.drawable.integrations_icon_link_dark);
        }
        else if (isPermanent) {
            mCompletionBox.setImageResource(R.drawable.task_row_permanent);
        } else {
            int resourceId = R.drawable.task_row_checkbox_default;
            if (isRunning) {
                resourceId = R.drawable.task_row_checkbox_timing;
            } else if (isCompleted) {
                resourceId = R.drawable.task_row_checkbox_checked;
            }
            mCompletionBox.setImageResource(resourceId);
        }
        mCompletionBox.invalidate();

        if (showButton) {
            // A completed task keeps the start button's space (INVISIBLE), so the row layout does
            // not shift. When mobile time is not allowed, the button is removed entirely (GONE).
            mStartButton.setVisibility(isCompleted ? INVISIBLE : VISIBLE);
            mStartButton
                    .setImageResource(isRunning ? R.drawable.task_row_icon_stop_task
                            : R.drawable.task_row_icon_start_task);
            mStartButton.invalidate();
        } else {
            mStartButton.setVisibility(GONE);
        }

        // Running rows get white text to contrast with the green background set below. Completed
        // rows are gray, and the rest use the colour resources.
        mNameTextView
                .setTextColor(isRunning ? Color.WHITE
                        : (isCompleted ? Color.GRAY : getResources().getColor(
                        R.color.default_text_color)));

        mProjectTextView
                .setTextColor(isRunning ? Color.WHITE
                        : (isCompleted ? Color.GRAY
                        : getResources().getColor(
                        R.color.task_project_text_color)));

        setBackgroundResource(isRunning ? R.color.green : R.color.white);

    }
}
