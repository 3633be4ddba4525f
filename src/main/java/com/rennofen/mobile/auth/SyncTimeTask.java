package com.rennofen.mobile.auth;

import android.content.Context;
import android.util.Log;

/**
 * Asks the server for its time and stores "time_offset": the server's time minus the device's,
 * in milliseconds. On failure the old offset stays.
 */
public class SyncTimeTask extends ServerCall {
    private static final String TAG = "SyncTimeTask";

    public SyncTimeTask(Context context) {
        super(context, "time");
    }

    @Override
    protected String[] doInBackground(String... fields) {
        String[] answer = super.doInBackground(fields);
        if (answer != null) {
            try {
                long offset = Long.parseLong(answer[0].trim()) - System.currentTimeMillis();
                context.getSharedPreferences("system", Context.MODE_PRIVATE).edit().putLong("time_offset", offset).commit();
            } catch (RuntimeException e) {
                Log.e(TAG, "unreadable server time", e);
            }
        }
        return answer;
    }
}
