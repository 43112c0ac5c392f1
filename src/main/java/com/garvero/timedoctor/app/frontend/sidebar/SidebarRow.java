/*
 * Sidebar list row that shows one text beside one icon. inflate(parent) builds a row from the
 * list_element layout, whose root is this class. The constructor adds the child layout and caches
 * its text and image views, which the setRow overloads then fill.
 */
package com.garvero.timedoctor.app.frontend.sidebar;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorApplication;

/**
 * Simple {@link LinearLayout} used as a sidebar row with a text and an image.
 */
public class SidebarRow extends LinearLayout {

    private TextView mText;
    private ImageView mImage;

    public SidebarRow(Context context, AttributeSet attrs) {
        // The row is built on the application-wide context from TimeDoctorApplication, and the
        // passed context is not used.
        super(TimeDoctorApplication.context(), attrs, 0);
        init();
    }

    public static SidebarRow inflate(ViewGroup parent) {
        // attachToRoot is false, so the parent only supplies layout params and the caller must add
        // the row itself.
        return (SidebarRow) LayoutInflater.from(parent.getContext()).inflate(R.layout.list_element, parent, false);
    }

    /**
     * Initializes the row.
     */
    private void init() {
        inflate(getContext(), R.layout.list_element_child, this);
        mText = (TextView) findViewById(R.id.listElementTextView);
        mImage = (ImageView) findViewById(R.id.listElementImageView);
    }

    public void setRow(String text, int resId) {
        mText.setText(text);
        mImage.setImageResource(resId);
    }

    public void setRow(String text, Bitmap bitmap) {
        mText.setText(text);
        mImage.setImageBitmap(bitmap);
    }

    public void setRow(int text, int resId) {
        setRow(getResources().getString(text), resId);
    }

    public void showImage(boolean show) {
        if (show) {
            mImage.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, unlike GONE, keeps the icon's space, so the text stays in the same place
            // whether or not the icon shows.
            mImage.setVisibility(View.INVISIBLE);
        }
    }
}
