/*
 * Puts a check-in button on the home-screen widget and, when it is tapped, records a check-in for
 * the session's worker. The check-in includes the last known location when permission and a cached
 * fix allow it, and goes without location otherwise. onUpdate and onReceive both bind the button
 * to a broadcast back to this provider, and onReceive then runs performCheckIn, which picks one of
 * two database paths. Both paths pass the callback result to handleCheckInResult on the main
 * thread. On success that method clears notifications, restarts AlertService and stores a new
 * window end time in shared preferences; on success or failure it then broadcasts an update.
 */
package com.example.suptestsafeworker;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.example.suptestsafeworker.data.DatabaseHelper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

public class MyWidgetProvider extends AppWidgetProvider {
    public static final String ACTION_CHECK_IN_UPDATE = "com.example.suptestsafeworker.CHECK_IN_ACTION";
    /**
     * Action carried by the button's PendingIntent; onReceive acts only on broadcasts with this
     * action.
     */
    private static final String CHECK_IN_BUTTON_CLICKED = "CHECK_IN_BUTTON_CLICKED";
    private static final String TAG = "MyWidgetProvider";
    private static final String PREFS_NAME = "safeworker_prefs";
    private static final String KEY_CHECKIN_END_TIME = "checkin_end_time";
    /**
     * 2 * 60 * 60 * 1000 = 7,200,000 ms, a two-hour window, which fits in int before widening to
     * long.
     */
    private static final long CHECKIN_WINDOW_MS = 2 * 60 * 60 * 1000;
    /**
     * Sent after every check-in result, success or failure, so listeners can refresh their
     * check-in display.
     */
    private static final String ACTION_CHECKIN_UPDATED = "com.example.suptestsafeworker.CHECKIN_UPDATED";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Called to update the widget's UI
        Log.d(TAG, "onUpdate: Widget update triggered");
        // Each widget instance gets its own fresh RemoteViews with the button bound before the
        // update is pushed.
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

