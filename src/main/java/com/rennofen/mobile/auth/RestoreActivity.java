/*
 * Reads a serial and restore code from two fields and, when the button is pressed, posts them to
 * the server's restore path as form fields. The first line of a nonempty answer is stored as the
 * key through SetupActivity.storeKey, which also tells the widget, and then the code screen
 * replaces this one.
 */
package com.rennofen.mobile.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Restores an authenticator's key from the server with its serial and restore code, then opens
 * the code screen.
 */
public class RestoreActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restore);
        final TextView serial = findViewById(R.id.serial);
        final TextView restoreCode = findViewById(R.id.restore_code);

        findViewById(R.id.restore_button).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                new ServerCall(RestoreActivity.this, "restore") {
                    @Override
                    protected void onPostExecute(String[] answer) {
                        // Null means the call could not be made or was refused. An empty array
                        // means the server answered with no lines. In both cases the screen stays
                        // open for another try.
                        if (answer == null || answer.length == 0) {
                            Toast.makeText(context, R.string.restore_failed, Toast.LENGTH_SHORT).show();
                        } else {
                            SetupActivity.storeKey(context, answer[0]);
                            startActivity(new Intent(context, TokenGeneratorActivity.class));
                            finish();
                        }
                    }
                }.execute("serial", serial.getText().toString(), "restore_code", restoreCode.getText().toString());
            }
        });
    }
}
