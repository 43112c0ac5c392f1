/*
 * Builds a category-editing pane: a list of the editable categories from the category editing
 * manager, and a tab bar whose done and cancel buttons end editing with or without applying the
 * changes. The pane reacts to the manager's adding, changing, renaming and removal broadcasts. It
 * swaps the list's item click listener and hides or reshows the tab bar, so taps mean different
 * things in each editing phase. startReceivingBroadcasts must run before those broadcasts arrive;
 * it also tells the manager that editing has begun and starts the adapter and list listening.
 * stopReceivingBroadcasts undoes the three registrations.
 */
package com.garvero.timedoctor.app.frontend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.app.frontend.adapters.CategoryEditingAdapter;
import com.garvero.timedoctor.app.managers.CategoryEditingManager;
import com.garvero.timedoctor.service.model.entities.TimeDoctorCategory;
import com.garvero.timedoctor.utils.DeviceHelper;
import com.garvero.timedoctor.utils.KeyboardHelper;

import java.util.List;

/**
 * The EditCategoriesPane works with the Category Editing Manager control class
 * to display category items for editing (text editing and ordering)
 */
public class OptionPaneEditCategories extends LinearLayout implements PaneBase {

	/**
	 * Holds the done and cancel buttons; its GONE state also serves as the signal, read by the
	 * default item click listener, that a category is being added.
	 */
	private RelativeLayout mTabbar;	
	/**
	 * Drag-and-drop list that is given the same list object the adapter is built from.
	 */
	private EditCategoryDragAndDropListView mFolderList;	
	private Button mDoneEditingFoldersButton;
	private Button mCancelEditingFoldersButton;
	/**
	 * Adapter over the editable categories; the default click listener treats its last row as the
	 * add-category row.
	 */
	private CategoryEditingAdapter mEditingFolderAdapter;

	/**
	 * All view setup runs in the constructor, so the pane is complete as soon as the layout
	 * inflater creates it.
	 */
	public OptionPaneEditCategories(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		initComponent();
	}
	
	/**
	 * Initializes the UI components (main call)
	 */
	private void initComponent() {
				
        // Inflates the child layout into this view; the buttons are then looked up inside the tab
        // bar rather than the whole pane.
        inflate(getContext(), R.layout.option_pane_edit_folders_child, this);
		mTabbar = (RelativeLayout) findViewById(R.id.edit_folders_tabbar_id);
        mDoneEditingFoldersButton = (Button) mTabbar.findViewById(R.id.edit_folders_done_button);
        // On tablets the done button shows the generic apply label instead of its layout text.
        if (DeviceHelper.isRunningOnTablet())
            mDoneEditingFoldersButton.setText(getResources().getString(R.string.genericApply));
        mDoneEditingFoldersButton.setOnClickListener(new onDoneButtonClickListener());
        mCancelEditingFoldersButton = (Button) mTabbar.findViewById(R.id.edit_folders_cancel_button);
        mCancelEditingFoldersButton.setOnClickListener(new onCancelButtonClickListener());
        // The pane reads the categories from the manager only here, at construction.
        List<TimeDoctorCategory> folders = CategoryEditingManager.instance().getEntitiesForEditing();
        mEditingFolderAdapter = new CategoryEditingAdapter(
        		getContext(),
	            R.layout.edit_folders_row, 
	            folders);
        
        mFolderList = (EditCategoryDragAndDropListView) findViewById(R.id.edit_folders_list_view);
        // Default click behaviour: the last row starts adding a category, and other rows finish an
        // add in progress.
        mFolderList.setOnItemClickListener(new onEditFolderItemClickListener());
        mFolderList.setCategoryList(folders);
        mFolderList.setAdapter(mEditingFolderAdapter);
	}

	/**
	 * Registers for category editing related broadcasts
	 */
	@Override
	public void startReceivingBroadcasts() {
		IntentFilter iff = new IntentFilter();
		iff.addAction(CategoryEditingManager.CATEGORY_ADDING_STARTED);
		iff.addAction(CategoryEditingManager.CATEGORY_ADDING_FINISHED);
		iff.addAction(CategoryEditingManager.CATEGORY_CHANGING_STARTED);
		iff.addAction(CategoryEditingManager.CATEGORY_CHANGING_FINISHED);
		iff.addAction(CategoryEditingManager.CATEGORY_RENAMING_STARTED);
		iff.addAction(CategoryEditingManager.CATEGORY_RENAMING_FINISHED);
		iff.addAction(CategoryEditingManager.CATEGORY_REMOVED);
		// Registers on the local broadcast manager of the application context;
		// stopReceivingBroadcasts unregisters the same receiver instance from the same manager.
		LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(broadcastReceiver, iff);
		// Editing is started only after the receiver is registered, so broadcasts the manager
		// sends in response can reach this pane.
		CategoryEditingManager.instance().handleStartEditingCategories();
		// The adapter and list listen for broadcasts of their own, so they are started and stopped
		// together with this pane.
		if(mEditingFolderAdapter != null){
			mEditingFolderAdapter.startReceivingBroadcasts();
		}
		if(mFolderList != null){
			mFolderList.startReceivingBroadcasts();
		}
	}

	@Override
	public void onOrientationChange(ViewGroup optionPane, ListView optionList, ActionBar actionBar) {
	}
	
