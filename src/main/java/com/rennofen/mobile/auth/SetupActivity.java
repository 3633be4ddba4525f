package com.rennofen.mobile.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Sets up a new authenticator: the server makes it, the key is stored and the serial and restore
 * code are shown for the user to keep.
 */
public class SetupActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup);
        final TextView result = findViewById(R.id.setup_result);

        findViewById(R.id.setup_button).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                new ServerCall(SetupActivity.this, "setup") {
                    @Override
                    protected void onPostExecute(String[] answer) {
                        // serial, restore code, key
                        if (answer == null || answer.length < 3) {
                            Toast.makeText(context, R.string.error_network_unavailable, Toast.LENGTH_SHORT).show();
                        } else {
                            storeKey(context, answer[2]);
                            result.setText(getString(R.string.setup_done, answer[0], answer[1]));
                        }
                    }
                }.execute();
            }
        });
    }

    /**
     * Stores the key encrypted and tells the widget to start with it.
     */
    static void storeKey(Context context, String key) {
        context.getSharedPreferences("system", Context.MODE_PRIVATE).edit().putString("secret_key", KeyUtil.encrypt(context, key)).commit();
        context.sendBroadcast(new Intent("com.rennofen.mobile.auth.APP_SETUP"));
    }
}
