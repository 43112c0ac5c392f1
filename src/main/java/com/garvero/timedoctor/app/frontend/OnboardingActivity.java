/*
 * Shows a fixed number of swipeable onboarding pages. Each page's title and text come from
 * string-array resources and its image from a drawable chosen by position. A row of dots and the
 * Next button's label follow the pager's current page through the page-change listener. Next moves
 * one page forward, or on the last page opens login, and Skip opens login from any page.
 */
package com.garvero.timedoctor.app.frontend;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorActivity;
import com.garvero.timedoctor.app.managers.ActivityManager;
import com.garvero.timedoctor.utils.DeviceHelper;

/**
 * Activity presenting an onboarding screen to each new user.
 */
public class OnboardingActivity extends TimeDoctorActivity {
    /**
     * Sets the size of the dot and image arrays and the adapter's page count. The onboardingTitles
     * and onboardingTexts arrays must have at least this many entries, because instantiateItem
     * indexes them by position.
     */
    private static final int onboardingPageCount = 3;

    private ViewPager mPager;

    private Button mNextButton;

    private Button mSkipButton;

    private ImageView[] mDots;

    private int[] mImages;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        mPager = (ViewPager) findViewById(R.id.onboardingPager);
        mNextButton = (Button) findViewById(R.id.onboardingNextButton);
        mSkipButton = (Button) findViewById(R.id.onboardingSkipButton);

        mNextButton.setOnClickListener(new OnNextButtonClick());
        mSkipButton.setOnClickListener(new OnSkipButtonClick());

        // Dots and images are filled in by hand, one entry per page; a new page needs both a dot
        // view id and a drawable here.
        mDots = new ImageView[onboardingPageCount];
        mDots[0] = (ImageView) findViewById(R.id.onboardingDot1);
        mDots[1] = (ImageView) findViewById(R.id.onboardingDot2);
        mDots[2] = (ImageView) findViewById(R.id.onboardingDot3);

        mImages = new int[onboardingPageCount];
        mImages[0] = R.drawable.onboarding1;
        mImages[1] = R.drawable.onboarding2;
        mImages[2] = R.drawable.onboarding3;

        // Only tablets are set to follow the sensor's orientation.
        if (DeviceHelper.isRunningOnTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        mPager.setAdapter(new OnboardingPagerAdapter(this));
        mPager.addOnPageChangeListener(new OnPageChangedListener());

        // Called once here so the dots and button label match page 0 before any page-change event
        // arrives.
        updateForCurrentPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return false;
    }

    /**
     * With three pages, positions 0 and 1 give true and position 2 gives false.
     */
    private boolean hasNextPage() {
        return mPager.getCurrentItem() < onboardingPageCount - 1;
    }

    /**
     * The dot for the current page is fully opaque and the others are at half opacity. On the last
     * page the Next button shows the sign-in text, since Next then opens login.
     */
    private void updateForCurrentPage() {
        for (int i = 0; i < mDots.length; ++i) {
            mDots[i].setAlpha(i == mPager.getCurrentItem() ? 1.0f : 0.5f);
        }

        if (mPager.getCurrentItem() == onboardingPageCount - 1) {
            mNextButton.setText(getResources().getString(R.string.signInButtonText));
        }
        else {
            mNextButton.setText(getResources().getString(R.string.onboardingNext));
        }
    }

    /**
     * Each page object is the inflated view itself, which is why isViewFromObject compares by
     * identity.
     */
    private class OnboardingPagerAdapter extends PagerAdapter {
        private Context mContext;

        OnboardingPagerAdapter(final Context context) {
            this.mContext = context;
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(final ViewGroup parent, final int position) {
            // Inflated without attaching to the parent, so the explicit addView below adds it only
            // once.
            ViewGroup layout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.onboarding_page, parent, false);

            TextView title = (TextView) layout.findViewById(R.id.onboardingPageTitle);
            TextView text = (TextView) layout.findViewById(R.id.onboardingPageText);
            ImageView img = (ImageView) layout.findViewById(R.id.onboardingPageImage);

            title.setText(mContext.getResources().getStringArray(R.array.onboardingTitles)[position]);
            text.setText(mContext.getResources().getStringArray(R.array.onboardingTexts)[position]);
            img.setImageResource(mImages[position]);

            parent.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            // Removes the page view that instantiateItem added and returned.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return onboardingPageCount;
        }
    }

    private class OnNextButtonClick implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            if (hasNextPage()) {
                // Moves forward with animation; onPageSelected then updates the dots and label.
                mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
            }
            else {
                ActivityManager.instance().proceedToLogin();
            }
        }
    }

    private class OnSkipButtonClick implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            ActivityManager.instance().proceedToLogin();
        }
    }

    private class OnPageChangedListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(final int position) {
            updateForCurrentPage();
        }

        @Override
        public void onPageScrollStateChanged(final int state) {

        }
    }
}
