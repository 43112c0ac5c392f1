/*
 * Lets the user reorder a list of categories in place: a long press on a row marks it as dragged,
 * each move over another row swaps the two entries in the shared list and refreshes the adapter,
 * and lifting or cancelling the touch ends the drag. The list given to setCategoryList is changed
 * directly, so the adapter must show that same list for the swaps to appear. The long-press
 * listener is kept as a field, and this class does not attach it itself, so whoever builds the
 * view must pass it to setOnItemLongClickListener before drags can start.
 */
package com.garvero.timedoctor.app.frontend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.garvero.timedoctor.service.model.entities.TimeDoctorCategory;

import java.util.Collections;
import java.util.List;

/**
 * A list whose rows are reordered by a long press and a drag: the dragged row swaps places with
 * each row it is moved over.
 */
public class DragAndDropListView extends ListView {

    protected List<TimeDoctorCategory> mCategoryList;
    /**
     * Position of the last ACTION_DOWN in view coordinates, -1 until the first touch.
     */
    protected int mDownX = -1;
    protected int mDownY = -1;
    /**
     * Index of the row being dragged, or INVALID_POSITION when no drag is under way; it follows
     * the item each time it is swapped into a new row.
     */
    private int mDraggedPosition = INVALID_POSITION;

    protected AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions past the end of the category list cannot start a drag, and returning false
            // leaves the long press unconsumed.
            if (mCategoryList == null || position >= mCategoryList.size())
                return false;
            mDraggedPosition = position;
            return true;
        }
    };

    public DragAndDropListView(Context context) {
        super(context);
    }

    public DragAndDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragAndDropListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCategoryList(List<TimeDoctorCategory> categoryList) {
        mCategoryList = categoryList;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = (int) event.getX();
                mDownY = (int) event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDraggedPosition != INVALID_POSITION) {
                    // Example: dragging row 2 over row 3 swaps entries 2 and 3, and the drag then
                    // goes on from 3, so moving across several rows carries the item one step at a
                    // time.
                    int target = pointToPosition((int) event.getX(), (int) event.getY());
                    if (target != INVALID_POSITION && target != mDraggedPosition && target < mCategoryList.size()) {
                        swapElements(mCategoryList, mDraggedPosition, target);
                        mDraggedPosition = target;
                    }
                    // While a drag is under way the move is consumed and never reaches ListView's
                    // own handling, so the list does not scroll under the finger.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ending a drag consumes the up or cancel event instead of passing it to ListView.
                if (mDraggedPosition != INVALID_POSITION) {
                    mDraggedPosition = INVALID_POSITION;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    protected void swapElements(List<TimeDoctorCategory> arrayList, int indexOne, int indexTwo) {
        // Precondition: the adapter set on this view must be a BaseAdapter, or the cast throws
        // after the swap has already been made.
        Collections.swap(arrayList, indexOne, indexTwo);
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
    }
}
