/*
 * Sidebar header showing the signed-in user's name, avatar and a ticking company clock, which can
 * expand to show the list of companies. startTimer seeds a Calendar from UserModel, and a
 * one-thread scheduler posts timeRunnable to the UI handler each second; that runnable advances
 * the Calendar by addedTime seconds and redraws the clock with a blinking separator. A click, or a
 * logout broadcast, runs PanelToggler, which animates the root content's height between the base
 * height and that height plus one row per company. The owner must pair startReceivingBroadcasts
 * with stopReceivingBroadcasts, and both calls are forwarded to the companies adapter.
 */
package com.garvero.timedoctor.app.frontend.sidebar.userheader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.app.TimeDoctorBroadcastReceiver;
import com.garvero.timedoctor.app.frontend.FrontendConstants;
import com.garvero.timedoctor.app.frontend.adapters.CompaniesAdapter;
import com.garvero.timedoctor.app.frontend.components.ExpandAnimation;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorUser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * User header view, with company list and selection.
 */
public class UserHeaderView extends LinearLayout implements TimeDoctorBroadcastReceiver {

    private View mRootContent;
    /**
     * True while the company list is hidden and the header is at its base height; PanelToggler
     * flips it on every click.
     */
    private boolean mExpanded = true;
    /**
     * Base header height in pixels, read from a dimension in init; when the list is open, one row
     * height per company is added to it.
     */
    private int mContentHeight = 0;
    private TextView userName;
    private TextView companyTime;
    /**
     * Company clock that timeRunnable advances and that startTimer and updateUserInfo reseed from
     * UserModel.
     */
    private Calendar time = new GregorianCalendar();
    /**
     * Whether the time separator is shown; toggled on each tick to make it blink.
     */
    private boolean showTimeSeparator;
    /**
     * Handler used to post company time updates to the UI thread.
     */
    final Handler timeHandler = new Handler();
    /**
     * Be aware that SimpleDateFormat is not thread safe.
     */
    final SimpleDateFormat timeFormat = (SimpleDateFormat) DateFormat.getTimeFormat(TimeDoctorApplication.context());
    /**
     * Seconds to add on each tick to the shared company time.
     */
    private int addedTime = 0;
    private ListView companyList;
    public View endViewSeparator;
    private CompaniesAdapter mCompaniesAdapter;
    private ScheduledFuture<?> beeperHandle;
    /**
     * Runs the beeper, which only posts timeRunnable to timeHandler, so the Calendar and
     * SimpleDateFormat are used on the handler's thread and not on this one.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Task to be executed each time the handler wakes up.
     */
    final Runnable timeRunnable = new Runnable() {

        @Override
        public void run() {
            showTimeSeparator = !showTimeSeparator;
            // Calendar is lenient, so overflowing seconds roll into minutes: at 10:14:59 with
            // addedTime 1, setting second 60 gives 10:15:00.
            time.set(Calendar.SECOND, time.get(Calendar.SECOND) + addedTime);
            String formattedTime = timeFormat.format(time.getTime());
            // On alternate ticks the colons become spaces, so 10:15 shows as 10 15, one second on
            // and one second off.
            if (!showTimeSeparator) {
                formattedTime = formattedTime.replace(":", " ");
            }
            companyTime.setText(String.format(getResources().getString(R.string.sidebarCompanyTime), formattedTime));
        }
    };

    /**
     * Simple {@link android.content.BroadcastReceiver} that will listen for specific actions and directly modify
     * this view.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case UserModel.USER_PICTURE_CHANGED:
                    updateUserAvatar();
                    break;

                case UserModel.USER_WILL_LOGOUT:
                    // A logout reuses this header's own click handling, so PanelToggler toggles
                    // the company list as a tap would.
                    UserHeaderView.this.performClick();
                    break;

                case UserModel.USER_LOGGED_IN:
                    updateUserInfo();
                    updateUserAvatar();
                    break;
            }
        }
    };

    public UserHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void startTimer() {

        // Without a signed-in user nothing is scheduled and addedTime is left unchanged.
        if (!UserModel.instance().isLoggedIn()) {
            return;
        }

        time.setTime(UserModel.instance().getActualCompanyTime());
        final Runnable beeper = new Runnable() {
            public void run() {
                timeHandler.post(timeRunnable);
            }
        };
        // After a single startTimer call addedTime is 1, so each tick adds one second; cancelTimer
        // resets it to 0.
        addedTime++;
        // The first tick comes after one second, then one comes every second. Once
        // onDetachedFromWindow has shut the scheduler down, this call throws
        // RejectedExecutionException.
        beeperHandle = scheduler.scheduleAtFixedRate(beeper, 1, 1, TimeUnit.SECONDS);
    }

    public void cancelTimer() {

        addedTime = 0;

        if (beeperHandle != null) {
            // false lets a tick that is already running finish; that tick only posts to the
            // handler, so one more redraw may follow.
            beeperHandle.cancel(false);
            beeperHandle = null;
        }
    }

    private void updateUserInfo() {
        TimeDoctorUser user = UserModel.instance().getCurrentActiveUser();
        // With no active user, the previous name and clock text are kept.
        if (user == null) {
            return;
        }
        userName.setText(user.getName());
        // A fresh Calendar makes the clock jump to the model's current company time, drawn with
        // the colon shown.
        time = new GregorianCalendar();
        time.setTime(UserModel.instance().getActualCompanyTime());
        companyTime.setText(String.format(getResources().getString(R.string.sidebarCompanyTime), timeFormat.format(time.getTime())));
    }

    protected void updateUserAvatar() {
        UserHeaderPortraitImageView imgUserAvatar = (UserHeaderPortraitImageView) findViewById(R.id.userHeaderViewUserAvatar);
        imgUserAvatar.setUser(UserModel.instance().getCurrentActiveUser());
    }

    /**
     * The scheduler's thread ends with the view; the drawer holds the view for the activity's life.
     */
    @Override
    protected void onDetachedFromWindow() {
        // shutdownNow interrupts the scheduler thread and drops pending ticks, so nothing more is
        // posted to timeHandler after detach.
        scheduler.shutdownNow();
        super.onDetachedFromWindow();
    }

