package com.rennofen.mobile.auth;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

/**
 * The main screen that displays the token and a sync button.
 *
 */
public class TokenGeneratorActivity extends Activity {
    private static final String TAG = "TokenGeneratorActivity";
    public static boolean pressedBack = false;  
    private String token;

	/**
     * all our GUI elements
     */
    private ViewFlipper mTokenView;
    private Button mSyncButton;
    private Button mClipBoardButton;
    private ProgressBar mTimeRemainingProgress;

    /**
     * receives the token and progress broadcasts of the token generator
     */
    private BroadcastReceiver mListener;

    /**
     * a toast to tell the user that we're syncing
     */
    private Toast syncToast;

    public void setToken(String token)
    {
        this.token = token;
    }
    
    /**
     * Called when the activity starts up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.token_generator);
        mTokenView = findViewById(R.id.token);
        mSyncButton = findViewById(R.id.sync_button);
        mClipBoardButton = findViewById(R.id.copy_clipboard);
        mTimeRemainingProgress = findViewById(R.id.time_remaining);

        mSyncButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                sync();
            }
        });
        
        mClipBoardButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                copyToClipboard();
            }
        });
        
        mListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // These action strings must match the ones TokenGeneratorService broadcasts.
                if ("com.rennofen.mobile.auth.TOKEN_GENERATED".equals(intent.getAction())) {
                    onTokenGenerated(intent.getStringExtra("token"));
                } else if ("com.rennofen.mobile.auth.TOKEN_PROGRESS".equals(intent.getAction())) { 
                    onTokenProgress(intent.getIntExtra("progress", 0));
                }
            }
        };
    }


    /**
     * Update the time remaining progress bar
     * @param progress the percentage (between 0 and 100) of the token's time that has elapsed
     */
    protected void onTokenProgress(int progress) {
        // progress is the elapsed percentage, but the bar shows time remaining. For example, 30
        // becomes 70, and anything over 100 clamps to 0. A missing extra arrives as 0, which shows
        // a full bar.
        mTimeRemainingProgress.setProgress(Math.max(100 - progress, 0));
    }


	/**
     * Get and setup a toast. Reuse one if one is already present.
     *
     * @param text
     * @param duration
     * @return a toast showing the given text
     */
    private Toast getToast(CharSequence text, int duration) {
        // A single toast is reused. Cancelling it first makes a new message replace the visible
        // one instead of queueing behind it.
        if (syncToast != null) {
            syncToast.cancel();
            syncToast.setText(text);
            syncToast.setDuration(duration);
        } else {
            syncToast = Toast.makeText(this, text, duration);
        }
        return syncToast;
    }

    /**
     * Try to sync the time with the server if a network connection is available, and tell
     * the widget to restart its token generation.
     */
    protected void sync() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo() returns null when there is no network, so both the null case and
        // the not-connected case show the error.
        if (cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isConnected()) {
            getToast(getText(R.string.error_network_unavailable), Toast.LENGTH_SHORT).show();
        } else {
            getToast(getText(R.string.sync_message), Toast.LENGTH_SHORT).show();
			SyncTimeTask task = new SyncTimeTask(this.getApplicationContext());
			task.execute();
			Intent intentAppSetup = new Intent("com.rennofen.mobile.auth.APP_SETUP");
        	// The widget provider handles APP_SETUP by restarting its alarms and showing a fresh
        	// token.
        	sendOrderedBroadcast(intentAppSetup, null);
        }
    }
    
    /**
     * Copy the code to the clipboard manager
     */
    protected void copyToClipboard() {
        android.text.ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // This holds the formatted token and is null until the first token arrives.
        clipboard.setText(token);
        getToast(getText(R.string.clipboard_message), Toast.LENGTH_SHORT).show();
    }
    /**
     * Update the token display
     * @param token
     */
    protected void onTokenGenerated(String token) {
        Log.i(TAG, "Received generated token");

        int currentIndex = mTokenView.getDisplayedChild();
        TextView currentTextView = (TextView) mTokenView.getChildAt(currentIndex);

        // The flipper alternates children, and the index wraps past the last one (with 2 children,
        // 1 -> 0). The new token goes into the hidden child before showNext(), so the switch
        // reveals it.
        int nextIndex = (currentIndex + 1) % mTokenView.getChildCount();
        TextView textView = (TextView) mTokenView.getChildAt(nextIndex);
        textView.setText(KeyUtil.formatKey(token));
        
        // keep the token for the copy to clipboard button.
        setToken(KeyUtil.formatKey(token));
        
        // An empty or blank token sends the user to RestoreActivity. finish() does not return, so
        // the flip below still runs.
        if (token == null || token.trim().length() == 0) {
            finish();
            startActivity(new Intent(this, RestoreActivity.class));
        }

        // An empty current child means nothing has been shown yet, so the first token appears
        // without a transition.
        boolean animate = currentTextView != null && currentTextView.getText().length() != 0;
        if (!animate) {
            // this is the first token being generated so show it without animation
            Animation inAnim = mTokenView.getInAnimation();
            Animation outAnim = mTokenView.getOutAnimation();
            mTokenView.setInAnimation(null);
            mTokenView.setOutAnimation(null);
            // The finally block puts the saved animations back even if showNext() throws, so later
            // tokens still animate.
            try {
                mTokenView.showNext();
            } finally {
                mTokenView.setInAnimation(inAnim);
                mTokenView.setOutAnimation(outAnim);
            }
        } else {
            mTokenView.showNext();
        }
    }
    
    
    
    

    /**
     * super is not called, so this activity stays alive under MenuActivity. The static flag is set
     * here and never cleared in this class.
     */
    public void onBackPressed() {
    	// new intent that will open the menu activity
    	Intent intent = new Intent(this, MenuActivity.class);
    	// start the menuActivity
    	startActivity(intent);
    	// remember that the back button was pressed.
        pressedBack = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered here and unregistered in onPause, so the two calls always
        // pair. Unregistering a receiver that was never registered would throw.
        IntentFilter filter = new IntentFilter("com.rennofen.mobile.auth.TOKEN_GENERATED");
        filter.addAction("com.rennofen.mobile.auth.TOKEN_PROGRESS");
        registerReceiver(mListener, filter);
        startService(new Intent(this, TokenGeneratorService.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Generation runs only while the screen is in front. Stopping the service ends its loop
        // through onDestroy.
        stopService(new Intent(this, TokenGeneratorService.class));
        unregisterReceiver(mListener);
    }
}
