/*
 * Base list adapter that keeps its own copy of a list of items and optionally a parent adapter.
 * The parent is told to refresh whenever this adapter notifies. Subclasses supply getView and read
 * the items from mDataString directly.
 */
package com.garvero.timedoctor.app.frontend.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.garvero.timedoctor.app.TimeDoctorApplication;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDataAdapter<DataType> extends BaseAdapter {
    /**
     * Filled by copying the constructor's list, so later changes to the caller's list are not
     * seen. A null list leaves this empty.
     */
    protected List<DataType> mDataString = new ArrayList<>();
    protected LayoutInflater mLayoutInflater;
    protected BaseAdapter mParentAdapter;

    public BaseDataAdapter(List<DataType> dataString,BaseAdapter parentAdapter) {

        if (dataString != null)
            mDataString.addAll(dataString);

        // Built from the application context, so it does not depend on any activity.
        mLayoutInflater = (LayoutInflater) TimeDoctorApplication.context().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mParentAdapter = parentAdapter;
    }

    @Override
    public int getCount() {
        return mDataString.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, boxed, not the item; callers wanting the element must index
        // mDataString.
        return i;
    }

    /**
     * Uses equals; returns -1 when the item is absent.
     */
    public int getPosition(Object d) {
        return mDataString.indexOf(d);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public void notifyParentAboutDataSetChanged(){
        if(mParentAdapter != null){
            mParentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Own observers are notified first, then the parent adapter, if one was given.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        notifyParentAboutDataSetChanged();
    }
}
