package com.rennofen.mobile.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * The launcher's screen: a menu to the code screen, setup and restore. With a stored key it opens
 * the code screen straight away, unless the user came here by pressing back on it.
 */
public class MenuActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu);

        findViewById(R.id.token_button).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                TokenGeneratorActivity.pressedBack = false;
                open(TokenGeneratorActivity.class);
            }
        });
        findViewById(R.id.setup_button).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                open(SetupActivity.class);
            }
        });
        findViewById(R.id.restore_button).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                open(RestoreActivity.class);
            }
        });

        if (getSharedPreferences("system", MODE_PRIVATE).contains("secret_key") && !TokenGeneratorActivity.pressedBack) {
            open(TokenGeneratorActivity.class);
        }
    }

    private void open(Class<? extends Activity> screen) {
        startActivity(new Intent(this, screen));
    }
}
