/*
 * Runs as a foreground service that polls the database every 15 seconds for the session user's
 * latest alert, and sounds a looping alarm with vibration and a full-screen notification while
 * that alert's status is "pending". onCreate builds the player, wake lock, single-thread
 * scheduler, database helper and vibrator. onStartCommand enters the foreground and schedules
 * polling, and each poll result either starts the alarm or tears it down. isAlarmActive and
 * alarmSound are shared between the poll path, the stop action and onDestroy, which releases
 * everything.
 */
package com.example.suptestsafeworker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.example.suptestsafeworker.data.DatabaseHelper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AlertService extends Service {
    private static final String TAG = "AlertService";
    private static final String CHANNEL_ID = "AlertServiceChannel";
    private static final String ALERT_CHANNEL_ID = "AlertChannel";
    private static final int NOTIFICATION_ID = 1;

    private static final int ALERT_NOTIFICATION_ID = 2;
    /**
     * Partial lock keeps the CPU running so scheduled polls continue with the screen off; acquired
     * in onStartCommand and released in onDestroy if still held.
     */
    private PowerManager.WakeLock wakeLock;
    private ScheduledExecutorService scheduler;
    /**
     * Kept ready between alarms: stopAlarm replaces it with a newly created player after stopping,
     * and onDestroy releases it and sets it to null.
     */
    private MediaPlayer alarmSound;
    /**
     * Set by startAlarm and cleared by stopAlarm; onAlertReceived checks it so repeated "pending"
     * polls do not restart sound and vibration.
     */
    private boolean isAlarmActive = false;
    private DatabaseHelper databaseHelper;
    private Vibrator vibrator; // Vibrator for vibration

    /**
     * Sent as the intent action to onStartCommand to silence a ringing alarm without stopping the
     * service.
     */
    public static final String ACTION_STOP_ALARM = "com.example.suptestsafeworker.ACTION_STOP_ALARM";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "AlertService onCreate");

        alarmSound = MediaPlayer.create(this, R.raw.alarm_sound);
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlertService::WakeLock");

        scheduler = Executors.newSingleThreadScheduledExecutor();
        databaseHelper = DatabaseHelper.getInstance(this);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE); // Initialize Vibrator here
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "AlertService onStartCommand");

        // With START_STICKY the system may restart the service with a null intent, so the action
        // is read only when an intent is present.
        if (intent != null && ACTION_STOP_ALARM.equals(intent.getAction())) {
            stopAlarm();
            int userId = SessionManager.getInstance(this).getUserId();
            restartAlertMonitoring(userId);
        }

        // Reached on every start command, the stop action included, so the service stays in the
        // foreground with its low-importance status notification.
        startForeground(NOTIFICATION_ID, createNotification());
        if (!wakeLock.isHeld()) {
            // 10*60*1000 = 600,000 ms; the lock lapses on its own after that even if onDestroy
            // never runs.
            wakeLock.acquire(10*60*1000L);  // Keep the wake lock for 10 minutes or until the service is destroyed
        }


        int userId = SessionManager.getInstance(this).getUserId();
        startAlertPolling(userId);

        // Asks the system to recreate the service after it is killed, which is why a null intent
        // is handled above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification createNotification() {
        createNotificationChannel();
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Alert Service")
                .setContentText("Monitoring for alerts")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Alert Service Channel",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationChannel alertChannel = new NotificationChannel(
                    ALERT_CHANNEL_ID,
                    "Alert Channel",
                    NotificationManager.IMPORTANCE_HIGH
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
            manager.createNotificationChannel(alertChannel);
        }
    }

    private void startAlertPolling(int userId) {
        Log.d(TAG, "Starting alert polling for user: " + userId);
        // Initial delay 0 runs the first check at once, then every 15 seconds on the scheduler's
        // single thread; the task repeats until the scheduler is shut down.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                checkForAlerts(userId);
            }
        }, 0, 15, TimeUnit.SECONDS);
    }

    private void checkForAlerts(int userId) {
        Log.d(TAG, "Checking for alerts for user: " + userId);
        // The result comes back through the callback rather than a return value, so every decision
        // about the alarm is made inside onResult.
        databaseHelper.getLatestAlert(userId, new DatabaseHelper.AlertCallback() {
            @Override
            public void onResult(String alertMessage, String status) {
                Log.d(TAG, "Alert check result - Message: " + alertMessage + ", Status: " + status);
                // A poll answered after onDestroy shut the scheduler down must not sound the alarm.
                if (scheduler.isShutdown()) {
                    return;
                }
                if ("pending".equals(status)) {  // Only activate alarm if status is "pending"
                    onAlertReceived(alertMessage);
                } else {
                    stopAlarm();  // Stop alarm and vibration if status is not pending
                }
            }
        });
    }

    private void onAlertReceived(String alertMessage) {
        Log.d(TAG, "Alert received: " + alertMessage);
        // The notification is posted again on every pending poll even while the alarm is already
        // ringing, replacing the earlier one under the same ID.
        if (!isAlarmActive) {
            startAlarm();
        }
        showAlertNotification(alertMessage);
    }

    private void startAlarm() {
        Log.d(TAG, "Starting alarm");

        // Play the alarm sound
        if (alarmSound != null && !alarmSound.isPlaying()) {
            alarmSound.setLooping(true);
            alarmSound.start();
        }

        // Start vibration pattern in loop
        long[] pattern = {0, 1000, 1000};  // 0ms delay, 1000ms vibrate, 1000ms pause

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Use VibrationEffect for Android 8.0+ (API 26+)
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));  // 0 = loop indefinitely
        } else {
            // Fallback for older versions (before API 26)
            vibrator.vibrate(pattern, 0);  // 0 = loop indefinitely
        }

        isAlarmActive = true;
    }

    /**
     * Runs on every non-pending poll, on the stop action and in onDestroy; each step checks its
     * own state first, so when nothing is ringing it only cancels vibration and the alert
     * notification.
     */
    public void stopAlarm() {
        Log.d(TAG, "Stopping alarm");
        if (alarmSound != null && alarmSound.isPlaying()) {
            // A stopped MediaPlayer cannot start again without being prepared, so it is released
            // and replaced with a newly created player ready for the next startAlarm.
            alarmSound.stop();
            alarmSound.release();
            alarmSound = MediaPlayer.create(this, R.raw.alarm_sound);
        }

        if (vibrator != null) {
            vibrator.cancel();  // Stop the vibration
        }

        isAlarmActive = false;
        clearNotifications();  // Clear the alert notification
    }

    private void clearNotifications() {
        // Code to clear or dismiss notifications
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(ALERT_NOTIFICATION_ID);  // Cancel the notification by ID
        }
    }

    private void restartAlertMonitoring(int userId) {
        Log.d(TAG, "Restarting alert monitoring after alarm stop.");
        startAlertPolling(userId);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "AlertService onDestroy");
        super.onDestroy();
        // Released first, so stopAlarm does not prepare a fresh player only for it to be dropped.
        if (alarmSound != null) {
            alarmSound.release();
            alarmSound = null;
        }
        // Runs before the scheduler is shut down; a poll still in flight that calls back after
        // this sees the shutdown and is ignored.
        stopAlarm();
        // The timed lock may already have expired after 10 minutes, and releasing a lock that is
        // not held throws, hence the check.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (scheduler != null && !scheduler.isShutdown()) {
            // shutdownNow cancels the repeating poll and interrupts a check in progress;
            // isShutdown then returns true for any callback that arrives later.
            scheduler.shutdownNow();
        }
    }

    private void showAlertNotification(String alertMessage) {
        Log.d(TAG, "Showing alert notification: " + alertMessage);

        Intent fullScreenIntent = new Intent(this, EngineerDashboardActivity.class);
        // NEW_TASK is needed to start an activity from a service context, and CLEAR_TASK opens the
        // dashboard in a fresh task.
        fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every alert;
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(this, 0, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // On Android 8+ the channel's importance, not this priority, governs how it is shown, so
        // alerts go on the high-importance channel made with the service's own.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Alert")
                .setContentText(alertMessage)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setFullScreenIntent(fullScreenPendingIntent, true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(fullScreenPendingIntent)
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Same ID that clearNotifications cancels, so each new alert replaces the previous
        // notification and a non-pending poll removes it.
        notificationManager.notify(ALERT_NOTIFICATION_ID, notificationBuilder.build());
    }
}
