/*
 * Robolectric tests of the menu, the code screen with its service broadcasts, the clipboard copy
 * and KeyUtil, all run against the app's "system" preferences. Shared helpers read a screen's
 * visible texts, take the next started activity's class and compute the code that KEY should show.
 * WidgetTest and ServerJobsTest reuse these helpers, so they are package-visible.
 */
package com.rennofen.mobile.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.rennofen.tokengenerator.TokenGenerator;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Both the stored key, through SetupActivity.storeKey, and expectedCode use this key, so the
     * code a screen or widget shows can be recomputed here.
     */
    static final String KEY = "K3Y0F20LETTERSDIGITS";
    private static final String TOKEN_GENERATED = "com.rennofen.mobile.auth.TOKEN_GENERATED";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void notBackYet() {
        // pressedBack is static, and the menu's automatic opening depends on it, so a value left
        // by one test would change the next.
        TokenGeneratorActivity.pressedBack = false;
    }

    /** The texts that the screen shows. */
    static List<String> screen(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden group's children are skipped as well, even when they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        // The type test is repeated on each pass, so a leaf view runs the loop zero times.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    static String nextStarted() {
        // This consumes the next entry of the shadow's queue of started activities. With none
        // queued, getComponent fails on null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    /** The shown form of the code that KEY gives, with this drift, for the interval ending at expiration. */
    static String expectedCode(long drift, long expiration) throws Exception {
        TokenGenerator generator = new TokenGenerator();
        generator.setKey(KEY.getBytes("ASCII"));
        generator.setDrift(drift);
        // One millisecond before expiration is the last moment of the interval that ends there.
        // For example, an expiration of 60000 with a base time of 59999 picks the interval the
        // service showed.
        generator.setBaseTime(expiration - 1);
        return KeyUtil.formatKey(generator.generateToken().getTokenString());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheMenuOrWithAKeyTheCodeScreen() throws Exception {
        // The activity is resolved from the package's launch intent, so the test checks whichever
        // activity the manifest declares as the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity menu = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Screen: " + screen(menu));
        assertTrue(screen(menu).containsAll(Arrays.asList("Code", "Setup", "Restore")));
        // With no stored key, the menu must not open the code screen by itself.
        assertNull(shadowOf(app).getNextStartedActivity());

        SetupActivity.storeKey(app, KEY);
        // pressedBack is false from the @Before method, so a stored key makes the menu open the
        // code screen at once.
        Robolectric.buildActivity(MenuActivity.class, launch).setup();
        assertEquals(TokenGeneratorActivity.class.getName(), nextStarted());
    }

    @Test
    public void codeScreenShowsTheServiceCodesAndStopsItOnLeaving() throws Exception {
        SetupActivity.storeKey(app, KEY);
        // Ninety seconds of server offset, which expectedCode later applies as the same drift.
        app.getSharedPreferences("system", Context.MODE_PRIVATE).edit().putLong("time_offset", 90000L).commit();
        ActivityController<TokenGeneratorActivity> screen = Robolectric.buildActivity(TokenGeneratorActivity.class).setup();
        assertEquals(TokenGeneratorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Robolectric does not run the started service, so the test builds and starts it itself.
        ServiceController<TokenGeneratorService> service = Robolectric.buildService(TokenGeneratorService.class).create().startCommand(0, 1);
        // The expiration extra of this broadcast fixes which interval the expected code is
        // computed for.
        Intent generated = awaitBroadcast(TOKEN_GENERATED);
        awaitBroadcast("com.rennofen.mobile.auth.TOKEN_PROGRESS");
        // Idling the main looper delivers the queued broadcasts to the screen's receivers.
        idle();

        String shown = ((TextView) ((ViewFlipper) screen.get().findViewById(R.id.token)).getCurrentView()).getText().toString();
        assertEquals(expectedCode(90000L, generated.getLongExtra("expiration", 0)), shown);
        assertTrue(shown, shown.matches("\\d{4}-\\d{4}"));
        assertTrue(((ProgressBar) screen.get().findViewById(R.id.time_remaining)).getProgress() > 0);

        // Pausing the screen must stop the service, which is read as the next stopped service.
        screen.pause();
        assertEquals(TokenGeneratorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }

    private Intent awaitBroadcast(String action) throws InterruptedException {
        // The loop polls 200 times at 50 ms, which gives up after about 10 s.
        for (int i = 0; i < 200; i++) {
            // The loop iterates over a copy, so a broadcast recorded meanwhile can't disturb it.
            for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + action);
    }

    @Test
    public void copyPutsTheShownCodeOnTheClipboard() {
        TokenGeneratorActivity screen = Robolectric.buildActivity(TokenGeneratorActivity.class).setup().get();
        // The token is sent without the service, so only the screen's receiver and formatting are
        // tested.
        app.sendBroadcast(new Intent(TOKEN_GENERATED).putExtra("token", "12345678"));
        idle();
        screen.findViewById(R.id.copy_clipboard).performClick();
        assertEquals("1234-5678", ((ClipboardManager) app.getSystemService(Activity.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals(app.getString(R.string.clipboard_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backOpensTheMenuWhichStaysUntilTheCodeScreenIsPicked() {
        SetupActivity.storeKey(app, KEY);
        TokenGeneratorActivity screen = Robolectric.buildActivity(TokenGeneratorActivity.class).setup().get();
        screen.onBackPressed();
        // Back is handled by opening the menu, not by finishing the code screen.
        assertFalse(screen.isFinishing());
        assertEquals(MenuActivity.class.getName(), nextStarted());

        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // The key is still stored, but pressedBack now holds the menu open.
        assertNull("the menu stays", shadowOf(app).getNextStartedActivity());
        menu.findViewById(R.id.token_button).performClick();
        assertEquals(TokenGeneratorActivity.class.getName(), nextStarted());
        // Picking the code button clears the flag again, so a later menu start would auto-open.
        assertFalse(TokenGeneratorActivity.pressedBack);
    }

    @Test
    public void noOrBlankCodeClosesTheScreenForRestore() {
        // formatKey returns null and blank codes unchanged. For each of them, the screen must give
        // up and send the user to restore.
        for (String blank : new String[] {null, " "}) {
            ActivityController<TokenGeneratorActivity> screen = Robolectric.buildActivity(TokenGeneratorActivity.class).setup();
            app.sendBroadcast(new Intent(TOKEN_GENERATED).putExtra("token", blank));
            idle();
            assertTrue(screen.get().isFinishing());
            assertEquals(RestoreActivity.class.getName(), nextStarted());
            // Pausing stops this round's service before the next screen is built.
            screen.pause();
        }
    }

    @Test
    public void keyUtilFormatsCodesAndDecryptsOnlyWhatItEncrypted() throws Exception {
        assertEquals("1234-5678", KeyUtil.formatKey("12345678"));
        assertNull(KeyUtil.formatKey(null));
        assertEquals(" ", KeyUtil.formatKey(" "));

        String stored = KeyUtil.encrypt(app, KEY);
        // The stored text must not be the plain key.
        assertNotEquals(KEY, stored);
        assertEquals(KEY, KeyUtil.decrypt(app, stored));
        assertNull(KeyUtil.decrypt(app, null));
        try {
            // A short Base64 text that encrypt never produced must raise GeneralSecurityException
            // rather than return text.
            KeyUtil.decrypt(app, "AAAA");
            fail("decrypted what it never encrypted");
        } catch (GeneralSecurityException expected) {
        }
    }
}
