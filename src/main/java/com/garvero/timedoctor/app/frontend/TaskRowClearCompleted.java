/*
 * A footer row with one button that asks the task model to clear the completed tasks in the task
 * manager's current selection.
 */
package com.garvero.timedoctor.app.frontend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.service.managers.TaskManager;
import com.garvero.timedoctor.service.model.TaskModel;

public class TaskRowClearCompleted extends LinearLayout {

    public TaskRowClearCompleted(Context context, AttributeSet attrs) {
        // The application context is passed instead of the given one, so getContext() and the
        // child inflation below use the application's context and theme.
        super(TimeDoctorApplication.context(),attrs, 0);

        inflate(getContext(), R.layout.task_row_clear_completed_child, this);
        Button clearCompletedBtn = (Button) findViewById(R.id.taskRowClearCompliteButton);
        clearCompletedBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                TaskModel.instance().clearCompletedTasks(TaskManager.instance().getTaskSelection());
            }
        });
    }

    /**
     * Inflates the footer without attaching it; the layout's root must be this class for the cast
     * to hold.
     */
    public static TaskRowClearCompleted inflate(ViewGroup parent) {
        return (TaskRowClearCompleted) LayoutInflater.from(parent.getContext()).inflate(R.layout.task_row_clear_completed,parent,false);
    }
}
