/*
 * Robolectric tests of the engineer dashboard against the database, with a saved session created
 * in setUp. open() builds the activity, waits until the last check-in label is filled as a sign
 * the first query answered, then drops the activities started so far. Tests press the check-in and
 * SOS buttons with raw touch events, advance the main looper's clock to move the countdown and the
 * SOS hold timer, and read the window end that the dashboard saves as "checkin_end_time" in
 * "safeworker_prefs".
 */
package com.example.suptestsafeworker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.suptestsafeworker.data.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The engineer's dashboard. */
@RunWith(RobolectricTestRunner.class)
public class EngineerDashboardActivityTest {
    /**
     * One hour in milliseconds, used to place and check window ends.
     */
    private static final long HOUR_MS = 60 * 60 * 1000L;
    private static final String[] CALL_PERMISSION = {Manifest.permission.CALL_PHONE};

    private Application app;
    private int userId;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        app = RuntimeEnvironment.getApplication();
        userId = TestApp.loggedInEngineer();
        // A different preferences file from the session's; the check-in window end is kept here.
        prefs = app.getSharedPreferences("safeworker_prefs", Context.MODE_PRIVATE);
    }

    private EngineerDashboardActivity open() {
        EngineerDashboardActivity dashboard = Robolectric.buildActivity(EngineerDashboardActivity.class).setup().get();
        // The label stays empty until the last check-in query answers, then shows a timestamp or
        // "Never".
        TestApp.waitFor(() -> text(dashboard, R.id.lastCheckInTextView).length() > 0);
        // After this, nextStartedActivity returns only what the test itself triggers.
        TestApp.clearStartedActivities();
        return dashboard;
    }

    private static String text(EngineerDashboardActivity dashboard, int id) {
        return ((TextView) dashboard.findViewById(id)).getText().toString();
    }

    /**
     * Sends one raw touch event at (0, 0); pairing DOWN with UP, CANCEL or a clock advance models
     * a tap, an aborted touch or a held press, and recycle returns the event to its pool.
     */
    private static void touch(View view, int action) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void idleFor(Duration duration) {
        // Moves the looper clock forward and runs everything that became due, which drives
        // countdown ticks and the SOS hold timer with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private String lastCheckInInDatabase() throws Exception {
        // The query returns the time without a fraction while the label shows it with ".0", as the
        // first test shows, so ".0" is appended to compare them.
        return TestApp.query("SELECT MAX(checkin_time) FROM checkins WHERE user_id = ?", userId) + ".0";
    }

    /**
     * The tint marks the phase: #2E7D32 at 1:00 or more left, #F9A825 by 0:59 and #D32F2F by 0:29,
     * as the resume test walks through.
     */
    private void assertCountdown(EngineerDashboardActivity dashboard, String shown, String colour) {
        ProgressBar bar = dashboard.findViewById(R.id.checkInProgressBar);
        assertTrue(text(dashboard, R.id.checkInCountdownText).startsWith(shown));
        assertEquals(Color.parseColor(colour), bar.getProgressTintList().getDefaultColor());
    }

    @Test
    public void opensWithUserLastCheckInFullCountdownAndPermissionRequests() throws Exception {
        // A check-in inserted directly gives the label a known stored value to show.
        TestApp.update("INSERT INTO checkins (user_id, checkin_time) VALUES (?, '2026-12-18 08:30:00')", userId);
        EngineerDashboardActivity dashboard = open();

        assertEquals("User ID: " + userId + " | Username: alice", text(dashboard, R.id.userInfoTextView));
        assertEquals("2026-12-18 08:30:00.0", text(dashboard, R.id.lastCheckInTextView));
        // No window end is saved yet, so the countdown shows the full two hours, 7200 seconds,
        // which is also the bar's progress.
        assertCountdown(dashboard, "2:00:00", "#2E7D32");
        assertEquals(7200, ((ProgressBar) dashboard.findViewById(R.id.checkInProgressBar)).getProgress());

        // All three permissions are asked for in one request on open; denying each must produce
        // one toast per permission.
        ShadowActivity.PermissionsRequest request = shadowOf(dashboard).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE,
                Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        int denied = PackageManager.PERMISSION_DENIED;
        dashboard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{denied, denied, denied});
        assertTrue(ShadowToast.showedToast("Location permission denied - GPS will not be sent with check-ins."));
        assertTrue(ShadowToast.showedToast("Call permission denied!"));
        assertTrue(ShadowToast.showedToast("Notification permission denied!"));
    }

    @Test
    public void checkInButtonStoresCheckInClearsAlertsAndStartsNewWindow() throws Exception {
        // Granting location makes the check-in try a location lookup before storing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TestApp.addAlert(userId, "Are you safe?", "pending");
        EngineerDashboardActivity dashboard = open();
        assertEquals("Never", text(dashboard, R.id.lastCheckInTextView));
        // Clears services started while opening, so the asserts below see only the stop and start
        // the check-in causes.
        shadowOf(app).clearStartedServices();
        // Lower bound for the new window end, which is set when the result arrives some time after
        // the touch.
        long touched = ShadowSystem.currentTimeMillis();

        View button = dashboard.findViewById(R.id.checkInButton);
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        TestApp.waitFor(() -> "Check-in successful".equals(ShadowToast.getTextOfLatestToast()));

        // Play services is missing here, so the location lookup fails and the row has no location.
        assertEquals("1", TestApp.query("SELECT COUNT(*) FROM checkins WHERE user_id = ? AND latitude IS NULL", userId));
        // The check-in also marks the user's pending alert answered.
        assertEquals("checked", TestApp.query("SELECT status FROM alerts WHERE user_id = ?", userId));
        String lastCheckIn = lastCheckInInDatabase();
        TestApp.waitFor(() -> lastCheckIn.equals(text(dashboard, R.id.lastCheckInTextView)));
        long windowEnd = prefs.getLong("checkin_end_time", 0);
        assertTrue(windowEnd >= touched + 2 * HOUR_MS && windowEnd <= ShadowSystem.currentTimeMillis() + 2 * HOUR_MS);
        assertCountdown(dashboard, "2:00:00", "#2E7D32");
        // The check-in stops AlertService and then starts it again.
        assertEquals(AlertService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(AlertService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void checkInFailuresAndCancelledTouchStartNoWindow() throws Exception {
        EngineerDashboardActivity dashboard = open();
        View button = dashboard.findViewById(R.id.checkInButton);

        // A cancelled touch must not count as a press: after half a second and an idle looper
        // there is no row and no toast.
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_CANCEL);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", TestApp.query("SELECT COUNT(*) FROM checkins"));
        assertNull(ShadowToast.getLatestToast());

        // With the database unreachable, the error toast appears and no window end is saved, so a
        // failed check-in never restarts the countdown.
        TestApp.withDatabaseDown(() -> {
            touch(button, MotionEvent.ACTION_DOWN);
            touch(button, MotionEvent.ACTION_UP);
            TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        });
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Database error: "));
        assertFalse(prefs.contains("checkin_end_time"));
        assertEquals("0", TestApp.query("SELECT COUNT(*) FROM checkins"));
    }

    @Test
    public void checkInWithLocationStoresCoordinates() throws Exception {
        // Calls the located overload directly, taking latitude, longitude, accuracy for accuracy_m
        // and an epoch-millisecond fix time, since the button path stores no location here.
        boolean[] stored = new boolean[1];
        DatabaseHelper.getInstance(app).checkIn(userId, 51.5074, -0.1278, 4.5f, 1_700_000_000_000L,
                (success, message) -> stored[0] = success);
        TestApp.waitFor(() -> stored[0]);
        // Coordinates come back with six decimals and the fix time as a datetime, so both column
        // scale and time conversion are checked.
        assertEquals("51.507400 -0.127800 4.5 2023-11-14 22:13:20", TestApp.query(
                "SELECT CONCAT_WS(' ', latitude, longitude, accuracy_m, location_time) FROM checkins WHERE user_id = ?", userId));
    }

    @Test
    public void countdownResumesChangesColourAndResetsAtExpiry() {
        // A saved end one hour and thirty seconds ahead; the dashboard resumes it instead of
        // starting a full window.
        prefs.edit().putLong("checkin_end_time", ShadowSystem.currentTimeMillis() + HOUR_MS + 30_000).apply();
        EngineerDashboardActivity dashboard = open();
        assertCountdown(dashboard, "1:00:", "#2E7D32");

        // After 31 seconds under an hour remains, so the text drops to 0:59 and the tint changes.
        idleFor(Duration.ofSeconds(31));
        assertCountdown(dashboard, "0:59:", "#F9A825");
        // Thirty minutes more leaves 0:29 and the third colour.
        idleFor(Duration.ofMinutes(30));
        assertCountdown(dashboard, "0:29:", "#D32F2F");

        // Thirty more minutes passes the end: the saved end is removed and a fresh full window is
        // shown.
        idleFor(Duration.ofMinutes(30));
        assertCountdown(dashboard, "2:00:00", "#2E7D32");
        assertFalse(prefs.contains("checkin_end_time"));
    }

    @Test
    public void sosHeldThreeSecondsVibratesThenCalls() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        EngineerDashboardActivity dashboard = open();
        Vibrator vibrator = (Vibrator) dashboard.getSystemService(Context.VIBRATOR_SERVICE);

        // A held SOS press vibrates during the hold and starts the call intent once three seconds
        // have passed.
        touch(dashboard.findViewById(R.id.sosButton), MotionEvent.ACTION_DOWN);
        idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(vibrator).isVibrating());
        idleFor(Duration.ofSeconds(1));

        Intent call = TestApp.nextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel", call.getData().getScheme());
        // Only the digits of the tel: number are compared, so any formatting in the dialled number
        // does not matter.
        assertEquals("01632960000", call.getData().getSchemeSpecificPart().replaceAll("\\D", ""));
    }

    @Test
    public void sosWithoutPermissionOrReleasedEarlyPlacesNoCall() {
        EngineerDashboardActivity dashboard = open();
        Vibrator vibrator = (Vibrator) dashboard.getSystemService(Context.VIBRATOR_SERVICE);
        View sos = dashboard.findViewById(R.id.sosButton);

        // Without CALL_PHONE, a full three-second hold asks for that permission instead of
        // calling.
        touch(sos, MotionEvent.ACTION_DOWN);
        idleFor(Duration.ofSeconds(3));
        assertArrayEquals(CALL_PERMISSION, shadowOf(dashboard).getLastRequestedPermission().requestedPermissions);
        assertNull(TestApp.nextStartedActivity());
        touch(sos, MotionEvent.ACTION_UP);

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // With the permission, releasing after two seconds stops the vibration and cancels the
        // pending call, even three seconds later.
        touch(sos, MotionEvent.ACTION_DOWN);
        idleFor(Duration.ofSeconds(2));
        touch(sos, MotionEvent.ACTION_UP);
        assertFalse(shadowOf(vibrator).isVibrating());
        idleFor(Duration.ofSeconds(3));
        assertNull(TestApp.nextStartedActivity());
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void testingButtonOpensTestingPageAndBackCloses() {
        EngineerDashboardActivity dashboard = open();
        // The button only starts TestingActivity by intent; the test starts that intent itself to
        // check the loaded page and the back button.
        dashboard.findViewById(R.id.testingButton).performClick();

        TestingActivity testing = (TestingActivity) TestApp.start(TestApp.nextStartedActivity());
        assertEquals("https://safeworker.example/testing",
                shadowOf((WebView) testing.findViewById(R.id.webView)).getLastLoadedUrl());
        testing.findViewById(R.id.btnBack).performClick();
        assertTrue(testing.isFinishing());
    }
}
