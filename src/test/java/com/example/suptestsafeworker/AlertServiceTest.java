/*
 * Robolectric tests drive AlertService through a ServiceController against the database that
 * TestApp connects to. Each test seeds a logged-in engineer and alerts with SQL, sends start
 * commands, then idles the main looper until the alert notification appears or disappears,
 * checking the looping alarm sound, the vibration pattern and the wake lock on the way. The media
 * player shadow hands each player it creates to a field, so assertions see the newest one.
 * Teardown destroys the service even in tests that already destroyed it.
 */
package com.example.suptestsafeworker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;

import com.example.suptestsafeworker.data.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

/** The alarm sounds while the session user's latest alert is pending. */
@RunWith(RobolectricTestRunner.class)
public class AlertServiceTest {
    /**
     * A lookup by this id returning null means no alert notification is posted.
     */
    private static final int ALERT_NOTIFICATION_ID = 2;

    private int userId;
    private MediaPlayer alarmSound;
    private ServiceController<AlertService> controller;
    private NotificationManager notifications;
    private Vibrator vibrator;

    @Before
    public void setUp() throws Exception {
        // Must run first: it empties the tables and drops the session singleton, so the engineer
        // added next gets a fresh session.
        TestApp.reset();
        userId = TestApp.loggedInEngineer();
        // The tone's length, for Robolectric's media player, which does not decode audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Each new player overwrites the field, so after a stop and a later poll it points at the
        // newer player; the stop test saves the earlier one before stopping.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> alarmSound = player);
        Context app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // Only onCreate runs here; each test chooses when onStartCommand runs, and the start ids
        // 1, 2, 3 just tell successive commands apart.
        controller = Robolectric.buildService(AlertService.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private Notification alertNotification() {
        return shadowOf(notifications).getNotification(ALERT_NOTIFICATION_ID);
    }

    /**
     * The three signs of an alarm are sound playing, vibrator running and alert notification
     * posted; all three must be off.
     */
    private void assertSilent() {
        assertFalse(alarmSound.isPlaying());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertNull(alertNotification());
    }

    @Test
    public void pendingAlertSoundsAlarmUntilUserChecksIn() throws Exception {
        TestApp.addAlert(userId, "Are you safe?", "pending");
        // The foreground notification is checked straight after the command, before any poll
        // result has been handled.
        controller.startCommand(0, 1);
        Notification foreground = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Alert Service", foreground.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Monitoring for alerts", foreground.extras.getString(Notification.EXTRA_TEXT));

        // The poll's answer is delivered on the main looper, so the test idles it until the
        // notification is posted.
        TestApp.waitFor(() -> alertNotification() != null);
        assertEquals("Alert", alertNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Are you safe?", alertNotification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                notifications.getNotificationChannel(alertNotification().getChannelId()).getImportance());
        assertTrue(alarmSound.isPlaying());
        assertTrue(alarmSound.isLooping());
        assertTrue(shadowOf(vibrator).isVibrating());
        // The pattern means no delay, 1000 ms on, 1000 ms off; repeat index 0 loops the whole
        // pattern until cancelled.
        assertArrayEquals(new long[]{0, 1000, 1000}, shadowOf(vibrator).getPattern());
        assertEquals(0, shadowOf(vibrator).getRepeat());

        boolean[] checkedIn = new boolean[1];
        // After the check-in succeeds, the next start command polls again and, finding no pending
        // alert, must silence sound, vibration and notification.
        DatabaseHelper.getInstance(controller.get()).checkIn(userId, (success, message) -> checkedIn[0] = success);
        TestApp.waitFor(() -> checkedIn[0]);
        controller.startCommand(0, 2);
        TestApp.waitFor(() -> alertNotification() == null);
        assertSilent();
    }

    @Test
    public void stopCommandNoAlertAndDestroyLeaveItSilent() throws Exception {
        // With no alert at all, the poll ends by cancelling the vibrator, which is the event the
        // test waits for before asserting silence.
        controller.startCommand(0, 1);
        TestApp.waitFor(() -> shadowOf(vibrator).isCancelled());
        assertSilent();

        TestApp.addAlert(userId, "Are you safe?", "pending");
        controller.startCommand(0, 2);
        TestApp.waitFor(() -> alertNotification() != null);
        MediaPlayer stopped = alarmSound;
        // The stop action releases the player within the command itself, so its state is already
        // END with no looper idling.
        controller.withIntent(new Intent(AlertService.ACTION_STOP_ALARM)).startCommand(0, 3);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(stopped).getState());
        assertSilent();

        // The alert is still pending in the database, so a later poll raises it again; destroy
        // must then release the player, stop vibration, remove the notification and release the
        // wake lock.
        TestApp.waitFor(() -> alertNotification() != null);
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(alarmSound).getState());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertNull(alertNotification());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void pollAnsweredAfterDestroyLeavesItSilent() throws Exception {
        TestApp.addAlert(userId, "Are you safe?", "pending");
        controller.startCommand(0, 1);
        TestApp.waitFor(() -> alertNotification() != null);
        // Starts a second poll whose answer gets posted to the main looper.
        controller.startCommand(0, 2);
        // The new poll's answer waits on the main looper while the service is destroyed.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(20);
        // Destroying while that answer is still queued checks that a late result cannot restart
        // the alarm on a dead service.
        controller.destroy();
        // Delivers the queued answer only after destroy.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(vibrator).isVibrating());
        assertNull(alertNotification());
    }
}
