/*
 * Square portrait of the sidebar's user with rounded corners. setUser stores the user and shows
 * its avatar, or a bundled default image when there is no user or no avatar. The bitmap is rounded
 * by PaintHelper with a radius equal to its own width.
 */
package com.garvero.timedoctor.app.frontend.sidebar.userheader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.service.model.entities.TimeDoctorUser;
import com.garvero.timedoctor.utils.PaintHelper;

/**
 * Sidebar user portrait image view.
 */
public class UserHeaderPortraitImageView extends AppCompatImageView {

    private TimeDoctorUser user = null;

    public UserHeaderPortraitImageView(Context context) {
        super(context);
        setup();
    }

    public UserHeaderPortraitImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public UserHeaderPortraitImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public TimeDoctorUser getUser() {
        return user;
    }

    public void setUser(TimeDoctorUser user) {
        this.user = user;
        // A null user and a user without an avatar both take the same default-drawable path.
        Bitmap imgUser = user != null ? user.getAvatar() : null;
        if (imgUser == null) {
            imgUser = BitmapFactory.decodeResource(getResources(), R.drawable.common_icon_user_image);
        }
        setImageBitmap(PaintHelper.getRoundedCornerBitmap(imgUser, imgUser.getWidth()));
    }

    private void setup() {
        setScaleType(ImageView.ScaleType.FIT_XY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both dimensions, so the view is measured as a square sized
        // by its width. FIT_XY then stretches the bitmap to fill it.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