    /**
     * Start receiving the broadcasts specified by this method.
     */
    @Override
    public void startReceivingBroadcasts() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UserModel.USER_PICTURE_CHANGED);
        filter.addAction(UserModel.USER_WILL_LOGOUT);
        filter.addAction(UserModel.USER_LOGGED_IN);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(broadcastReceiver, filter);
        // The companies adapter starts and stops receiving together with this view.
        if (mCompaniesAdapter != null) {
            mCompaniesAdapter.startReceivingBroadcasts();
        }
    }

    /**
     * Stop receiving broadcasts.
     */
    @Override
    public void stopReceivingBroadcasts() {
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).unregisterReceiver(broadcastReceiver);
        if (mCompaniesAdapter != null) {
            mCompaniesAdapter.stopReceivingBroadcasts();
        }
    }

    /**
     * Initialize the user header view.
     */
    private void init() {

        inflate(getContext(), R.layout.user_header_view, this);
        setOnClickListener(new PanelToggler());
        mContentHeight = (int) getResources().getDimension(R.dimen.sidebar_height_user_header_view);

        mRootContent = findViewById(R.id.sidebarUserHeaderView);
        userName = (TextView) findViewById(R.id.userHeaderViewUserName);
        companyTime = (TextView) findViewById(R.id.userHeaderViewCompanyTime);
        time = new GregorianCalendar();
        endViewSeparator = findViewById(R.id.userHeaderViewSeparator);
        companyList = (ListView) findViewById(R.id.userHeaderViewCompaniesList);
        companyList.setOnItemClickListener(new CompanyItemClickListener());
        mCompaniesAdapter = new CompaniesAdapter();
        companyList.setAdapter(mCompaniesAdapter);
        // The first tick flips this to false, so the separator is hidden first.
        showTimeSeparator = true;
        // Formatting in UTC keeps the device's time zone from shifting the company time that
        // UserModel supplies.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        updateUserInfo();
        updateUserAvatar();
    }

    /**
     * All actions that should be performed when the company list will be displayed are included in
     * this method.
     */
    private void handleOpeningCompanyList() {
        companyList.setVisibility(View.VISIBLE);
        int selectedTextColor = getResources().getColor(R.color.white);
        userName.setTextColor(selectedTextColor);
        companyTime.setTextColor(selectedTextColor);
        endViewSeparator.setBackgroundResource(R.color.sidebar_list_header_separator_color);
        endViewSeparator.setVisibility(View.VISIBLE);
    }

    /**
     * All actions that should be performed when the company list will be hidden are included in
     * this method.
     */
    private void handleClosingCompanyList() {
        companyList.setVisibility(View.GONE);
        int unSelectedTextColor = getResources().getColor(R.color.gray_text_color);
        userName.setTextColor(unSelectedTextColor);
        companyTime.setTextColor(unSelectedTextColor);
        endViewSeparator.setVisibility(View.GONE);
    }

    private class PanelToggler implements OnClickListener {

        @Override
        public void onClick(View v) {

            // Each company adds one default row height: with 3 companies, 48px rows and a 100px
            // base, length is 144 and closedHeight is 244.
            int length = (int) (companyList.getCount() *
                    getResources().getDimension(R.dimen.default_height_element));

            int closedHeight = length + mContentHeight;
            final ExpandAnimation toggleAnimator;

            // A hidden list grows from the base height to closedHeight, and a shown list shrinks
            // back.
            if (mExpanded) {
                toggleAnimator = new ExpandAnimation((ViewGroup) mRootContent, mContentHeight, closedHeight);
            } else {
                toggleAnimator = new ExpandAnimation((ViewGroup) mRootContent, closedHeight, mContentHeight);
            }
            toggleAnimator.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The listener fires only when drawing picks up the animation, after mExpanded
                    // has been flipped below, so false here means the list is opening and is shown
                    // before it grows.
                    if (!mExpanded) {
                        handleOpeningCompanyList();
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // true here means the list is closing, so it is hidden only after the shrink
                    // ends and its rows stay visible while the animation runs.
                    if (mExpanded) {
                        handleClosingCompanyList();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    //Not used.
                }
            });
            toggleAnimator.setDuration(FrontendConstants.ANIMATION_TIME_LONG);
            mRootContent.startAnimation(toggleAnimator);
            mExpanded = !mExpanded;

            ImageButton userCompaniesListButton = (ImageButton) findViewById(R.id.userHeaderViewExpandButton);
            // The normal icon shows while the list is hidden and the pressed icon while it is
            // shown.
            int buttonBg = (mExpanded) ? R.drawable.user_header_view_icon_open_companies_normal :
                    R.drawable.user_header_view_icon_open_companies_pressed;
            userCompaniesListButton.setImageResource(buttonBg);
        }
    }

    /**
     * Item click listener that controls what actions are performed when a user click on a company
     * from the list.
     */
    private class CompanyItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter decides what a company click does, given only the row position.
            mCompaniesAdapter.clickAdapter(position);
        }
    }
}
