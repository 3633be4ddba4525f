/*
 * Tests the home-screen widget through MobileAuthWidgetProvider. With a stored key, it keeps two
 * alarms: a token alarm that triggers at the shown code's expiration, and a progress alarm every
 * second. Without a key, it offers setup. The PhoneLauncher shadow makes partial updates change
 * the existing views, the way a launcher does, so a progress update does not wipe the shown code.
 */
package com.rennofen.mobile.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.rennofen.mobile.auth.widget.MobileAuthWidgetProvider;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.PhoneLauncher.class)
public class WidgetTest {
    /** Like a phone's launcher: a full update replaces the widget's views, a partial one changes them. */
    @Implements(AppWidgetManager.class)
    public static class PhoneLauncher extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            // Reapplying onto the current view keeps whatever a partial update does not touch.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));

    private int enabledWidget() {
        // Full updates rebuild the views, so a stale view can't hide a missing full update.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        int id = widgets.createWidget(MobileAuthWidgetProvider.class, R.layout.mobile_auth_appwidget);
        // The enabled broadcast goes straight to a new provider instance, which starts the widget
        // as the system would on its first placement.
        new MobileAuthWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        return id;
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        // Idling delivers the broadcast to the provider's receiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shownText(int id) {
        return ((TextView) widgets.getViewFor(id).findViewById(R.id.security_code)).getText().toString();
    }

    /** Checks both alarms are set and the widget shows the code that the token alarm ends. */
    private String assertShowsCodeWithAlarms(int id, long offset) throws Exception {
        Map<String, ScheduledAlarm> byAction = new HashMap<>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Alarms are keyed by their intent's action, so two alarms with one action count once.
            // A size of 2 therefore means two distinct actions.
            byAction.put(shadowOf(alarm.operation).getSavedIntent().getAction(), alarm);
        }
        assertEquals(2, byAction.size());
        // The progress alarm repeats every 1000 ms.
        assertEquals(1000L, byAction.get("com.rennofen.mobile.auth.PROGRESS_UPDATE").interval);

        // The token alarm triggers when the shown code expires, so its trigger time fixes the
        // interval the expected code must come from.
        assertEquals(AppTest.expectedCode(offset, byAction.get("com.rennofen.mobile.auth.REQUEST_TOKEN").triggerAtTime), shownText(id));
        return shownText(id);
    }

    @Test
    public void withAKeyItShowsCodesOnItsAlarmsAndOpensTheCodeScreen() throws Exception {
        SetupActivity.storeKey(app, AppTest.KEY);
        int id = enabledWidget();
        String first = assertShowsCodeWithAlarms(id, 0);
        assertTrue(((ProgressBar) widgets.getViewFor(id).findViewById(R.id.time_remaining)).getProgress() > 0);

        // a server 30 s ahead: the next code
        app.getSharedPreferences("system", Context.MODE_PRIVATE).edit().putLong("time_offset", 30000L).commit();
        // REQUEST_TOKEN makes the widget read the new offset and show a fresh code.
        send("com.rennofen.mobile.auth.REQUEST_TOKEN");
        assertNotEquals(first, assertShowsCodeWithAlarms(id, 30000L));

        send("com.rennofen.mobile.auth.PROGRESS_UPDATE");
        // The widget's click opens the code screen while a key is stored.
        widgets.getViewFor(id).performClick();
        assertEquals(TokenGeneratorActivity.class.getName(), AppTest.nextStarted());
    }

    @Test
    public void disablingCancelsBothAlarmsAndAppSetupRestartsThem() throws Exception {
        SetupActivity.storeKey(app, AppTest.KEY);
        int id = enabledWidget();
        new MobileAuthWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        // Disabling cancels both alarms, so none remain scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // APP_SETUP, which storeKey also sends, must bring back the code and both alarms.
        send("com.rennofen.mobile.auth.APP_SETUP");
        assertShowsCodeWithAlarms(id, 0);
    }

    @Test
    public void withoutAKeyItOffersSetup() {
        int id = enabledWidget();
        // Without a key, the widget shows the setup button's label and schedules no alarms.
        // Clicking it opens setup.
        assertEquals(app.getString(R.string.setup_button), shownText(id));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        widgets.getViewFor(id).performClick();
        assertEquals(SetupActivity.class.getName(), AppTest.nextStarted());
    }
}
