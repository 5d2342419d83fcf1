/*
 * Runs the engineer's dashboard. A tap on the check-in button records a check-in through
 * DatabaseHelper, adding the device's last known location when a location permission is held. A
 * three-second hold on the SOS button places a phone call. A successful check-in clears
 * notifications, restarts AlertService and starts a two-hour countdown whose end time is stored in
 * SharedPreferences, so the progress bar and h:mm:ss text can be rebuilt in onCreate, in onStart
 * or when the CHECKIN_UPDATED broadcast arrives. Database results come back through callbacks that
 * post to the UI thread before touching views.
 */
package com.example.suptestsafeworker;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.PhoneNumberUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.suptestsafeworker.data.DatabaseHelper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Locale;

public class EngineerDashboardActivity extends AppCompatActivity {
    // Permission request code
    private static final int REQUEST_PERMISSIONS_CODE = 100;
    /**
     * Request code used when a check-in finds no location permission; it differs from
     * REQUEST_PERMISSIONS_CODE, so onRequestPermissionsResult shows no denial toasts for it.
     */
    private static final int REQ_LOCATION = 200;

    private TextView userInfoText;
    private MaterialButton checkInButton;
    private DatabaseHelper databaseHelper;
    private TextView lastCheckInText;
    private Intent alertServiceIntent;
    private MaterialButton testingButton;
    private MaterialButton sosButton;
    /**
     * Main-looper handler shared by the SOS hold timer and the repeating vibration; ACTION_UP
     * clears every pending message on it, which stops both at once.
     */
    private Handler sosHandler = new Handler(Looper.getMainLooper());
    private Runnable sosVibrationRunnable;
    private static final String SOS_PHONE_NUMBER = "01632960000";

    private FusedLocationProviderClient fusedLocationClient;

    /**
     * The receiver reacts only to this action, re-reading the last check-in and the stored
     * countdown.
     */
    private static final String ACTION_CHECKIN_UPDATED = "com.example.suptestsafeworker.CHECKIN_UPDATED";

    // ---- Countdown UI ----
    private ProgressBar checkInProgressBar;
    private TextView checkInCountdownText;
    private CountDownTimer checkInTimer;

    // ---- Countdown persistence ----
    private static final String PREFS_NAME = "safeworker_prefs";
    /**
     * The absolute end time outlives the activity; a missing or non-positive value means no
     * countdown is running.
     */
    private static final String KEY_CHECKIN_END_TIME = "checkin_end_time"; // epoch ms
    private static final long CHECKIN_WINDOW_MS = 2 * 60 * 60 * 1000L; // 2h
    private static final long TICK_MS = 1000L;

    private SharedPreferences prefs;