            // Setup the Check-In button
            Intent checkInIntent = new Intent(context, MyWidgetProvider.class);
            checkInIntent.setAction(CHECK_IN_BUTTON_CLICKED);
            // Request code 0 and the same action make every instance share one PendingIntent;
            // FLAG_UPDATE_CURRENT reuses it, and FLAG_IMMUTABLE is required when targeting Android
            // 12 or later.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, checkInIntent, 
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.checkInButton1, pendingIntent);
            
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This method is called for all broadcasts
        super.onReceive(context, intent);
        
        // super.onReceive has already routed the standard widget broadcasts to onUpdate; the null
        // check keeps equals from throwing on action-less intents.
        if (intent.getAction() != null && intent.getAction().equals(CHECK_IN_BUTTON_CLICKED)) {
            Log.d(TAG, "onReceive: Check-in button clicked on widget");
            // This toast appears at once, before the asynchronous check-in finishes;
            // handleCheckInResult shows a second toast with the outcome.
            Toast.makeText(context, "Widget Check-In triggered!", Toast.LENGTH_SHORT).show();
            
            // Perform actual check-in
            performCheckIn(context);

            // Refresh the widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Updating by ComponentName applies these views to every instance of this widget at
            // once.
            ComponentName widget = new ComponentName(context, MyWidgetProvider.class);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            // Keep the Check-In button clickable after the refresh
            Intent checkInIntent = new Intent(context, MyWidgetProvider.class);
            checkInIntent.setAction(CHECK_IN_BUTTON_CLICKED);
            // updateAppWidget replaces the whole layout, so the click binding must be set again or
            // the button would stop responding after the refresh.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, checkInIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.checkInButton1, pendingIntent);
            appWidgetManager.updateAppWidget(widget, views);
        }
    }

    private void performCheckIn(Context context) {
        SessionManager sessionManager = SessionManager.getInstance(context);
        int workerId = sessionManager.getUserId();
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        
        // Try to get location, but don't fail if we can't
        if (hasLocationPermission(context)) {
            FusedLocationProviderClient fusedLocationProviderClient = 
                LocationServices.getFusedLocationProviderClient(context);
            
            // The permission can be revoked between the check and this call; the catch falls back
            // to a check-in without location instead of dropping the tap.
            try {
                fusedLocationProviderClient.getLastLocation()
                    .addOnSuccessListener(location -> {
                        // getLastLocation can succeed with a null result when no cached fix
                        // exists, so that case also checks in without GPS.
                        if (location != null) {
                            doCheckInWithLocation(context, databaseHelper, workerId, location);
                        } else {
                            // No location available, still check in
                            doCheckInWithoutLocation(context, databaseHelper, workerId);
                        }
                    })
                    .addOnFailureListener(e -> {
                        Log.w(TAG, "Location failed, checking-in without GPS: " + e.getMessage());
                        // Location failed, still check in without GPS
                        doCheckInWithoutLocation(context, databaseHelper, workerId);
                    });
            } catch (Exception e) {
                Log.w(TAG, "Location exception, checking-in without GPS", e);
                // Security exception or other location error, still check in
                doCheckInWithoutLocation(context, databaseHelper, workerId);
            }
        } else {
            // No permission, still check in without GPS
            doCheckInWithoutLocation(context, databaseHelper, workerId);
        }
    }
    
    private void doCheckInWithLocation(Context context, DatabaseHelper databaseHelper, 
                                       int workerId, Location location) {
        Double lat = location.getLatitude();
        Double lng = location.getLongitude();
        // Accuracy is passed as null rather than 0 when the fix carries none, so it is not
        // mistaken for a perfect fix.
        Float acc = location.hasAccuracy() ? location.getAccuracy() : null;
        // The fix's own timestamp in epoch milliseconds, which can be older than the tap.
        Long t = location.getTime();
        
        databaseHelper.checkIn(workerId, lat, lng, acc, t, new DatabaseHelper.CheckInCallback() {
            @Override
            public void onResult(boolean success, String message) {
                // Posting to the main looper makes the toast, notification and service work run on
                // the main thread, whichever thread delivers the callback.
                new Handler(Looper.getMainLooper()).post(() -> {
                    handleCheckInResult(context, success, message);
                });
            }
        });
    }
    
    private void doCheckInWithoutLocation(Context context, DatabaseHelper databaseHelper, int workerId) {
        // Check in with no location data
        databaseHelper.checkIn(workerId, null, null, null, null, new DatabaseHelper.CheckInCallback() {
            @Override
            public void onResult(boolean success, String message) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    handleCheckInResult(context, success, message);
                });
            }
        });
    }
    
    private void handleCheckInResult(Context context, boolean success, String message) {
        // Show toast
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        
        // Stopping and then starting AlertService restarts it from scratch after a successful
        // check-in, after notifications are cancelled.
        if (success) {
            clearActiveNotifications(context);
            stopAlertService(context);
            startAlertService(context);

            // Reset check-in status message
            resetCheckInMessage(context);

            // For a success at 10:00 the stored end time is 12:00, in epoch milliseconds.
            long endTime = System.currentTimeMillis() + CHECKIN_WINDOW_MS;
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putLong(KEY_CHECKIN_END_TIME, endTime).apply();
        }
        context.sendBroadcast(new Intent(ACTION_CHECKIN_UPDATED));
    }
    
    private boolean hasLocationPermission(Context context) {
        boolean fine = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Either permission is enough; with only coarse granted the fix is less precise.
        return fine || coarse;
    }

    private void resetCheckInMessage(Context context) {
        // Show an empty toast after a short delay
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
        }, 3000); // Reset after 3 seconds
    }

    private void clearActiveNotifications(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null, so cancelAll is skipped rather than throwing.
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    private void startAlertService(Context context) {
        Intent alertServiceIntent = new Intent(context, AlertService.class);
        // From API 26 a background start must use startForegroundService, and the service must
        // then call startForeground within a few seconds or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(alertServiceIntent);
        } else {
            context.startService(alertServiceIntent);
        }
    }

    private void stopAlertService(Context context) {
        Intent alertServiceIntent = new Intent(context, AlertService.class);
        // Calling stopService when AlertService is not running has no effect, so this is harmless
        // before the restart.
        context.stopService(alertServiceIntent);
    }
}
