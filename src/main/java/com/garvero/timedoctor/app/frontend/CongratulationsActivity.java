/*
 * Shows the congratulations layout, and its one button hands the user on to the task list through
 * ActivityManager and then closes this screen.
 */
package com.garvero.timedoctor.app.frontend;

import android.os.Bundle;
import android.view.View;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorActivity;
import com.garvero.timedoctor.app.managers.ActivityManager;

/**
 * Greets a user who has just signed up and leads on to the task list.
 */
public class CongratulationsActivity extends TimeDoctorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_congratulations);

        findViewById(R.id.congratulationsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityManager.instance().proceedToTasks(false);
                // Finishing after the hand-off takes this greeting off the back stack.
                finish();
            }
        });
    }
}
