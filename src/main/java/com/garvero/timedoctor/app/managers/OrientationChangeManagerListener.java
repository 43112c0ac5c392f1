/*
 * Callbacks an OrientationChangeManager listener implements to rebuild its views on rotation and
 * to save and restore state.
 */
package com.garvero.timedoctor.app.managers;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

public interface OrientationChangeManagerListener {
    void onOrientationChange(ViewGroup paneParent, ListView sideBar, ActionBar toolbar);

    void onSaveInstanceState(Bundle outState);

    void onRestoreInstanceState(Bundle savedInstanceState);

}
