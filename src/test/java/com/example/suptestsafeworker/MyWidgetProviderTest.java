/*
 * Tests the home-screen widget by creating one through Robolectric's AppWidgetManager shadow and
 * clicking the check-in button in its inflated view. A successful tap must store a check-in, mark
 * pending alerts answered, save a window end, start AlertService and broadcast CHECKIN_UPDATED so
 * an open dashboard reloads its last check-in and countdown. A failed tap must still broadcast but
 * save no window end.
 */
package com.example.suptestsafeworker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The home-screen widget's check-in button. */
@RunWith(RobolectricTestRunner.class)
public class MyWidgetProviderTest {
    private Application app;
    private int userId;
    private View checkInButton;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        app = RuntimeEnvironment.getApplication();
        userId = TestApp.loggedInEngineer();
        prefs = app.getSharedPreferences("safeworker_prefs", Context.MODE_PRIVATE);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creates one widget for the provider from widget_layout; the button is then found in that
        // inflated view.
        int widgetId = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        checkInButton = widgets.getViewFor(widgetId).findViewById(R.id.checkInButton1);
    }

    /**
     * Scans every broadcast sent so far for the app's check-in update action.
     */
    private boolean checkInUpdatedSent() {
        return shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.example.suptestsafeworker.CHECKIN_UPDATED".equals(intent.getAction()));
    }

    @Test
    public void tapChecksInAndRefreshesOpenDashboard() throws Exception {
        // The dashboard is opened first so the broadcast has a live receiver; "Never" shows its
        // first load finished with no check-ins.
        EngineerDashboardActivity dashboard = Robolectric.buildActivity(EngineerDashboardActivity.class).setup().get();
        TextView lastCheckIn = dashboard.findViewById(R.id.lastCheckInTextView);
        TestApp.waitFor(() -> "Never".contentEquals(lastCheckIn.getText()));
        TestApp.addAlert(userId, "Are you safe?", "pending");
        // Clears services started by the dashboard so the next started service is the one the
        // widget starts.
        shadowOf(app).clearStartedServices();

        checkInButton.performClick();
        TestApp.waitFor(() -> "Check-in successful".equals(ShadowToast.getTextOfLatestToast()));

        // Both toasts must have been shown, with the success toast last.
        assertTrue(ShadowToast.showedToast("Widget Check-In triggered!"));
        assertEquals("1", TestApp.query("SELECT COUNT(*) FROM checkins WHERE user_id = ? AND latitude IS NULL", userId));
        assertEquals("checked", TestApp.query("SELECT status FROM alerts WHERE user_id = ?", userId));
        assertTrue(prefs.getLong("checkin_end_time", 0) > 0);
        assertEquals(AlertService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(checkInUpdatedSent());
        String stored = TestApp.query("SELECT MAX(checkin_time) FROM checkins") + ".0";
        TestApp.waitFor(() -> stored.contentEquals(lastCheckIn.getText()));
        // Two seconds after the refresh the countdown must tick from the new window, showing 1:59
        // rather than a full 2:00:00.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(((TextView) dashboard.findViewById(R.id.checkInCountdownText)).getText().toString().startsWith("1:59:"));
    }

    @Test
    public void failedCheckInStoresNoWindowButStillBroadcasts() {
        TestApp.withDatabaseDown(() -> {
            checkInButton.performClick();
            // The widget's own tap toast may come first, so the wait keeps polling until the
            // database error becomes the latest toast.
            TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Database error: "));
        });
        assertFalse(prefs.contains("checkin_end_time"));
        assertTrue(checkInUpdatedSent());
    }
}
