/*
 * Turns a drag-and-drop category list into an editor driven by broadcasts from
 * CategoryEditingManager. A left swipe picks the row under the stored touch-down point, records
 * that row and its category, and asks the manager to start changing. The manager's broadcasts come
 * back through broadcastReceiver to the onCategory methods. Those methods switch the row's
 * controls and swap which touch and long-click listeners the list uses. Reorders are reported to
 * the manager after the inherited swap. mDeletedCategoryView is the state shared by the swipe, the
 * broadcasts and the row. startReceivingBroadcasts must run before any of this reacts, and must be
 * paired with stopReceivingBroadcasts.
 */
package com.garvero.timedoctor.app.frontend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.app.TimeDoctorBroadcastReceiver;
import com.garvero.timedoctor.app.managers.CategoryEditingManager;
import com.garvero.timedoctor.service.model.entities.TimeDoctorCategory;

import java.util.List;

public class EditCategoryDragAndDropListView extends DragAndDropListView implements TimeDoctorBroadcastReceiver
{
    /**
     * Row being changed, renamed or removed; set by setDeleteCategoryView and cleared after a
     * removal or a successful rename, so it can be null when a broadcast arrives.
     */
    private EditCategoryRow mDeletedCategoryView;

    public EditCategoryDragAndDropListView(Context context)
    {
        super(context);
        initComponent(context);
    }

    public EditCategoryDragAndDropListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initComponent(context);
    }

    public EditCategoryDragAndDropListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initComponent(context);
    }

    private void initComponent(final Context context)
    {
        // Long-press drag reordering is wired only when the manager reports categories as
        // reorderable, otherwise long clicks are off; onSwipeListener is already built here
        // because field initializers run after the super constructor and before this body.
        setOnItemLongClickListener(CategoryEditingManager.instance().isReorderable() ? mOnItemLongClickListener : null);
        setOnTouchListener(onSwipeListener);
    }

    @Override
    protected void swapElements(final List<TimeDoctorCategory> arrayList, final int indexOne, final int indexTwo)
    {
        // The inherited swap runs first, so the ids read below are those at the two positions
        // after the move, and the manager is told which pair changed places.
        super.swapElements(arrayList, indexOne, indexTwo);

        final int firstId = (int) getAdapter().getItemId(indexOne);
        final int secondId = (int) getAdapter().getItemId(indexTwo);
        CategoryEditingManager.instance().handleSwapCategories(firstId, secondId);
    }

    /**
     * Idle-state listener: only a left swipe acts, starting a change on the row under the
     * touch-down point if that row has a usable id.
     */
    private View.OnTouchListener onSwipeListener = new OnSwipeTouchListener(getContext())
    {
        @Override
        public void onSwipeLeft()
        {
            if (setDeleteCategoryView())
                CategoryEditingManager.instance().handleStartChangingCategory();
        }
    };

    // While a row is being changed, touching any other row ends the change
    private View.OnTouchListener onChangingCategoryTouchListener = new OnSwipeTouchListener(getContext())
    {
        @Override
        public boolean onTouch(final View v, final MotionEvent event)
        {
            // Feeding the gesture detector first keeps right-swipe detection working while this
            // listener consumes down and move events.
            super.onTouch(v, event);
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    mDownX = (int) event.getX();
                    mDownY = (int) event.getY();
                    // The touch-down point is stored so a later setDeleteCategoryView call
                    // resolves the same point; pointToPosition turns it into an adapter position.
                    final int position = pointToPosition(mDownX, mDownY);
                    final long itemId = getAdapter().getItemId(position);
                    final long currentDbId = CategoryEditingManager.instance().getCurrentlyEditedCategory().getDbId();
                    if (itemId != currentDbId)
                    {
                        CategoryEditingManager.instance().handleFinishChangingCategory();
                    }
                    // Consuming down and move stops the list from scrolling or starting a drag
                    // while a row is open; any other action returns false and reaches the list.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    return true;
            }
            return false;
        }

        @Override
        public void onSwipeRight()
        {
            CategoryEditingManager.instance().handleFinishChangingCategory();
        }
    };

    private class DisableScrollTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(final View v, final MotionEvent event)
        {
            // Only move events are consumed, so scrolling is blocked while every other action
            // passes on to the list.
            final int action = event.getAction();
            return action == MotionEvent.ACTION_MOVE;
        }
    }

    private class OnSwipeTouchListener implements OnTouchListener
    {
        private final GestureDetector gestureDetector;

        public OnSwipeTouchListener(final Context context)
        {
            gestureDetector = new GestureDetector(context, new GestureListener());
        }

        @Override
        public boolean onTouch(final View v, final MotionEvent event)
        {
            // The detector's result is ignored and false returned, so the list still handles each
            // event normally and a swipe only adds a callback.
            gestureDetector.onTouchEvent(event);
            return false;
        }

        /**
         * Empty hooks; each anonymous listener overrides only the direction it needs.
         */
        public void onSwipeLeft()
        {

        }

        public void onSwipeRight()
        {

        }

        private final class GestureListener extends GestureDetector.SimpleOnGestureListener
        {
            private static final int SWIPE_DISTANCE_THRESHOLD = 100;
            private static final int SWIPE_VELOCITY_THRESHOLD = 100;

            @Override
            public boolean onDown(final MotionEvent e)
            {
                return true;
            }

            @Override
            public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY)
            {
                // Without both events no distance can be measured, so no swipe is reported.
                if (e1 != null && e2 != null)
                {
                    float diffY = e2.getY() - e1.getY();
                    float diffX = e2.getX() - e1.getX();
                    // A fling counts only when it is more horizontal than vertical and both its x
                    // distance and x speed exceed 100; e.g. x 50 to 200 with 30 of vertical drift
                    // at speed 400 gives diffX 150 and a right swipe, the reverse gives a left
                    // swipe, and a move of 80 is ignored.
                    if (Math.abs(diffX) > Math.abs(diffY)
                            && Math.abs(diffX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)
                    {
                        if (diffX > 0)
                        {
                            onSwipeRight();
                        } else
                        {
                            onSwipeLeft();
                        }
                        return true;
                    }
                }
                return false;
            }
        }
    }

    private boolean setDeleteCategoryView()
    {
        // getChildAt indexes only visible rows, so the adapter position is offset by the first
        // visible one; position 12 with 10 first visible gives child 2.
        final int position = pointToPosition(mDownX, mDownY);
        final int itemNum = position - getFirstVisiblePosition();

        final long itemId = getAdapter().getItemId(position);
        // An adapter id of -1 means no usable row, so nothing is stored and false is returned.
        if (itemId != -1)
        {
            final View view = getChildAt(itemNum);
            mDeletedCategoryView = (EditCategoryRow) view;
            // The edited category is taken from the inherited list at the same adapter position,
            // so list and adapter must stay in the same order.
            CategoryEditingManager.instance().setCurrentlyEditedCategory(mCategoryList.get(position));
            return true;
        } else
            return false;
    }

    public void onCategoryAddingStarted()
    {
        // While a category is being added, long-press reordering is off and list scrolling is
        // blocked.
        setOnItemLongClickListener(null);

        setOnTouchListener(new DisableScrollTouchListener());
    }

    public void onCategoryAddingFinished()
    {
        // Restores the idle state: swipe detection and, when allowed, long-press reordering.
        setOnItemLongClickListener(CategoryEditingManager.instance().isReorderable() ? mOnItemLongClickListener : null);

        setOnTouchListener(onSwipeListener);
    }

    public void onCategoryChangingStarted()
    {
        // The row is picked again from the stored touch-down point; if none is found the list
        // keeps its current listeners.
        final boolean deleteCategoryViewSet = setDeleteCategoryView();
        if (deleteCategoryViewSet)
        {
            if (mDeletedCategoryView == null) return;

            mDeletedCategoryView.handleStartChangingCategory();

            setOnItemLongClickListener(null);

            // From here a touch on another row or a right swipe ends the change, and long-press
            // reordering stays off.
            setOnTouchListener(onChangingCategoryTouchListener);
        }
    }

    public void onCategoryChangingFinished()
    {
        if (mDeletedCategoryView != null)
        {
            // Reuses the row's reset, so the delete and rename buttons go and the image and grip
            // return; the row reference is kept.
            mDeletedCategoryView.handleFinishRemovingCategory();
        }

        setOnItemLongClickListener(CategoryEditingManager.instance().isReorderable() ? mOnItemLongClickListener : null);

        setOnTouchListener(onSwipeListener);
    }

    public void onCategoryRemoved(final Boolean keepTasks)
    {
        // The row reference is dropped after a removal, so the next swipe must choose a row again.
        if (mDeletedCategoryView != null)
        {
            mDeletedCategoryView.handleFinishRemovingCategory();
            mDeletedCategoryView = null;
        }

        setOnItemLongClickListener(CategoryEditingManager.instance().isReorderable() ? mOnItemLongClickListener : null);

        setOnTouchListener(onSwipeListener);
    }

    public void onCategoryRenamingStarted()
    {
        // Uses the row chosen when changing started; scrolling is blocked and focus is requested
        // with the name length minus one.
        mDeletedCategoryView.handleStartEditingCategoryName();
        setOnTouchListener(new DisableScrollTouchListener());
        mDeletedCategoryView.requestFocus(CategoryEditingManager.instance().getCurrentlyEditedCategory().getName().length() - 1);
    }

    public void onCategoryRenamingFinished(final boolean success)
    {
        if (mDeletedCategoryView != null)
        {
            mDeletedCategoryView.handleFinishEditingCategoryName();
            // On success the reference is cleared; otherwise the same row stays selected.
            if (success)
                mDeletedCategoryView = null;

        }

        setOnItemLongClickListener(CategoryEditingManager.instance().isReorderable() ? mOnItemLongClickListener : null);

        setOnTouchListener(onSwipeListener);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Maps each editing broadcast to its handler; any other action falls through and is
            // ignored.
            switch (intent.getAction())
            {
                case CategoryEditingManager.CATEGORY_ADDING_STARTED:
                    onCategoryAddingStarted();
                    break;
                case CategoryEditingManager.CATEGORY_ADDING_FINISHED:
                    onCategoryAddingFinished();
                    break;
                case CategoryEditingManager.CATEGORY_CHANGING_STARTED:
                    onCategoryChangingStarted();
                    break;
                case CategoryEditingManager.CATEGORY_CHANGING_FINISHED:
                    onCategoryChangingFinished();
                    break;
                case CategoryEditingManager.CATEGORY_RENAMING_STARTED:
                    onCategoryRenamingStarted();
                    break;
                case CategoryEditingManager.CATEGORY_RENAMING_FINISHED:
                    // A missing result extra reads as false, so the rename is treated as failed.
                    final boolean result = intent.getBooleanExtra(CategoryEditingManager.CATEGORY_CHANGE_NAME, false);
                    onCategoryRenamingFinished(result);
                    break;
                case CategoryEditingManager.CATEGORY_REMOVED:
                    // keepTasks stays null when the broadcast carries no such extra.
                    Boolean keepTasks = null;
                    final boolean hasKeepTasks = intent.hasExtra(CategoryEditingManager.CATEGORY_REMOVED_KEEP_TASKS);
                    if (hasKeepTasks)
                        keepTasks = intent.getBooleanExtra(CategoryEditingManager.CATEGORY_REMOVED_KEEP_TASKS, true);
                    onCategoryRemoved(keepTasks);
                    break;
            }
        }
    };

    @Override
    public void startReceivingBroadcasts()
    {
        // Covers exactly the seven actions handled in onReceive; the same receiver instance is
        // unregistered in stopReceivingBroadcasts.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CategoryEditingManager.CATEGORY_ADDING_STARTED);
        intentFilter.addAction(CategoryEditingManager.CATEGORY_ADDING_FINISHED);
        intentFilter.addAction(CategoryEditingManager.CATEGORY_CHANGING_STARTED);
        intentFilter.addAction(CategoryEditingManager.CATEGORY_CHANGING_FINISHED);
        intentFilter.addAction(CategoryEditingManager.CATEGORY_RENAMING_STARTED);
        intentFilter.addAction(CategoryEditingManager.CATEGORY_RENAMING_FINISHED);
        intentFilter.addAction(CategoryEditingManager.CATEGORY_REMOVED);

        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void stopReceivingBroadcasts()
    {
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).unregisterReceiver(broadcastReceiver);
    }

}
