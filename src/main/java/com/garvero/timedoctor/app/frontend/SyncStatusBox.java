package com.garvero.timedoctor.app.frontend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.service.managers.ModelManager;
import com.garvero.timedoctor.service.model.ModelConstants;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.webclient.WebClientReachability;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* Views used to show current Time Doctor service status when unable to contact
* the webserver (e.g., due to incompatible client or network unavailability).
 */
public class SyncStatusBox extends LinearLayout {
    
    private TextView syncStatusBoxTextView = null;
    private ImageButton syncStatusBoxCloseButton = null;
    
    public SyncStatusBox(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initComponent();
    }

    private void initComponent() {

        inflate(getContext(), R.layout.sync_status_box, this);

        syncStatusBoxTextView = (TextView) findViewById(R.id.syncStatusBoxTextView);
        syncStatusBoxCloseButton = (ImageButton) findViewById(R.id.syncStatusBoxCloseButton);
        syncStatusBoxCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                toggle(false);
            }
        });

    }

    /**
     * Sync stop and sync-not-allowed events recompute the box with message type 0.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch(action) {
                case ModelManager.MODELS_STOPPED_SYNCING:
                case ModelManager.MODELS_SYNCING_NOT_ALLOWED:
                    updateMessage();
                    break;
            }
        }
    };

    /**
     * The system connectivity broadcast acts only when networking is back, with type 11 so that a
     * failed last sync does not by itself force the box open.
     */
    private BroadcastReceiver broadcastReceiverReachability = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch(action) {
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    if (WebClientReachability.isNetworkingAvailable()) {
                        updateMessage(11);
                    }
                    break;
            }
        }
    };

    public void updateMessage() {
        updateMessage(0);
    }
    
    // Determine whether or not to show the view and update its contents.
    public void updateMessage(int messageType) {
        // Each check below can override the message and visibility decided before it, so the
        // unreachable message wins over the offline one.
        String message = getResources().getString(R.string.syncStatusBoxError);
        boolean statusToDisplay = false;
        
        // Check app state to see if content needs to be updated; if so, toggle
        // view so that users are aware of new message they should read.
        if(UserModel.instance().isInOfflineMode()) {
            message = getResources().getString(R.string.syncStatusBoxOffline);
            
            // Offline mode shows the box only when a login mode is set and is not the initial
            // offline login; a null login mode keeps it hidden.
            statusToDisplay = UserModel.instance().loginMode() != null &&
                    UserModel.instance().loginMode() != ModelConstants.LOGIN_MODE_OFFLINE_INITIAL;
        }
        
        // A failed last sync replaces the offline decision: it shows the box unless the type is
        // 11, and type 2 skips this check.
        if(!ModelManager.instance().getLastSyncStatus() &&
                messageType != 2) {
            
            statusToDisplay = messageType != 11;
        }

        // No network, or type 8, always shows the unreachable message.
        if (!WebClientReachability.isNetworkingAvailable() ||
                messageType == 8) {
            message = getResources().getString(R.string.syncStatusBoxUnreachable);
            statusToDisplay = true;
        }
        
        // These message types always show the box.
        if(messageType == 4 ||
                messageType == 7) {
            statusToDisplay = true;
        }
        
        boolean delayShowMessage = toggle(statusToDisplay);
        
        // If status changed on request, wait for animation to finish.
        Handler uiThread = new Handler();
        final String messageToDisplay = message;
        final boolean finalStatusToDisplay = statusToDisplay;
        
        // Text is delayed 500 ms only when toggle just hid the box; showing updates at once.
        final int delayMillis = delayShowMessage ? 500 : 0;
        uiThread.postDelayed(new Runnable() {
            @Override
            public void run() {
                displayMessageText(messageToDisplay, finalStatusToDisplay);
            }
        },delayMillis);
    }
    
    private void displayMessageText(String message, boolean statusToDisplay) {
        String linkText = getResources().getString(R.string.syncStatusBoxLearnMoreLink);
        String productLinkText = getResources().getString(R.string.syncStatusBoxProductLink);
        String linkAnchorText = getResources().getString(R.string.syncStatusBoxLearnMore);
        String createlinkAnchorText = getResources().getString(R.string.syncStatusBoxCreateAccount);
        
        syncStatusBoxTextView.setText(message);
        syncStatusBoxCloseButton.setVisibility(statusToDisplay ? View.VISIBLE : View.GONE);

        // A branded app does not display the "learn more" product link.
        if(!TimeDoctorApplication.isBranded()) {
            // The anchor text is compiled as a regular expression, and matches become links
            // prefixed with linkText.
            Linkify.addLinks(syncStatusBoxTextView, Pattern.compile(linkAnchorText), linkText);
        }
        
        // Returning an empty string makes each link's URL exactly productLinkText, ignoring the
        // matched text.
        Linkify.TransformFilter urlBlanker = new Linkify.TransformFilter() {
            @Override
            public final String transformUrl( Matcher matcher, String url ) {
                return "";
            }
        };
        
        Linkify.addLinks(syncStatusBoxTextView, Pattern.compile(createlinkAnchorText), productLinkText, null, urlBlanker);
    }
    
    /**
     * Change current view status and return whether or not the animation is 
     * currently running so that users can wait for it to finish before changing
     * other properties of the view or running some code after it is closed.
     * 
     * @return whether or not the animation is currently running.
     */
    private boolean toggle(boolean statusToDisplay) {
        
        // Showing returns false so the caller updates the text at once; only hiding a visible box
        // returns true.
        if(statusToDisplay && getVisibility() != View.VISIBLE) {
            setVisibility(VISIBLE);
        }
        
        if(!statusToDisplay && getVisibility() == VISIBLE) {
            setVisibility(View.GONE);
            
            return true;
        }
        
        return false;
    }

    public void setIsAutomatic(boolean isAutomatic) {
        if(isAutomatic) {
            // Watch for sync status changes.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ModelManager.MODELS_STOPPED_SYNCING);
            intentFilter.addAction(ModelManager.MODELS_SYNCING_NOT_ALLOWED);

            LocalBroadcastManager.getInstance(TimeDoctorApplication.context())
                    .registerReceiver(broadcastReceiver, intentFilter);

            IntentFilter intentFilterReachability = new IntentFilter();
            intentFilterReachability.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            // Registered on this view's context, not the local manager, so it must be unregistered
            // from the same context.
            getContext().registerReceiver(broadcastReceiverReachability, intentFilterReachability);
        } else {
            LocalBroadcastManager.getInstance(TimeDoctorApplication.context())
                    .unregisterReceiver(broadcastReceiver);
            // The reachability receiver is registered on the context, not locally.
            try {
                getContext().unregisterReceiver(broadcastReceiverReachability);
            } catch (IllegalArgumentException e) {
                // Not registered.
            }
        }
    }
}
