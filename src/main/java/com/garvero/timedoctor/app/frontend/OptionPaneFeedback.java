/*
 * Shows a feedback form with two ways to reach support. The send button passes the trimmed text
 * and the local-data checkbox state to the feedback manager. The email link builds a send intent
 * and, when the checkbox is ticked, attaches a local data archive as a content URI. The typed text
 * is kept in the user model: stopReceivingBroadcasts saves it, forceRefresh loads it back, and the
 * sent and not-sent broadcasts clear or keep it. togglePane with resetSelection focuses the text
 * field and asks for the soft keyboard.
 */
package com.garvero.timedoctor.app.frontend;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorActivity;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.app.managers.FeedbackManager;
import com.garvero.timedoctor.service.managers.TestingManager;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.utils.DeviceHelper;
import com.garvero.timedoctor.utils.KeyboardHelper;

import java.io.File;
import java.util.List;

/**
 * Controller for the Feedback option. Allows the user to send local data and/or
 * message to the support team
 */
public class OptionPaneFeedback extends ScrollView implements PaneBase {

	private Button mFeedbackSendButton = null;
	private CheckBox mLocalDataCheckBox = null;
	/**
	 * This text field's content is sent, mailed, and saved as unsent feedback.
	 */
	private EditText mFeedbackEdit = null;
	private TextView mFeedbackEmailText = null;

	public OptionPaneFeedback(Context context, AttributeSet attrs) {
		super(TimeDoctorApplication.context(), attrs, 0);
		initComponent();
	}

