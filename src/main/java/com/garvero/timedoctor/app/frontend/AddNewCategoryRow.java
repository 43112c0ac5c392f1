/*
 * Shows one row in the category-editing list that switches between an "add new" label with its
 * image and an inline name field, driven by local broadcasts from CategoryEditingManager. When
 * adding starts, the field is shown and focused; the keyboard's Done action checks the trimmed
 * name. An empty name shows an error popup and turns the hint red, a duplicate shows an error
 * popup, and any other name adds the entity and ends adding. Pressing Back while the field is
 * visible also ends adding. The owner must pair startReceivingBroadcasts with
 * stopReceivingBroadcasts, since only the receiver switches the row between its two looks.
 */
package com.garvero.timedoctor.app.frontend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.app.TimeDoctorBroadcastReceiver;
import com.garvero.timedoctor.app.managers.CategoryEditingManager;
import com.garvero.timedoctor.utils.EditCategoryPopupHelper;

public class AddNewCategoryRow extends LinearLayout implements TimeDoctorBroadcastReceiver
{
    private TextView mCategoryName;
    private ImageView mCategoryImage;
    private EditText mCategoryEditText;

    /**
     * Theme hint color captured at construction, so the red set after an empty-name Done can be
     * undone when adding finishes.
     */
    private int mDefaultHintColor;

    /**
     * Layout-inflation constructor; init adds the child layout here, so every instance, including
     * one made by inflate, carries its subviews.
     */
    public AddNewCategoryRow(Context context, AttributeSet attrs)
    {
        super(context, attrs, 0);
        init();
    }

    public static AddNewCategoryRow inflate(ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false, so the parent's layout params apply but the caller must add the
        // row itself; the cast needs this class as the layout's root.
        return (AddNewCategoryRow) inflater.inflate(R.layout.edit_folders_add_new_folder_row, parent, false);
    }

    private void init()
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflates the child views into this LinearLayout; the findViewById calls below depend on
        // this.
        inflater.inflate(R.layout.edit_folders_add_new_folder_row_child, this);

        mCategoryName = (TextView) findViewById(R.id.add_new_folder_text_view);
        mCategoryImage = (ImageView) findViewById(R.id.add_new_folder_image_view);
        mCategoryEditText = (EditText) findViewById(R.id.add_new_folder_name_edit);

        // Label and hint are picked once, from the projects-versus-folders mode at construction; a
        // later mode change does not update them.
        int reference = CategoryEditingManager.instance().isEditingProjects() ? R.string.addNewProject : R.string.addNewFolder;
        mCategoryName.setText(getResources().getString(reference));

        // A single-line text class with no multi-line flag, so the keyboard shows an action key
        // whose Done action the listener below handles.
        mCategoryEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mCategoryEditText.setOnEditorActionListener(new OnFolderNameEditorActionListener());
        
        reference = CategoryEditingManager.instance().isEditingProjects() ? R.string.addNewProjectEditingHint :
        	R.string.addNewFolderEditingHint;
        mCategoryEditText.setHint(getResources().getString(reference));
        
