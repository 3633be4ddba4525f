package com.rennofen.mobile.auth.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;

import com.rennofen.mobile.auth.KeyUtil;
import com.rennofen.mobile.auth.R;
import com.rennofen.mobile.auth.SetupActivity;
import com.rennofen.mobile.auth.TokenGeneratorActivity;
import com.rennofen.tokengenerator.Token;
import com.rennofen.tokengenerator.TokenGenerator;

import java.util.Date;

/**
 * The WidgetProvider for the HomeScreen Widget.
 * The widget generates tokens itself and uses alarms: one to request a new token when the
 * current one expires and a repeating one to update the progress bar every second.
 * Production of tokens on the widget will be started when:
 * - the widget is enabled
 * - an APP_SETUP broadcast is received (for example when pressing SYNC)
 */
public class MobileAuthWidgetProvider extends AppWidgetProvider {
	
	/**
	 * tag for logging
	 */
	private static final String TAG = "MobileAuthWidget";
	
	/**
	 * currentToken string.
	 * Shown again on every progress update.
	 */
	private static String currentToken;
	
	
	@Override
	public void onEnabled(Context context) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "Enabling mobile auth widget.");
		}
		
		// generate a new token for the newly enabled widget.
		Token token = generateToken(context);
		
		if(token != null){
			// set alarm for updating widget when token expires.
			// RTC is used, so the widget is not updated while the device is sleeping.
			AlarmManager am =(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	        Intent intent = new Intent("com.rennofen.mobile.auth.REQUEST_TOKEN");
	        // Both alarms use request code 0 but different actions, so they are separate
	        // PendingIntents. onDisabled rebuilds the same action and code to cancel each one.
	        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
	        am.set(AlarmManager.RTC, token.getExpirationTime(), pi);
			
			// setting up an alarm to repeat every second to update the progress of the progressbar
			AlarmManager amProgress = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intentProgressUpdate = new Intent("com.rennofen.mobile.auth.PROGRESS_UPDATE");
			PendingIntent piProgressUpdate = PendingIntent.getBroadcast(context, 0, intentProgressUpdate, 0);
			// This repeats every 1000 ms from now. With RTC it does not wake a sleeping device, so
			// updates pause until it wakes.
			amProgress.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 1000, piProgressUpdate);
			
			// Let's have an immediate Token Request and Progress Update.
	    	onRequestToken(context);
	    	onProgressUpdate(context);
		}
	}
	
	@Override
	public void onDisabled(Context context) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "Disabling mobile auth widget.");
		}
        AlarmManager am =(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.rennofen.mobile.auth.REQUEST_TOKEN");
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        am.cancel(pi);
        
        // stop alarm for updating progress bar
    	AlarmManager amProgress = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	Intent intentProgressUpdate = new Intent("com.rennofen.mobile.auth.PROGRESS_UPDATE");
    	PendingIntent piProgressUpdate = PendingIntent.getBroadcast(context, 0, intentProgressUpdate, 0);
    	amProgress.cancel(piProgressUpdate);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// A null intent or action, and any other action, goes to the standard widget dispatch.
		if (intent!= null && intent.getAction() != null)
		{
			if(intent.getAction().equals("com.rennofen.mobile.auth.REQUEST_TOKEN"))
			{
				onRequestToken(context);
			}
			else if (intent.getAction().equals("com.rennofen.mobile.auth.PROGRESS_UPDATE"))
			{
				onProgressUpdate(context);
			}
			else if (intent.getAction().equals("com.rennofen.mobile.auth.APP_SETUP"))
			{
				// Disabling then enabling cancels the old alarms and sets new ones from the
				// current key and offset. onEnabled already requests a token when one can be made,
				// so this call repeats it.
				onDisabled(context);
				onEnabled(context);
				onRequestToken(context);
			}
			else {
				super.onReceive(context, intent);	
			}
		}
		else {
			super.onReceive(context, intent);
		}
	}    
    
    /**
     * Handle the progress update of the progress bar
     * @param context
     */
    private void onProgressUpdate(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    	ComponentName thisWidget = new ComponentName(context, MobileAuthWidgetProvider.class);

        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        if (appWidgetIds!= null) {
        	onUpdateProgress(context, appWidgetManager, appWidgetIds);
        }
    }

    /**
     * Main hook to handle updates. This calculates the progress percentage depending on the
     * current time and the expiration time of the generated token
     * @param context
     * @param appWidgetManager
     * @param appWidgetIds
     */
    private void onUpdateProgress(Context context,
            AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	
    	// generate a token to get the expiration time of the current one
		Token token = generateToken(context);
		if (token != null) {
			long start = token.getExpirationTime() - 30000L;
			long now = System.currentTimeMillis();
			int progress = (int)(now - start);
			int duration = (int) (token.getExpirationTime() - start);
			// This uses the same 30 s window as the service. Example: 12 s left gives prog 60, so
			// the bar shows 40.
			int prog = progress * 100 / duration;
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.mobile_auth_appwidget);
			
			// show the last generated token
			if(currentToken != null)
			{
				// currentToken is static and null after a process restart, so the text is left as
				// is until onUpdate sets it.
				rv.setTextViewText(R.id.security_code, KeyUtil.formatKey(currentToken));
			}
			
			// update progress
			rv.setProgressBar(R.id.time_remaining, 100, Math.max(100 - prog, 0), false);
            for (int i=0; i<appWidgetIds.length; i++) {
                appWidgetManager.partiallyUpdateAppWidget(appWidgetIds[i], rv);
            }
		} else {
            for (int i=0; i<appWidgetIds.length; i++) {
                RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.mobile_auth_appwidget);
				// update progress
				rv.setProgressBar(R.id.time_remaining, 100, Math.max(100, 0), false);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetIds[i], rv);
            }
		}
    }


    /**
     * Generate token for Request Token Alarm
     * Method used for generating and displaying Tokens from a Pending Intent send from this provider
     * @param context
     */
    private void onRequestToken(Context context) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Requested new token");
        }
        
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    	ComponentName thisWidget = new ComponentName(context, MobileAuthWidgetProvider.class);

        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        if (appWidgetIds!= null) {
        	onUpdate(context, appWidgetManager, appWidgetIds);
        }
	}

    /**
     * Main hook to handle updates. This shows the "Setup" button when no token can be
     * generated, otherwise it shows the latest token and sets the alarm for the next one.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	
    	// generate a new token
		Token token = generateToken(context);
		if (token != null) {
            for (int i=0; i<appWidgetIds.length; i++) {
                RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.mobile_auth_appwidget);
				// This is stored so each one-second progress update can repaint the token text.
				currentToken = token.getTokenString();
				rv.setTextViewText(R.id.security_code, KeyUtil.formatKey(currentToken));

                Intent intent = new Intent(context, TokenGeneratorActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

                rv.setOnClickPendingIntent(R.id.riftWidget, pendingIntent);

                appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
                
                // update the progress bar for the new token
                onProgressUpdate(context);
                
                
    			// ALARM for requesting a new token when the current one expires
    			AlarmManager am =(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	        Intent intentSetAlarm = new Intent("com.rennofen.mobile.auth.REQUEST_TOKEN");
    	        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intentSetAlarm, 0);
    	        // A PendingIntent with the same action and request code replaces the earlier
    	        // alarm, so only one expiry alarm stays pending.
    	        am.set(AlarmManager.RTC, token.getExpirationTime(), pi);
            }
		} else {
            for (int i=0; i<appWidgetIds.length; i++) {
                RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.mobile_auth_appwidget);
                // With no usable key the widget shows the setup text, and a tap opens
                // SetupActivity instead of the token screen.
                rv.setTextViewText(R.id.security_code, context.getText(R.string.setup_button));

                Intent intent = new Intent(context, SetupActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

                rv.setOnClickPendingIntent(R.id.riftWidget, pendingIntent);

                appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
            }
		}
    }

    /**
     * Generate a token from the stored secret key and time offset.
     * @param context
     * @return the generated token, or null if no token could be generated
     */
    private Token generateToken(Context context) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Generating token...");
        }
        
        SharedPreferences prefs = context.getSharedPreferences("system", Context.MODE_PRIVATE);
        Token token = null;
        try {
            String key = KeyUtil.decrypt(context, prefs.getString("secret_key", null));
            if (key == null) {
                Log.e(TAG, "Cannot find key to generate token with.");
            } else {
                long offset = prefs.getLong("time_offset", 0L);
                TokenGenerator tg = new TokenGenerator();
                tg.setDrift(offset);
                tg.setKey(key.getBytes("ASCII"));
                token = tg.generateToken();
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    // compute all timestamps for debugging
                    long now = System.currentTimeMillis();
                    Log.d(TAG, "Time " + now);
                    Log.d(TAG, "Time " + new Date(now));
                    Log.d(TAG, "Time w/ offset " + (now + offset));
                    Log.d(TAG, "Time w/ offset " + new Date(now + offset));
                    Log.d(TAG, "Time w/ offset GMT " + new Date(now + offset).toGMTString());
                    Log.d(TAG, "Drift " + offset);
                    Log.d(TAG, "Expiration time " + token.getExpirationTime());
                    Log.d(TAG, "Expiration time " + new Date(token.getExpirationTime()));
                    Log.d(TAG, "Token " + token.getTokenString());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot generate token", e);
            token = null;
        }
		return token;
    }
    
}