    // ---- Countdown colors thresholds ----
    private static final long RED_THRESHOLD_MS   = 30 * 60 * 1000L; // <= 30 min
    /**
     * Comparisons are inclusive, so exactly 60 minutes left is amber and exactly 30 minutes is
     * red.
     */
    private static final long AMBER_THRESHOLD_MS = 60 * 60 * 1000L; // <= 1 hour (and > 30min -> Amber)

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_engineer_dashboard);

        testingButton = findViewById(R.id.testingButton);
        lastCheckInText = findViewById(R.id.lastCheckInTextView);
        userInfoText = findViewById(R.id.userInfoTextView);
        checkInButton = findViewById(R.id.checkInButton);
        sosButton = findViewById(R.id.sosButton);

        // Countdown UI
        checkInProgressBar = findViewById(R.id.checkInProgressBar);
        checkInCountdownText = findViewById(R.id.checkInCountdownText);

        // SharedPreferences + FusedLocationProviderClient for GPS
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Initialize countdown UI at full
        if (checkInProgressBar != null) {
            // Progress is counted in whole seconds, matching setCountdownUi, which converts the
            // milliseconds left into seconds.
            checkInProgressBar.setMax(2 * 60 * 60); // 7200 seconds
            checkInProgressBar.setProgress(2 * 60 * 60);
        }
        // Restores a running countdown from preferences or shows the full window; onStart repeats
        // this right after.
        resumeOrResetCountdownUi();

        testingButton.setOnClickListener(v -> {
            Intent intent = new Intent(EngineerDashboardActivity.this, TestingActivity.class);
            startActivity(intent);
        });

        SessionManager sessionManager = SessionManager.getInstance(this);
        String username = sessionManager.getUsername();
        int userId = sessionManager.getUserId();

        userInfoText.setText("User ID: " + userId + " | Username: " + username);
        databaseHelper = DatabaseHelper.getInstance(this);

        // Permission prompts are not awaited; the listeners and the alert service start whatever
        // the user answers.
        requestNecessaryPermissions();
        setupButtonListeners();
        updateLastCheckInTime();
        startAlertService();
    }

    // ---- Live updates via broadcast ----
    private final BroadcastReceiver checkInUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes both the label and the countdown, so a check-in recorded elsewhere also
            // restarts the displayed timer from the stored end time.
            if (intent != null && ACTION_CHECKIN_UPDATED.equals(intent.getAction())) {
                updateLastCheckInTime();
                resumeOrResetCountdownUi();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(ACTION_CHECKIN_UPDATED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 a runtime-registered receiver must declare whether it is exported;
            // NOT_EXPORTED limits it to broadcasts from this app.
            registerReceiver(checkInUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(checkInUpdateReceiver, filter);
        }
        updateLastCheckInTime();
        resumeOrResetCountdownUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is swallowed so onStop never crashes on it.
        try { unregisterReceiver(checkInUpdateReceiver); } catch (IllegalArgumentException ignored) { }
    }

    /**
     * Builds one batch request holding only the permissions not yet granted, so a user who already
     * granted everything sees no dialog.
     */
    private void requestNecessaryPermissions() {
        ArrayList<String> permissionsNeeded = new ArrayList<>();

        // Location
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        // Call
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.CALL_PHONE);
        }

        // Notifications (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[0]), REQUEST_PERMISSIONS_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_PERMISSIONS_CODE) {
            // grantResults[i] is the outcome for permissions[i]; each denied permission gets its
            // own toast, and granted ones stay silent.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                        Toast.makeText(this, "Location permission denied - GPS will not be sent with check-ins.", Toast.LENGTH_LONG).show();
                    }
                    if (Manifest.permission.CALL_PHONE.equals(permissions[i])) {
                        Toast.makeText(this, "Call permission denied!", Toast.LENGTH_SHORT).show();
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            Manifest.permission.POST_NOTIFICATIONS.equals(permissions[i])) {
                        Toast.makeText(this, "Notification permission denied!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the countdown so it stops ticking and updating views after the activity is gone.
        if (checkInTimer != null) checkInTimer.cancel();
        super.onDestroy();
    }

    private void setupButtonListeners() {
        // Check-In button: press animation + tap to check in
        checkInButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every event, so the button's normal click handling never
                // runs; the check-in fires here on ACTION_UP, while ACTION_CANCEL only restores
                // the scale.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        animateButton(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        animateButton(false);
                        if (event.getAction() == MotionEvent.ACTION_UP) performCheckIn();
                        break;
                }
                return true;
            }
        });

        // SOS Button: press-and-hold for 3 sec
        sosButton.setOnTouchListener(new View.OnTouchListener() {
            // Time of the latest ACTION_DOWN; the delayed check compares against it, so the call
            // needs a full three seconds since that press.
            private long sosPressStartTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        sosPressStartTime = System.currentTimeMillis();
                        startSosVibration(vibrator);
                        Toast.makeText(EngineerDashboardActivity.this, "Press and hold for 3 seconds", Toast.LENGTH_SHORT).show();
                        // ACTION_UP or ACTION_CANCEL removes this task, so releasing early, say at
                        // 2 s, means no call is made.
                        sosHandler.postDelayed(() -> {
                            if (System.currentTimeMillis() - sosPressStartTime >= 3000) {
                                initiateSosCall();
                            }
                        }, 3000);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // A null token removes every pending callback on sosHandler, both the call
                        // timer and the repeating vibration runnable.
                        sosHandler.removeCallbacksAndMessages(null);
                        stopSosVibration();
                        break;
                }
                return true;
            }
        });
    }

    // ====== Check-in with optional GPS ======
    private void performCheckIn() {
        int userId = SessionManager.getInstance(this).getUserId();

        boolean fineGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean coarseGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

        // Either fine or coarse permission is enough to read the last location. With neither, fine
        // location is requested and the check-in goes ahead at once without coordinates, rather
        // than waiting for the answer.
        if (!fineGranted && !coarseGranted) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQ_LOCATION);
            // proceed with null location if permission not granted
            databaseHelper.checkIn(userId, null, null, null, null,
                    (success, message) -> handleCheckInResult(success, message));
            return;
        }

        // getLastLocation is asynchronous and yields null when no fix is cached. Both the null
        // case and a failure fall back to a check-in with every location field null, so each tap
        // produces exactly one check-in attempt.
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(location -> {
                    if (location != null) {
                        sendCheckInWithLocation(userId, location);
                    } else {
                        databaseHelper.checkIn(userId, null, null, null, null,
                                (success, message) -> handleCheckInResult(success, message));
                    }
                })
                .addOnFailureListener(e -> {
                    databaseHelper.checkIn(userId, null, null, null, null,
                            (success, message) -> handleCheckInResult(success, message));
                });
    }

    private void sendCheckInWithLocation(int userId, Location location) {
        Double lat = location.getLatitude();
        Double lng = location.getLongitude();
        // Accuracy is sent only if the fix carries one; otherwise it is null, as in the
        // no-location path.
        Float acc = location.hasAccuracy() ? location.getAccuracy() : null;
        // Time of the fix in epoch milliseconds, not the time of the tap.
        Long t = location.getTime();
        databaseHelper.checkIn(userId, lat, lng, acc, t,
                (success, message) -> handleCheckInResult(success, message));
    }

    private void handleCheckInResult(boolean success, String message) {
        // The database callback may arrive off the main thread, so all UI and service work is
        // posted to it.
        runOnUiThread(() -> {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            if (success) {
                updateLastCheckInTime();
                clearActiveNotifications();
                // Stopping before starting restarts AlertService rather than sending another start
                // to the instance already running.
                stopAlertService();
                startAlertService();
                resetCheckInMessage();
                // Start a fresh 2-hour countdown window at full
                startTwoHourCountdownFromNow();
            }
        });
    }

    // Show an empty toast after 3 seconds
    private void resetCheckInMessage() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
        }, 3000);
    }

    private void clearActiveNotifications() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // cancelAll removes every notification this app has posted, not only the check-in
            // ones.
            notificationManager.cancelAll();
        }
    }

    private void updateLastCheckInTime() {
        int userId = SessionManager.getInstance(this).getUserId();
        // Looks up the session user's latest check-in asynchronously; a null result shows "Never".
        databaseHelper.getLastCheckInTime(userId, new DatabaseHelper.LastCheckInCallback() {
            @Override
            public void onResult(String lastCheckInTime) {
                runOnUiThread(() -> {
                    if (lastCheckInTime != null) {
                        lastCheckInText.setText(lastCheckInTime);
                    } else {
                        lastCheckInText.setText("Never");
                    }
                });
            }
        });
    }

    private void animateButton(boolean isPressed) {
        // Shrinks the button to 95% while pressed and restores full size on release or cancel.
        float scale = isPressed ? 0.95f : 1.0f;
        checkInButton.setScaleX(scale);
        checkInButton.setScaleY(scale);
    }

    private void startAlertService() {
        alertServiceIntent = new Intent(this, AlertService.class);
        // From Android 8, startForegroundService requires the started service to call
        // startForeground shortly afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(alertServiceIntent);
        } else {
            startService(alertServiceIntent);
        }
    }

    private void stopAlertService() {
        // Uses the intent from the last start; before any start there is nothing to stop.
        if (alertServiceIntent != null) stopService(alertServiceIntent);
    }

    // ====== Countdown: persist & resume ======
    private void startTwoHourCountdownFromNow() {
        // Example: now = 1,000,000 ms gives endTime = 1,000,000 + 7,200,000 = 8,200,000 ms.
        long endTime = System.currentTimeMillis() + CHECKIN_WINDOW_MS; // full 2h from now
        prefs.edit().putLong(KEY_CHECKIN_END_TIME, endTime).apply();
        startCountdownTo(endTime);
    }

    private void resumeOrResetCountdownUi() {
        long endTime = prefs.getLong(KEY_CHECKIN_END_TIME, 0L);
        // 0 is the default when nothing is stored: the full window is shown and no timer runs.
        if (endTime <= 0) {
            setCountdownUi(CHECKIN_WINDOW_MS); // show full, no timer yet
            return;
        }
        long remaining = endTime - System.currentTimeMillis();
        // An end time already in the past is removed, so later calls also see no countdown.
        if (remaining <= 0) {
            prefs.edit().remove(KEY_CHECKIN_END_TIME).apply();
            setCountdownUi(CHECKIN_WINDOW_MS); // reset to full on expiry
            return;
        }
        startCountdownTo(endTime);
    }

    private void startCountdownTo(long endTimeMs) {
        // The previous timer is cancelled first; otherwise two timers would update the same views.
        if (checkInTimer != null) checkInTimer.cancel();

        long remaining = endTimeMs - System.currentTimeMillis();
        // Clamped so an end time that has just passed shows zero instead of a negative value.
        if (remaining < 0) remaining = 0;

        setCountdownUi(remaining);

        checkInTimer = new CountDownTimer(remaining, TICK_MS) {
            @Override
            public void onTick(long millisUntilFinished) {
                setCountdownUi(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                // At zero the stored end time is cleared and the bar returns to full, matching the
                // expired branch in resumeOrResetCountdownUi.
                prefs.edit().remove(KEY_CHECKIN_END_TIME).apply(); // clear stored end time
                setCountdownUi(CHECKIN_WINDOW_MS);                 // back to full
            }
        }.start();
    }

    // Sets progress value + colored tint + h:mm:ss text
    private void setCountdownUi(long millisRemaining) {
        // Does nothing if either countdown view was not found in the layout.
        if (checkInProgressBar == null || checkInCountdownText == null) return;

        // Integer division truncates: 7,199,999 ms gives 7199 s, so progress is 7199 of 7200.
        long secondsRemaining = Math.max(0, millisRemaining / 1000);
        checkInProgressBar.setProgress((int) secondsRemaining);

        // Green > 1h, Amber <= 1h, Red <= 30m
        int color;
        // Example: 45 minutes left is 2,700,000 ms, which is above 1,800,000 but at most
        // 3,600,000, so the bar turns amber.
        if (millisRemaining <= RED_THRESHOLD_MS) {
            color = Color.parseColor("#D32F2F"); // Red
        } else if (millisRemaining <= AMBER_THRESHOLD_MS) {
            color = Color.parseColor("#F9A825"); // Amber/Yellow
        } else {
            color = Color.parseColor("#2E7D32"); // Engineer green
        }
        checkInProgressBar.setProgressTintList(ColorStateList.valueOf(color));
        checkInProgressBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#E6E6E6")));

        checkInCountdownText.setText(formatHms(millisRemaining));
    }

    private String formatHms(long millis) {
        long totalSeconds = Math.max(0, millis / 1000);
        // Example: 5,025,000 ms is 5025 s, giving h = 1, m = 1425 / 60 = 23, s = 45, and the text
        // 1:23:45.
        long h = totalSeconds / 3600;
        long m = (totalSeconds % 3600) / 60;
        long s = totalSeconds % 60;
        // Hours are not zero-padded, so the full window reads 2:00:00.
        return String.format(Locale.UK, "%d:%02d:%02d", h, m, s);
    }

    // ---- SOS Helpers ----
    private void startSosVibration(Vibrator vibrator) {
        // Without a vibrator nothing is scheduled, and the SOS hold timer still runs.
        if (vibrator == null) return;
        sosVibrationRunnable = new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(500);
                }
                // Re-posts itself every 500 ms, so the 500 ms pulses join into continuous
                // vibration until the runnable is removed from sosHandler.
                sosHandler.postDelayed(this, 500);
            }
        };
        sosHandler.post(sosVibrationRunnable);
    }

    private void stopSosVibration() {
        // Drops the next scheduled pulse and cancels the one currently running.
        if (sosVibrationRunnable != null) sosHandler.removeCallbacks(sosVibrationRunnable);
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) vibrator.cancel();
    }

    private void initiateSosCall() {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        // ACTION_CALL dials directly without a dialer confirmation, which is why CALL_PHONE must
        // be held.
        callIntent.setData(Uri.parse("tel:" + PhoneNumberUtils.formatNumber(SOS_PHONE_NUMBER)));
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            // Without CALL_PHONE only the permission is requested; the call is not retried
            // afterwards, so the user must hold the button again.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
        } else {
            startActivity(callIntent);
        }
    }
}