        // Read after the hint is set and before any red is applied, so it holds the default color.
        mDefaultHintColor = mCategoryEditText.getCurrentHintTextColor();
    }

    private String getCategoryNameFromEditText()
    {
        return mCategoryEditText.getText().toString().trim();
    }

    public void setCategoryNameToEditText(String name)
    {
        mCategoryEditText.setText(name);
    }

    private void showCategoryName(boolean show)
    {
        if (show)
            mCategoryName.setVisibility(VISIBLE);
        else
            mCategoryName.setVisibility(GONE);
    }

    private void showCategoryImage(boolean show)
    {
        if (show)
            mCategoryImage.setVisibility(VISIBLE);
        else
            mCategoryImage.setVisibility(GONE);
    }

    private void showEditText(boolean show)
    {
        if (show)
            mCategoryEditText.setVisibility(VISIBLE);
        else
            mCategoryEditText.setVisibility(GONE);
    }

    private void clearEditText()
    {
        mCategoryEditText.setText("");
    }
    
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event)
    {
    	// Runs before the IME consumes Back; a visible field means adding is in progress, so Back
    	// ends it. The event still goes to super, so the keyboard's normal Back handling is kept.
    	if (mCategoryEditText.getVisibility() == View.VISIBLE && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
    		CategoryEditingManager.instance().handleFinishAddingCategory();
    	
		return super.dispatchKeyEventPreIme(event);
	}

    private class OnFolderNameEditorActionListener implements TextView.OnEditorActionListener
    {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
        	// Stays false for non-Done actions and for rejected names, leaving the event to
        	// default handling; true only once a name is accepted.
        	boolean handled = false;
        	
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                final String newTitle = getCategoryNameFromEditText().trim();
                // Example: input "   " trims to "", so this branch runs and nothing is added.
                if (newTitle.isEmpty())
                {
                	String alertMessage;
                    if (CategoryEditingManager.instance().isEditingProjects())
                    	alertMessage = getContext().getString(R.string.alertEmptyProjectName);
                    else
                    	alertMessage = getContext().getString(R.string.alertEmptyFolderName);
                    
                	EditCategoryPopupHelper.showErrorPopupForEditingFolderName(alertMessage);
                    // The field is empty here, so the red hint is what the user sees; it is
                    // restored on CATEGORY_ADDING_FINISHED.
                    mCategoryEditText.setHintTextColor(Color.RED);
                }
                else if (CategoryEditingManager.instance().hasEntityWithName(newTitle))
                {
                	String alertMessage;
                    if (CategoryEditingManager.instance().isEditingProjects())
                    	alertMessage = getContext().getString(R.string.alertDuplicateProjectName);
                    else
                    	alertMessage = getContext().getString(R.string.alertDuplicateFolderName);
                    
                	EditCategoryPopupHelper.showErrorPopupForEditingFolderName(alertMessage);
                }
                else
                {
                	// The entity is added before adding mode is closed, so the new name exists
                	// when the finish handling runs.
                	CategoryEditingManager.instance().addNewEntity(newTitle);
                    CategoryEditingManager.instance().handleFinishAddingCategory();
                    handled = true;
                }
            }
            
            return handled;
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only the two registered actions are handled; the switch has no default.
            switch(intent.getAction())
            {
                case CategoryEditingManager.CATEGORY_ADDING_STARTED:
                    showCategoryName(false);
                    showCategoryImage(false);
                    showEditText(true);
                    mCategoryEditText.requestFocus();
                    // Follows requestFocus so the field also accepts keyboard input.
                    ensureTextFieldGetsFocus(mCategoryEditText);
                    break;

                case CategoryEditingManager.CATEGORY_ADDING_FINISHED:
                    showCategoryName(true);
                    showCategoryImage(true);
                    showEditText(false);
                    // Clears the text so the next adding session starts empty and shows the hint
                    // again.
                    clearEditText();
                    mCategoryEditText.setHintTextColor(mDefaultHintColor);
                    break;
            }
        }
    };

    @Override
    public void startReceivingBroadcasts()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(CategoryEditingManager.CATEGORY_ADDING_STARTED);
        filter.addAction(CategoryEditingManager.CATEGORY_ADDING_FINISHED);
        // Uses the application context, so the registration does not depend on this view's
        // context; stopReceivingBroadcasts must be called to release it.
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void stopReceivingBroadcasts()
    {
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).unregisterReceiver(broadcastReceiver);
    }
    
    @Deprecated // Workaround: types and deletes a space so the field takes keyboard input
    private void ensureTextFieldGetsFocus(EditText textField)
    {
    	textField.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE, 0));
    	textField.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE, 0));
    	textField.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0));
    	textField.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL, 0));
    }
}
