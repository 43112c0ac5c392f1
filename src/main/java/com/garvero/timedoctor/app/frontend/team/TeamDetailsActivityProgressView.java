/*
 * Draws a horizontal stacked bar of computer, manual and mobile work time inside a rounded
 * background track. setWorkTimes and onSizeChanged both rebuild the rectangles through
 * recalculateMetrics, and onDraw only paints the stored rectangles clipped to the rounded path.
 * The scale is the larger of the summed time and the daily maximum, so the bar fills completely
 * only when the total reaches or passes that maximum.
 */
package com.garvero.timedoctor.app.frontend.team;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.garvero.timedoctor.R;

public class TeamDetailsActivityProgressView extends View {

    /**
     * Sum of the three segment times, kept so the scale can grow beyond dailyMaxTime and no
     * segment runs past the track.
     */
    private int totalTime;
    private int computerTime;
    private int manualTime;
    private int mobileTime;

    private int dailyMaxTime;

    /**
     * Last size reported to onSizeChanged; zero until then.
     */
    private int canvasW;
    private int canvasH;

    /**
     * Corner radius, in canvas pixels, of the rounded clip around the whole track.
     */
    final float clippingRadius = 3.0f;

    private RectF targetRect;
    private Path targetClipPath;
    private RectF computerRect;
    private RectF manualRect;
    private RectF mobileRect;

    private int backColor;
    private int foreColorComputer;
    private int foreColorManual;
    private int foreColorMobile;

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TeamDetailsActivityProgressView(Context context) {
        super(context);

        backColor = ContextCompat.getColor(getContext(), R.color.timeWorkedProgressBackgroundColor);
        foreColorComputer = ContextCompat.getColor(getContext(), R.color.timeWorkedProgressForegroundColor);
        foreColorManual = ContextCompat.getColor(getContext(), R.color.timeWorkedProgressForegroundColorManual);
        foreColorMobile = ContextCompat.getColor(getContext(), R.color.timeWorkedProgressForegroundColorMobile);
    }

    public TeamDetailsActivityProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        backColor = ContextCompat.getColor(getContext(), R.color.timeWorkedProgressBackgroundColor);
        foreColorComputer = ContextCompat.getColor(getContext(), R.color.timeWorkedProgressForegroundColor);
        foreColorManual = ContextCompat.getColor(getContext(), R.color.timeWorkedProgressForegroundColorManual);
        foreColorMobile = ContextCompat.getColor(getContext(), R.color.timeWorkedProgressForegroundColorMobile);
    }

    public TeamDetailsActivityProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        backColor = ContextCompat.getColor(getContext(), R.color.timeWorkedProgressBackgroundColor);
        foreColorComputer = ContextCompat.getColor(getContext(), R.color.timeWorkedProgressForegroundColor);
        foreColorManual = ContextCompat.getColor(getContext(), R.color.timeWorkedProgressForegroundColorManual);
        foreColorMobile = ContextCompat.getColor(getContext(), R.color.timeWorkedProgressForegroundColorMobile);
    }

    /**
     * Only ratios of these values are used, so all four must share one unit; the view redraws at
     * once with the new widths.
     */
    public void setWorkTimes(int computerTime, int manualTime, int mobileTime, int dailyMaxTime) {
        this.computerTime = computerTime;
        this.manualTime = manualTime;
        this.mobileTime = mobileTime;
        this.dailyMaxTime = dailyMaxTime;

        this.totalTime = manualTime + mobileTime + computerTime;

        recalculateMetrics();

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clipping first rounds the corners of the background and of every segment drawn after it.
        canvas.clipPath(targetClipPath);

        paint.setStyle(Paint.Style.FILL);

        paint.setColor(backColor);
        canvas.drawRect(targetRect, paint);

        paint.setColor(foreColorComputer);
        canvas.drawRect(computerRect, paint);

        paint.setColor(foreColorManual);
        canvas.drawRect(manualRect, paint);

        paint.setColor(foreColorMobile);
        canvas.drawRect(mobileRect, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        canvasW = w;
        canvasH = h;

        recalculateMetrics();
    }

    private void recalculateMetrics() {
        targetRect = new RectF(getPaddingLeft(), getPaddingTop(), canvasW - getPaddingRight(), canvasH - getPaddingBottom());

        targetClipPath = new Path();
        targetClipPath.addRoundRect(targetRect, clippingRadius, clippingRadius, Path.Direction.CW);

        // maxTime is a float, so the divisions below are not integer divisions. Example: computer
        // 3, manual 1, mobile 0, daily max 8 and a 200 px track give maxTime 8, computer 75 px,
        // manual 25 px, and 100 px of background left; with a total of 10 over a max of 8, maxTime
        // becomes 10 and the segments fill the width exactly.
        float maxTime = Math.max(totalTime, dailyMaxTime);
        float computerWidth = (computerTime / maxTime) * targetRect.width();
        float manualWidth = (manualTime / maxTime) * targetRect.width();
        float mobileWidth = (mobileTime / maxTime) * targetRect.width();

        // Segments are laid left to right as computer, manual, mobile, each starting at the right
        // edge of the one before.
        computerRect = new RectF(targetRect.left, targetRect.top, targetRect.left + computerWidth, targetRect.bottom);
        manualRect = new RectF(computerRect.right, targetRect.top, computerRect.right + manualWidth, targetRect.bottom);
        mobileRect = new RectF(manualRect.right, targetRect.top, manualRect.right + mobileWidth, targetRect.bottom);
    }
}
