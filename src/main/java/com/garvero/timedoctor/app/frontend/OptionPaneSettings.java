/*
 * Shows a switch for floating notifications tied to the stored preference, a hint below it, and
 * the app version. Each toggle writes straight to the preferences and reports an analytics event.
 * The pane has no broadcasts, refresh or saved state, so all of its pane callbacks are empty.
 */
package com.garvero.timedoctor.app.frontend;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorActivity;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.service.managers.PreferencesManager;
import com.garvero.timedoctor.service.managers.TestingManager;
import com.garvero.timedoctor.widget.floaties.FloatieManager;

/**
 * OptionPane that controls the global settings: the floaties switch, and shows the app version
 */
public class OptionPaneSettings extends LinearLayout implements PaneBase
{	
    public OptionPaneSettings(Context context, AttributeSet attrs) 
    {
        super(TimeDoctorActivity.foremostActivity(), attrs, 0);
        initComponent();
    }

    public static OptionPaneSettings inflate(ViewGroup root)
    {
        LayoutInflater inflater = LayoutInflater.from(root.getContext());
        return (OptionPaneSettings) inflater.inflate(R.layout.option_pane_settings, root, false);
    }
      
    
    private void initComponent()
    {
        // The switch state is read from preferences before the listener is attached, so setting it
        // does not write back or report an event.
        inflate(getContext(), R.layout.option_pane_settings_child, this);
        final Switch floatieSwitch = (Switch) findViewById(R.id.settingsFloatieSwitch);
        final TextView floatieSwitchHint = (TextView) findViewById(R.id.settingsFloatieSwitchHint);
        final TextView appVersionHint = (TextView) findViewById(R.id.settingsAppVersionHint);
        floatieSwitch.setChecked(PreferencesManager.getFloatiesOn());
        floatieSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				PreferencesManager.setFloatiesOn(isChecked);
				TestingManager.reportAnalyticEvent("Settings: Toggled Floating Notifications");
			}
		});
        // From Android 6 (API 23) drawing over other apps needs permission; if the floatie manager
        // reports it cannot show, an extra explanation is appended to the hint after a space.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	if (!FloatieManager.instance().isAllowedToShowFloatie()) {
        		floatieSwitchHint.setText(floatieSwitchHint.getText() + " " +
        				TimeDoctorApplication.context().getResources().getString(R.string.settingsFloatieHintAndroid6));
        	}
        }
        // The version text gets a "v" prefix; the true argument goes to the version lookup
        // unchanged.
        appVersionHint.setText("v" + TimeDoctorApplication.instance().getApplicationVersion(true));
    }
    

    @Override
    public void startReceivingBroadcasts() {}

    @Override
    public void stopReceivingBroadcasts() {}

    
    @Override
    public void forceRefresh() {}
    
    
	@Override
	public void onOrientationChange(ViewGroup optionPane, ListView optionList, ActionBar actionBar) {}
    
    
    @Override
    public Long getCurrentObjectId() { return null; }
    
    
    @Override
    public void onSaveInstanceState(Bundle outState) {}

    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {}
	
    
    /**
     * Toggling needs no work because the pane has no input to focus.
     */
    @Override
    public void togglePane(boolean resetSelection) {}
}
