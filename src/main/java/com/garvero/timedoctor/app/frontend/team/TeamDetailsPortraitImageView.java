/*
 * Shows a team user's rounded avatar with a status dot in its bottom-right corner: a white disc
 * under a smaller colored disc whose color reflects the user's status. setTeamUser picks and
 * rounds the bitmap. onMeasure makes the view square from its height and sizes the dot to fit
 * between the round avatar and the corner. onDraw paints the dot over the image.
 */
package com.garvero.timedoctor.app.frontend.team;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.service.model.ModelConstants;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTeamUser;
import com.garvero.timedoctor.utils.PaintHelper;

/**
 * Add a little supporting graphical element on top of the portrait image view to show
 * if the team user is working, inactive or on break
 */
public class TeamDetailsPortraitImageView extends AppCompatImageView {
    /**
     * Dot radius, and its centre coordinate, used for both x and y; both set in onMeasure.
     */
    private int measuredDecorationRadius = 0;
    private int measuredDecorationOrigin = 0;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Field initializers run after the superclass constructor, so getContext() is already
     * available here.
     */
    private int teamDetailsColorWorking = ContextCompat.getColor(getContext(), R.color.teamDetailsStatusWorking);
    private int teamDetailsColorBreak = ContextCompat.getColor(getContext(), R.color.teamDetailsStatusBreak);
    private int teamDetailsColorInactive = ContextCompat.getColor(getContext(), R.color.teamDetailsStatusInactive);

    private TimeDoctorTeamUser teamUser = null;

    public TeamDetailsPortraitImageView(Context context) {
        super(context);
    }

    public TeamDetailsPortraitImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TeamDetailsPortraitImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TimeDoctorTeamUser getTeamUser() { return this.teamUser; }

    public void setTeamUser(TimeDoctorTeamUser teamUser) {
        this.teamUser = teamUser;

        if (teamUser != null) {
            // The flag passed is the inverse of isCurrentUser. For the current user without an
            // avatar, the active user's avatar is tried, then getAvatar(true); userAvatar must be
            // non-null by the next call, or getWidth throws.
            Bitmap userAvatar = teamUser.getAvatar(!teamUser.isCurrentUser());
            if (userAvatar == null && teamUser.isCurrentUser()) {
                userAvatar = UserModel.instance().getCurrentActiveUser().getAvatar();
                if (userAvatar == null) {
                    userAvatar = teamUser.getAvatar(true);
                }
            }
            this.setImageBitmap(PaintHelper.getRoundedCornerBitmap(userAvatar, userAvatar.getWidth()));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is passed for both dimensions, so the square's side comes from the
        // height and the width spec is ignored.
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);

        int dim = MeasureSpec.getSize(heightMeasureSpec);
        // Example with dim 100: half is 50, the half-diagonal is sqrt(5000) ≈ 70.71, the radius is
        // 20, and the origin is 100 - 20 × cos 45° ≈ 85.86, truncated to 85. dim/2 is integer
        // division, so dim 101 also uses 50.
        double fullCanvasDiagonal = Math.sqrt(2*(dim/2)*(dim/2));
        this.measuredDecorationRadius = (int)(fullCanvasDiagonal - (dim/2));
        this.measuredDecorationOrigin = (int)(dim - (this.measuredDecorationRadius * Math.cos(Math.PI / 4)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setStyle(Paint.Style.FILL);

        paint.setColor(Color.WHITE);
        // With radius 20 the white disc has radius 14 and the colored disc radius 8, leaving a
        // white ring around the status color.
        canvas.drawCircle(this.measuredDecorationOrigin, this.measuredDecorationOrigin, (int)(this.measuredDecorationRadius * 0.7), paint);

        paint.setColor(getTeamUserStatusColor());
        canvas.drawCircle(this.measuredDecorationOrigin, this.measuredDecorationOrigin, (int)(this.measuredDecorationRadius * 0.4), paint);
    }

    /**
     * Break and online statuses are matched ignoring case; no user, no status object, or any other
     * status gives the inactive color.
     */
    int getTeamUserStatusColor() {
        if (this.teamUser != null) {
            if (this.teamUser.getTimeDoctorTeamUserStatus() != null) {
                String status = this.teamUser.getTimeDoctorTeamUserStatus().getStatus();
                if (status.equalsIgnoreCase(ModelConstants.TEAM_STATUS_BREAK)) {
                    return teamDetailsColorBreak;
                } else if (status.equalsIgnoreCase(ModelConstants.TEAM_STATUS_ONLINE)) {
                    return teamDetailsColorWorking;
                }
            }
        }

        return teamDetailsColorInactive;
    }
}
