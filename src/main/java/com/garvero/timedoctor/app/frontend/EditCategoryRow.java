/*
 * Draws one row of the category editor and moves it between its display, changing and renaming
 * layouts by toggling child visibility. The list view calls the four handle methods as the editing
 * manager's broadcasts arrive. The row's own delete and rename buttons, its Done key and the back
 * key report to CategoryEditingManager. Two flags decide together whether the drag grip may show:
 * the category's reorderability and whether a rename is in progress.
 */
package com.garvero.timedoctor.app.frontend;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.managers.CategoryEditingManager;
import com.garvero.timedoctor.service.model.entities.TimeDoctorCategory;
import com.garvero.timedoctor.utils.EditCategoryPopupHelper;

public class EditCategoryRow extends LinearLayout
{
    private TextView mCategoryName;
    private EditText mCategoryEditText;
    private ImageView mGripImageView;
    private ImageButton mDeleteCategoryButton;
    private ImageButton mRenameCategoryButton;
    private ImageView mCategoryImage;

    /**
     * Taken from the category in setCategory; when false the grip never shows.
     */
    private boolean isAllowingReordering = true;

    /**
     * True between starting and finishing a rename; while set, the grip stays hidden even when
     * asked to show.
     */
    private boolean isRenamingCategory = false;

    public EditCategoryRow(final Context context, final AttributeSet attrs)
    {
        super(context, attrs, 0);
        init();
    }

    private void init()
    {
        // The child layout is inflated into this row so the lookups below find its views;
        // listeners are attached once here.
        View.inflate(getContext(), R.layout.edit_folders_row_child, this);
        mCategoryName = (TextView) findViewById(R.id.edit_folders_text_view);
        mCategoryImage = (ImageView) findViewById(R.id.edit_folders_image_view);
        mGripImageView = (ImageView) findViewById(R.id.edit_folders_grip_view);
        mDeleteCategoryButton = (ImageButton) findViewById(R.id.edit_folders_delete_button);
        mRenameCategoryButton = (ImageButton) findViewById(R.id.edit_folders_rename_button);
        mCategoryEditText = (EditText) findViewById(R.id.edit_folders_name_edit);
        mDeleteCategoryButton.setOnClickListener(new OnDeleteButtonClickListener());
        mRenameCategoryButton.setOnClickListener(new OnRenameButtonClickListener());

        mCategoryEditText.setOnEditorActionListener(new OnCategoryNameEditorActionListener());
    }

    public void setCategory(final TimeDoctorCategory category)
    {
        mCategoryName.setText(category.getName());
        // Each bind rereads reorderability and reshows the grip, so a reused row takes on the new
        // category's rule.
        isAllowingReordering = category.isReorderable();

        showGripImage(true);
    }

    public String getCategoryNameFromEditText()
    {
        // Surrounding spaces are removed, so a name of only spaces comes back empty.
        return mCategoryEditText.getText().toString().trim();
    }

    public void setCategoryNameToEditText(final String name)
    {
        mCategoryEditText.setText(name);
    }

    public int getEditTextVisibility()
    {
        return mCategoryEditText.getVisibility();
    }

    public void setEditTextSelection()
    {
        final String name = getCategoryNameFromEditText();
        // The cursor goes after the trimmed text; for "Work  " the length is 4, so it sits before
        // the trailing spaces.
        mCategoryEditText.setSelection(name.length());
    }

    private void showCategoryName(final boolean show)
    {
        if (show)
            mCategoryName.setVisibility(View.VISIBLE);
        else
            mCategoryName.setVisibility(View.GONE);
    }

    private void showCategoryImage(final boolean show)
    {
        if (show)
            mCategoryImage.setVisibility(View.VISIBLE);
        else
            mCategoryImage.setVisibility(View.GONE);
    }

    private void showGripImage(final boolean show)
    {
        // All three must hold: asked to show, reordering allowed and no rename running.
        if (show && isAllowingReordering && !isRenamingCategory)
            mGripImageView.setVisibility(View.VISIBLE);
        else
            mGripImageView.setVisibility(View.GONE);
    }

    private void showDeleteCategoryButton(final boolean show)
    {
        if (show)
            mDeleteCategoryButton.setVisibility(VISIBLE);
        else
            mDeleteCategoryButton.setVisibility(GONE);
    }

