/*
 * Runs sync, setup and restore against a local HTTP server that AuthServer starts on port 8080
 * before each test and stops after it. AsyncTask work is sent to a paused executor, so a click
 * only queues the server call. finishCalls then runs it and delivers the result to the screen.
 * Stored keys are checked by decrypting the "secret_key" preference.
 */
package com.rennofen.mobile.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.rennofen.mobile.auth.widget.MobileAuthWidgetProvider;
import com.sun.net.httpserver.HttpServer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.AuthServer;

/** Sync, setup and restore against the server stand-in at the auth_server_url setting. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("system", Context.MODE_PRIVATE);
    /**
     * The paused executor holds every task until runAll, which lets each test choose when the
     * network call happens.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = AuthServer.start(8080);
        // Routes ServerCall.execute to the paused executor instead of running it at once.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void stopServer() {
        // Stopping with no delay frees the port for the next test's server.
        server.stop(0);
    }

    /** Runs the server calls that the screen started, then what they hand back to it. */
    private void finishCalls() {
        // The order matters. doInBackground runs first and posts onPostExecute to the main looper.
        // Idling before that would leave the result undelivered.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String storedKey() throws Exception {
        // Without a stored key, getString gives null, and decrypt answers null.
        return KeyUtil.decrypt(app, prefs.getString("secret_key", null));
    }

    private void clickSync() {
        TokenGeneratorActivity screen = Robolectric.buildActivity(TokenGeneratorActivity.class).setup().get();
        screen.findViewById(R.id.sync_button).performClick();
        finishCalls();
    }

    @Test
    public void syncStoresTheServerTimeOffset() {
        // A large offset is seeded first, so a value that was never overwritten fails the
        // assertion below.
        prefs.edit().putLong("time_offset", 123456789L).commit();
        clickSync();
        assertEquals(app.getString(R.string.sync_message), ShadowToast.getTextOfLatestToast());
        // The server runs on this machine's clock, so a freshly stored offset is close to zero.
        // Under 5000 ms shows it was replaced.
        assertTrue(Math.abs(prefs.getLong("time_offset", 123456789L)) < 5000);
    }

    @Test
    public void syncWithoutNetworkSaysSoAndKeepsTheOffset() {
        prefs.edit().putLong("time_offset", 5L).commit();
        // With no active network, the sync must report the error and leave the old offset.
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        clickSync();
        assertEquals(app.getString(R.string.error_network_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(5L, prefs.getLong("time_offset", 0));
    }

    private SetupActivity setup() {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        setup.findViewById(R.id.setup_button).performClick();
        finishCalls();
        return setup;
    }

    @Test
    public void setupStoresANewKeyEachTimeAndTheWidgetShowsItsCodes() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The widget exists before setup, so the APP_SETUP broadcast from storeKey reaches its
        // provider.
        int widget = widgets.createWidget(MobileAuthWidgetProvider.class, R.layout.mobile_auth_appwidget);
        SetupActivity setup = setup();
        String first = storedKey();
        assertTrue(((TextView) setup.findViewById(R.id.setup_result)).getText().toString().startsWith("Serial: "));

        setup();
        // A second setup must store a different key, not reuse the first.
        assertNotEquals(first, storedKey());
        // The widget shows a formatted code, which means storeKey's broadcast started it.
        String code = ((TextView) widgets.getViewFor(widget).findViewById(R.id.security_code)).getText().toString();
        assertTrue(code, code.matches("\\d{4}-\\d{4}"));
    }

    private RestoreActivity restore(String serial, String restoreCode) {
        RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class).setup().get();
        ((TextView) restore.findViewById(R.id.serial)).setText(serial);
        ((TextView) restore.findViewById(R.id.restore_code)).setText(restoreCode);
        restore.findViewById(R.id.restore_button).performClick();
        finishCalls();
        return restore;
    }

    @Test
    public void restoreBringsBackTheKeyOfASetupAndRefusesAWrongCode() throws Exception {
        String shown = ((TextView) setup().findViewById(R.id.setup_result)).getText().toString();
        String key = storedKey();
        // The serial and restore code are taken from the setup_done text, which is the only place
        // setup shows them.
        Matcher setup = Pattern.compile("Serial: (\\S+)\nRestore code: (\\S+)").matcher(shown);
        assertTrue(shown, setup.find());
        // Clearing the preferences means a restored key can only have come from the server.
        prefs.edit().clear().commit();

        // Appending a character makes the restore code wrong while keeping the serial valid.
        RestoreActivity refused = restore(setup.group(1), setup.group(2) + "X");
        assertEquals(app.getString(R.string.restore_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(refused.isFinishing());
        // A refused restore must store nothing.
        assertNull(prefs.getString("secret_key", null));

        RestoreActivity restored = restore(setup.group(1), setup.group(2));
        assertEquals(key, storedKey());
        assertTrue(restored.isFinishing());
        // A successful restore finishes the screen and opens the code screen.
        assertEquals(TokenGeneratorActivity.class.getName(), AppTest.nextStarted());
    }
}
