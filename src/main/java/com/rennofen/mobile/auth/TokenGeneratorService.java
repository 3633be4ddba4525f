package com.rennofen.mobile.auth;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.rennofen.tokengenerator.Token;
import com.rennofen.tokengenerator.TokenGenerator;

import java.util.Date;

/**
 * A service that continually generates tokens and sends messages to the main
 * GUI. Also updates the countdown timer of how long this token is valid.
 */
public class TokenGeneratorService extends IntentService {
	/**
	 * tag for logging
	 */
	private static final String TAG = "TokenGenerator";

	/**
	 * the interval in milliseconds at which to send TOKEN_PROGRESS messages that display the time
	 * remaining of the current token
	 */
	private static final int PROGRESS_INTERVAL = 1000;

	/**
	 * when true we're running so we can generate tokens
	 */
	private volatile boolean running;

	public TokenGeneratorService() {
		super("Trion Token Generator");
	}


	/**
	 * Prepare for generating tokens
	 */
	public void onCreate() {
		super.onCreate();
		running = true;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		running = false;
	}


	/**
	 * Generate token and then sleep until the next token should be generated.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// The loop ends when onDestroy clears running or when no token can be made. Each intent
		// occupies the IntentService worker thread until then.
		while (running) {
			Token token = generateToken();
			if (token != null) {
				Intent event = new Intent("com.rennofen.mobile.auth.TOKEN_GENERATED");
				event.setPackage(getPackageName());
				event.putExtra("token", token.getTokenString());
				event.putExtra("expiration", token.getExpirationTime());
				sendBroadcast(event);
				waitForNextToken(token);
			} else {
				running = false;
			}
		}
	}

	/**
	 * Update progress bar for the current token and then sleep until the next token should be generated.
	 * @param token
	 */
	private void waitForNextToken(Token token) {
		try {
			// we're not showing the full token expiration time
			// we are only showing the last 30 seconds of the token so we need to add
			// additional "progress" to the bar
			long start = token.getExpirationTime() - 30000L;
			int duration = (int) (token.getExpirationTime() - start);
			while (running) {
				long now = System.currentTimeMillis();
				int progress = (int)(now - start);
				Intent event = new Intent("com.rennofen.mobile.auth.TOKEN_PROGRESS");
				event.setPackage(getPackageName());
				event.putExtra("token", token.getTokenString());
				event.putExtra("expiration", token.getExpirationTime());
				event.putExtra("progress", progress * 100 / duration);
				sendBroadcast(event);

				// One final broadcast is sent after expiry, then control returns so the next token
				// is generated. The sleep means that can lag expiry by up to a second.
				if (now > token.getExpirationTime()) {
					break;
				}
				Thread.sleep(PROGRESS_INTERVAL);
			}
		} catch (InterruptedException e) {
			Log.e(TAG, "Interrupted while waiting for next token");
		}
	}

	private Token generateToken() {
		Log.i(TAG, "Generating token...");
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("system", MODE_PRIVATE);

		Token token = null;
		try {
			// A missing or undecryptable key yields a null token, which stops the generation loop.
			String key = KeyUtil.decrypt(getApplicationContext(), prefs.getString("secret_key", null));
			if (key == null) {
				Log.e(TAG, "Cannot find key to generate token with.");
			} else {
				long offset = prefs.getLong("time_offset", 0L);
				TokenGenerator tg = new TokenGenerator();
				tg.setDrift(offset);
				tg.setKey(key.getBytes("ASCII"));
				token = tg.generateToken();

				if (Log.isLoggable(TAG, Log.DEBUG)) {
					// compute all timestamps to see when this expires etc
					long now = System.currentTimeMillis();
					Log.d(TAG, "Time "+now);
					Log.d(TAG, "Time "+new Date(now));
					Log.d(TAG, "Time w/ offset "+(now+offset));
					Log.d(TAG, "Time w/ offset "+new Date(now + offset));
					Log.d(TAG, "Time w/ offset GMT "+new Date(now + offset).toGMTString());
					Log.d(TAG, "Drift "+offset);
					Log.d(TAG, "Expiration time "+token.getExpirationTime());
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