    private void showRenameCategoryButton(final boolean show)
    {
        if (show)
            mRenameCategoryButton.setVisibility(VISIBLE);
        else
            mRenameCategoryButton.setVisibility(GONE);
    }

    private void showEditText(final boolean show)
    {
        if (show)
            mCategoryEditText.setVisibility(View.VISIBLE);
        else
            mCategoryEditText.setVisibility(View.GONE);
    }

    private class OnDeleteButtonClickListener implements OnClickListener
    {
        @Override
        public void onClick(final View v)
        {
            // Only reports the removal to the manager; the row's own reset happens when its handle
            // methods are called.
            CategoryEditingManager.instance().handleFinishRemovingCategory(false);
        }
    }

    private class OnRenameButtonClickListener implements OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Renaming is requested from the manager; the layout changes only when
            // handleStartEditingCategoryName is called on this row.
            CategoryEditingManager.instance().handleStartEditingCategoryName();
        }
    }

    public void handleStartChangingCategory()
    {
        // Changing mode swaps the image and grip for the delete and rename buttons.
        showDeleteCategoryButton(true);
        showRenameCategoryButton(true);

        showCategoryImage(false);
        showGripImage(false);
    }

    public void handleFinishRemovingCategory()
    {
        showDeleteCategoryButton(false);
        showRenameCategoryButton(false);

        showCategoryImage(true);
        showGripImage(true);
    }

    public void handleStartEditingCategoryName()
    {
        isRenamingCategory = true;
        // The flag is set first so the grip call below keeps it hidden; the editor starts from the
        // displayed name.
        setCategoryNameToEditText(mCategoryName.getText().toString());
        showEditText(true);

        showDeleteCategoryButton(false);
        showRenameCategoryButton(false);

        showCategoryImage(false);
        showCategoryName(false);
        showGripImage(false);
    }

    public void handleFinishEditingCategoryName()
    {
        // Clearing the flag before showGripImage lets the grip return when reordering is allowed;
        // the edited text is not copied back to the label here.
        isRenamingCategory = false;
        showEditText(false);
        showCategoryImage(true);
        showCategoryName(true);
        showGripImage(true);
    }

    private class OnCategoryNameEditorActionListener implements TextView.OnEditorActionListener
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            // Only the Done action is validated; any other action returns false untouched.
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                String nameToSet = getCategoryNameFromEditText();
                // A name empty after trimming shows the project or folder error text, depending on
                // what the manager is editing, turns the hint red and returns without finishing.
                if (nameToSet.trim().isEmpty())
                {
                    final Context context = getContext();
                    final boolean isEditingProjects = CategoryEditingManager.instance().isEditingProjects();
                    final int stringId = isEditingProjects ? R.string.alertEmptyProjectName : R.string.alertEmptyFolderName;
                    EditCategoryPopupHelper.showErrorPopupForEditingFolderName(context.getString(stringId));
                    mCategoryEditText.setHintTextColor(Color.RED);
                    return false;
                }

                final CategoryEditingManager categoryEditingManager = CategoryEditingManager.instance();
                // Duplicates are rejected the same way, checked against the trimmed text and
                // without the red hint.
                if (categoryEditingManager.hasEntityWithName(nameToSet))
                {
                    final Context context = getContext();
                    final boolean isEditingProjects = CategoryEditingManager.instance().isEditingProjects();
                    final int stringId = isEditingProjects ? R.string.alertDuplicateProjectName : R.string.alertDuplicateFolderName;
                    EditCategoryPopupHelper.showErrorPopupForEditingFolderName(context.getString(stringId));
                    return false;
                }

                // Only a non-empty, unique name finishes the rename as a success.
                CategoryEditingManager.instance().handleFinishEditingCategoryName(true, nameToSet.trim());
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event)
    {
        // Back while the editor is visible cancels: the layout resets first, hiding the editor, so
        // the key-up of the same press finds it gone and the manager is told only once, with
        // false; the event still goes on to super.
        if (mCategoryEditText.getVisibility() == View.VISIBLE)
        {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            {
                handleFinishEditingCategoryName();
                CategoryEditingManager.instance().handleFinishEditingCategoryName(false, getCategoryNameFromEditText().trim());
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    public static EditCategoryRow inflate(final ViewGroup parent)
    {
        // attachToRoot is false so the caller adds the row; the layout's root must be an
        // EditCategoryRow for the cast to succeed.
        return (EditCategoryRow) LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_folders_row, parent, false);

    }
}