	private void initComponent() {
		inflate(getContext(), R.layout.option_pane_feedback_child, this);

		// Get views
		mLocalDataCheckBox = (CheckBox) findViewById(R.id.feedbackLocalDataCheckbox);
		mFeedbackEdit = (EditText) findViewById(R.id.feedbackEditText);
		mFeedbackSendButton = (Button) findViewById(R.id.feedbackSendButton);
		mFeedbackEmailText = (TextView) findViewById(R.id.feedbackEmailText);

		// Send message to server
		mFeedbackSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The text is trimmed before sending and the checkbox decides whether local data
				// goes with it; the keyboard is dismissed once the request is handed off, before
				// any sent or not-sent broadcast arrives.
				FeedbackManager.instance().sendFeedback(
						mFeedbackEdit.getText().toString().trim(),
						mLocalDataCheckBox.isChecked());
				KeyboardHelper.dismissKeyboard();
			}
		});

		// The link text is an HTML string resource rendered as styled text.
		mFeedbackEmailText.setText(Html.fromHtml(getResources().getString(R.string.feedbackSendEmail)));
		// Send email with attachment to customer support
		mFeedbackEmailText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String emailAddress = "support@helpdesk.example";
				// Fills the subject format with the current user's name and then their email, so
				// an active user must be present when the link is tapped.
				String emailSubject = String
						.format(getResources().getString(
								R.string.feedbackSendEmailSubject),
								UserModel.instance().getCurrentActiveUser()
										.getName(), UserModel.instance()
										.getCurrentActiveUser().getEmail());
                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("text/html");
                email.putExtra(Intent.EXTRA_EMAIL,
                        new String[]{emailAddress});
                email.putExtra(Intent.EXTRA_SUBJECT,
                        emailSubject);
                // The body is the field's text untrimmed, unlike the text the send button passes.
                email.putExtra(Intent.EXTRA_TEXT, mFeedbackEdit.getText());

                if (mLocalDataCheckBox.isChecked()) {
                    // setFlags replaces any existing flags, leaving only read-URI permission for
                    // the receiving app.
                    email.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // A new archive is built each time the link is tapped with the checkbox
                    // ticked, and it is shared as a content URI rather than a file path.
                    String localDataArchivePath = FeedbackManager.instance().createLocalDataArchive();
                    Uri uri = FileProvider.getUriForFile(TimeDoctorApplication.context(),
                            "com.timedoctor.fileprovider", new File(localDataArchivePath));

                    // Grant permission
                    List<ResolveInfo> resolvedIntentActivities = TimeDoctorActivity.foremostActivity().getPackageManager().queryIntentActivities(email, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
                        String packageName = resolvedIntentInfo.activityInfo.packageName;
                        TimeDoctorActivity.foremostActivity().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    email.putExtra(Intent.EXTRA_STREAM, uri);
                }

                // If no app can take the intent, a toast tells the user instead of the exception
                // escaping.
                try {
					TimeDoctorActivity.foremostActivity().startActivity(
							Intent.createChooser(email, "Send email..."));
				} catch (ActivityNotFoundException ex) {
					TestingManager.toastMessage(getResources().getString(
							R.string.feedbackSendEmailNoClients));
				}
			}
		});

		// Branded builds hide the email link; the send button stays available.
		if (TimeDoctorApplication.isBranded()) {
			mFeedbackEmailText.setVisibility(GONE);
		}
	}

    @Override
	public void startReceivingBroadcasts() {
		IntentFilter iff = new IntentFilter();
		iff.addAction(FeedbackManager.FEEDBACK_NOT_SENT);
		iff.addAction(FeedbackManager.FEEDBACK_SENT);
		// Only the sent and not-sent results are received, and only while the pane is active.
		LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(broadcastReceiver, iff);
	}

	@Override
	public void stopReceivingBroadcasts() {
		LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).unregisterReceiver(broadcastReceiver);
		// Leaving the pane saves the current text so that forceRefresh can restore it later.
		saveUnsentFeedback();
		KeyboardHelper.dismissKeyboard();
	}

	@Override
	public void forceRefresh() {
		// When nothing was saved, the field keeps its current text.
		loadUnsentFeedback();
	}

	@Override
	public void onOrientationChange(ViewGroup optionPane, ListView optionList, ActionBar actionBar) {
	}

	@Override
	public Long getCurrentObjectId() {
		return null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	public void togglePane(boolean resetSelection) {
		// Only a reset focuses the field. Tablets post the work to this view's queue, while phones
		// wait 500 ms through a new Handler on the calling thread.
		if (resetSelection) {
			Runnable r = new Runnable() {

				@Override
				public void run() {
					// The keyboard is requested only if the field actually took focus.
					if (mFeedbackEdit.requestFocus()) {
						InputMethodManager imm = (InputMethodManager) TimeDoctorApplication
								.context().getSystemService(
										Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(mFeedbackEdit,
								InputMethodManager.SHOW_IMPLICIT);
					}
				}
			};
			if (DeviceHelper.isRunningOnTablet()) {
				post(r);
			} else {
				new Handler().postDelayed(r, 500);
			}
		}
	}

	/**
	 * Saves any input in the feedback form to the model
	 */
	private void saveUnsentFeedback() {
		// Stores the trimmed text, so an empty form saves an empty string rather than null.
		UserModel.instance().setActualLastUnsentFeedback(
				mFeedbackEdit.getText().toString().trim());
	}

	/**
	 * Loads the previously saved feedback form input
	 */
	private void loadUnsentFeedback() {
		// A null value means nothing was saved, and it leaves the field untouched.
		if (UserModel.instance().getActualLastUnsentFeedback() != null) {
			mFeedbackEdit.setText(UserModel.instance()
					.getActualLastUnsentFeedback());
		}
	}

	/**
	 * Inflates the pane's layout from the XML
	 * 
	 * @param root
	 *            Root view of the main laytout
	 * @return The inflated layout
	 */
	public static OptionPaneFeedback inflate(ViewGroup root) {
		LayoutInflater inflater = LayoutInflater.from(root.getContext());
		return (OptionPaneFeedback) inflater.inflate(
				R.layout.option_pane_feedback, root, false);
	}

	/**
	 * Controls the feedback received broadcasts
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// On success the field is cleared and then saved, so the stored text becomes empty; on
			// failure the current text is stored so it can be sent again.
			switch (action) {

			case FeedbackManager.FEEDBACK_NOT_SENT:
				saveUnsentFeedback();
				break;

			case FeedbackManager.FEEDBACK_SENT:
				mFeedbackEdit.setText("");
				saveUnsentFeedback();
				break;
			}
		}
	};
}