	@Override
	public void stopReceivingBroadcasts() {
		// The manager is not told that editing ended here; that happens only through the done or
		// cancel buttons.
		LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).unregisterReceiver(broadcastReceiver);
		if(mEditingFolderAdapter != null){
			mEditingFolderAdapter.stopReceivingBroadcasts();
		}
		if(mFolderList != null){
			mFolderList.stopReceivingBroadcasts();
		}
	}
	
	
	@Override
	public void forceRefresh() {
		// The pane keeps no category state of its own, so the refresh is left entirely to the
		// adapter.
		mEditingFolderAdapter.forceRefresh();
	}
	
    /**
     * Hides the category tabs (done/cancel) and opens the keyboard
     */
    public void onFolderAddingStarted() {
        // The tab bar stays hidden while a new name is typed; the default click listener reads
        // that GONE state to finish the add when another row is tapped.
        KeyboardHelper.openKeyboard();
    	mTabbar.setVisibility(View.GONE);
    }
    
    /**
     * Reshows the category tabs (done/cancel) and dismisses the keyboard
     */    
    public void onFolderAddingFinished() {
    	KeyboardHelper.dismissKeyboard();
    	mTabbar.setVisibility(View.VISIBLE);
    }
    
    /**
     * Disables clicking of list items during re-ordering
     */
    private void onFolderChangingStarted() {
        // With no listener, taps during reordering neither start nor finish an add.
        mFolderList.setOnItemClickListener(null);
    }
    
    /**
     * Re-enables clicking of list items after re-ordering
     */
    public void onFolderChangingFinished() {
        // The listener class holds no state, so a new instance behaves like the one set in
        // initComponent.
        mFolderList.setOnItemClickListener(new onEditFolderItemClickListener());	    	
    }
    
    /**
     * Activates onclick for the list items
     */
    public void onFolderRemoved() {
        // Installs the same default listener as onFolderChangingFinished, so after a removal
        // clicks behave by default whatever listener was set before.
        mFolderList.setOnItemClickListener(new onEditFolderItemClickListener());
    }
    
    /**
     * Makes a click on any list item finish the category renaming and hides the tabs
     */
    public void onFolderRenamingStarted() {
		// During a rename, a tap on any row ends the rename through the manager; the false flag
		// and the empty name are passed on unchanged.
		mFolderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              CategoryEditingManager.instance().handleFinishEditingCategoryName(false, "");
          }          
		} );
    	// The tab bar is hidden for the rename and reshown by onFolderRenamingFinished.
    	mTabbar.setVisibility(View.GONE);
    }
    
    /**
     * Restores the default list item clicks and reshows the tabs
     */
    public void onFolderRenamingFinished() {
        // Restores both the default listener and the tab bar that were changed at rename start.
        mFolderList.setOnItemClickListener(new onEditFolderItemClickListener());	    	
    	mTabbar.setVisibility(View.VISIBLE);
    }
    
    @Override
    public Long getCurrentObjectId() {
    	// The pane edits a whole list rather than one object, so it reports no id.
    	return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }
	
    @Override
    public void togglePane(boolean resetSelection) {
    }

    /**
     * Inflates the pane's layout from the XML
     * @param root Root view of the main laytout
     * @return The inflated layout
     */
    public static OptionPaneEditCategories inflate(ViewGroup root) {
        LayoutInflater inflater = LayoutInflater.from(root.getContext());
        // Inflates the outer layout without attaching it to root; the cast needs that layout's
        // root element to be this class, whose constructor then inflates the child layout.
        return (OptionPaneEditCategories) inflater.inflate(R.layout.option_pane_edit_folders, root, false);
    }
    
	/**
	 * Finishes category editing, applying the changes
	 */
	private class onDoneButtonClickListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
        	// The first flag is true here and false on cancel, marking whether the changes are
        	// applied; the other two flags are false in both cases.
        	CategoryEditingManager.instance().handleFinishEditingCategories(true, false, false);
        }
	}

	/**
	 * Finishes category editing, discarding the changes
	 */
	private class onCancelButtonClickListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
        	CategoryEditingManager.instance().handleFinishEditingCategories(false, false, false);
        }
	}
	
	/**
	 * Controls the OnItemClickListener for the edit folder items
	 */
	private class onEditFolderItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Example: with 5 rows getCount() - 1 is 4, so tapping row 4 starts adding. Rows 0 to
            // 3 finish an add only while the tab bar is hidden.
            if(position == mEditingFolderAdapter.getCount() - 1) {
            	CategoryEditingManager.instance().handleStartAddingCategory();
            } else {
                if (mTabbar.getVisibility() == GONE) {
                    CategoryEditingManager.instance().handleFinishAddingCategory();
                }
            }
        }
	}
	
	/**
	 * Controls the category editing received broadcasts
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Each admitted action goes to its handler; the filter admits only these seven
			// actions, and anything else falls to the default case and is ignored.
			switch (action) {

			case CategoryEditingManager.CATEGORY_ADDING_STARTED:
				onFolderAddingStarted();
				return;
				
			case CategoryEditingManager.CATEGORY_ADDING_FINISHED:
				onFolderAddingFinished();
				return;
				
			case CategoryEditingManager.CATEGORY_CHANGING_STARTED:
				onFolderChangingStarted();
				return;
				
			case CategoryEditingManager.CATEGORY_CHANGING_FINISHED:
				onFolderChangingFinished();
				return;
				
			case CategoryEditingManager.CATEGORY_REMOVED:
				onFolderRemoved();
				return;
				
			case CategoryEditingManager.CATEGORY_RENAMING_STARTED:
				onFolderRenamingStarted();
				return;
				
			case CategoryEditingManager.CATEGORY_RENAMING_FINISHED:
				onFolderRenamingFinished();
				return;
				
			default:
				return;
			}
		}
	};
}
