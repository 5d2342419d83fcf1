/*
 * Runs the app's login and check-in queries against a MySQL database over JDBC. Each query runs on
 * an AsyncTask so the network work stays off the main thread, and the result goes to a
 * caller-supplied callback from onPostExecute. Every operation opens its own connection through
 * getConnection and closes it with try-with-resources. Login reads one user row and checks the
 * password with PasswordHasher. Check-in writes a checkins row and marks that user's pending
 * alerts checked in one transaction, and two read methods fetch the newest check-in time and the
 * newest alert. SQL failures are logged and turned into a failure result or null rather than
 * thrown to the caller.
 */
package com.example.suptestsafeworker.data;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.example.suptestsafeworker.PasswordHasher;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class DatabaseHelper {
    /**
     * Fallback connection values, used only when the matching system property below is not set.
     */
    private static final String DB_URL = "jdbc:mysql://db.example/safeworker";
    private static final String DB_USER = "DB_USER_PLACEHOLDER";
    private static final String DB_PASSWORD = "DB_PASSWORD_PLACEHOLDER";
    
    // Settings (Java system properties) point these at another server, such as this machine's.
    private static final String DB_URL_SETTING = "safeworker.db.url";
    private static final String DB_USER_SETTING = "safeworker.db.user";
    private static final String DB_PASSWORD_SETTING = "safeworker.db.password";

    /**
     * Shared instance, created lazily by getInstance, which is synchronized so two threads cannot
     * each build one.
     */
    private static DatabaseHelper instance;
    private Context context;
    
    private DatabaseHelper(Context context) {
        // Keeps the application context rather than the one passed in, so the static singleton
        // does not hold on to an activity.
        this.context = context.getApplicationContext();
    }
    
    /**
     * Only the first call's context is used; contexts passed on later calls are ignored.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }
    
    private static Connection getConnection() throws SQLException {
        // Each property is read on every call, so a property changed at runtime applies to the
        // next connection. If only safeworker.db.url is set, that URL is used together with
        // DB_USER and DB_PASSWORD.
        return DriverManager.getConnection(System.getProperty(DB_URL_SETTING, DB_URL),
                System.getProperty(DB_USER_SETTING, DB_USER), System.getProperty(DB_PASSWORD_SETTING, DB_PASSWORD));
    }

    /**
     * Static, so it needs no instance. The callback gets success true with the row's id and
     * manager flag only when the username exists and the password verifies; every failure reports
     * userId 0 and isManager false.
     */
    public static void loginUser(String username, String password, final LoginCallback callback) {
        new AsyncTask<Void, Void, LoginResult>() {
            @Override
            protected LoginResult doInBackground(Void... voids) {
                try {
                    try (Connection conn = getConnection()) {
                        // Only the first returned row is read if more than one user row matches
                        // the name.
                        String query = "SELECT id, password_hash, is_manager FROM users WHERE username = ?";
                        try (PreparedStatement stmt = conn.prepareStatement(query)) {
                            stmt.setString(1, username);
                            
                            try (ResultSet rs = stmt.executeQuery()) {
                                if (rs.next()) {
                                    int userId = rs.getInt("id");
                                    String hashedPassword = rs.getString("password_hash");
                                    boolean isManager = rs.getBoolean("is_manager");
                                    
                                    // Verify password
                                    if (PasswordHasher.verifyPassword(password, hashedPassword)) {
                                        return new LoginResult(true, "Login successful", userId, isManager);
                                    } else {
                                        // Wrong password and unknown username get different
                                        // messages, so the caller can tell which check failed.
                                        return new LoginResult(false, "Invalid password", 0, false);
                                    }
                                } else {
                                    return new LoginResult(false, "Invalid username", 0, false);
                                }
                            }
                        }
                    }
                } catch (SQLException e) {
                    Log.e("DatabaseHelper", "Login error", e);
                    // The driver's exception text is passed through to the callback inside the
                    // message.
                    return new LoginResult(false, "Database error: " + e.getMessage(), 0, false);
                }
            }
            
            @Override
            protected void onPostExecute(LoginResult result) {
                // Runs on the main thread; result is never null here because every path in
                // doInBackground returns a LoginResult.
                callback.onResult(result.success, result.message, result.userId, result.isManager);
            }
        }.execute();
    }
    
    /**
     * Records a check-in with no location, so all four location columns are written as SQL NULL.
     */
    public void checkIn(int userId, final CheckInCallback callback) {
        checkIn(userId, null, null, null, null, callback);
    }
    
    /**
     * Location values are boxed so null can mean unknown. The insert and the alert update run in
     * one transaction, so either both are stored or neither is.
     */
    public void checkIn(int userId, final Double latitude, final Double longitude, final Float accuracyM,
                        final Long locationTimeMs, final CheckInCallback callback) {
        new AsyncTask<Void, Void, CheckInResult>() {
            @Override
            protected CheckInResult doInBackground(Void... voids) {
                try {
                    try (Connection conn = getConnection()) {
                        // Begin transaction
                        conn.setAutoCommit(false);
                        
                        // This inner catch covers failures after auto-commit is off and rolls them
                        // back. Failure to connect, to turn off auto-commit or to roll back
                        // reaches the outer catch instead.
                        try {
                            // 1. Insert check-in record (location fields may be null)
                            try (PreparedStatement checkInStmt = conn.prepareStatement(
                                    "INSERT INTO checkins (user_id, checkin_time, latitude, longitude, accuracy_m, location_time) " +
                                            "VALUES (?, NOW(), ?, ?, ?, ?)")) {
                                // checkin_time comes from the database server's NOW(), not the
                                // device clock, while location_time is the time the device
                                // supplies.
                                checkInStmt.setInt(1, userId);

                                if (latitude == null) {
                                    // Each nullable value takes either setNull with its SQL type
                                    // or the typed setter, because passing a null Double to
                                    // setDouble would throw when it is unboxed.
                                    checkInStmt.setNull(2, java.sql.Types.DECIMAL);
                                } else {
                                    checkInStmt.setDouble(2, latitude);
                                }

                                if (longitude == null) {
                                    checkInStmt.setNull(3, java.sql.Types.DECIMAL);
                                } else {
                                    checkInStmt.setDouble(3, longitude);
                                }

                                if (accuracyM == null) {
                                    checkInStmt.setNull(4, java.sql.Types.FLOAT);
                                } else {
                                    checkInStmt.setFloat(4, accuracyM);
                                }

                                if (locationTimeMs == null) {
                                    checkInStmt.setNull(5, java.sql.Types.TIMESTAMP);
                                } else {
                                    // locationTimeMs is taken as milliseconds since the epoch,
                                    // which is what the Timestamp(long) constructor expects.
                                    checkInStmt.setTimestamp(5, new Timestamp(locationTimeMs));
                                }

                                checkInStmt.executeUpdate();
                            }
                            
                            // 2. Update alert status to checked
                            try (PreparedStatement updateAlertStmt = conn.prepareStatement(
                                    "UPDATE alerts SET status = 'checked' WHERE user_id = ? AND status = 'pending'")) {
                                // Marks every pending alert of this user as checked. Matching zero
                                // rows is not an error, so a check-in with no pending alert still
                                // succeeds.
                                updateAlertStmt.setInt(1, userId);
                                updateAlertStmt.executeUpdate();
                            }
                            
                            // Commit transaction
                            conn.commit();
                            // Returned only after commit succeeds.
                            return new CheckInResult(true, "Check-in successful");
                        } catch (SQLException e) {
                            // Rollback on error
                            conn.rollback();
                            // Logged after the rollback. If the rollback itself throws, that
                            // exception skips this and ends in the outer catch with a "Database
                            // error" message.
                            Log.e("DatabaseHelper", "Check-in error", e);
                            return new CheckInResult(false, "Check-in failed: " + e.getMessage());
                        }
                    }
                } catch (SQLException e) {
                    // Any SQLException not handled by the inner catch ends here, including
                    // connection failures.
                    Log.e("DatabaseHelper", "Database connection error", e);
                    return new CheckInResult(false, "Database error: " + e.getMessage());
                }
            }
            
            @Override
            protected void onPostExecute(CheckInResult result) {
                callback.onResult(result.success, result.message);
            }
        }.execute();
    }
    
    /**
     * Hands the callback the user's newest check-in time as Timestamp.toString text, or null both
     * when the user has none and when the query fails.
     */
    public void getLastCheckInTime(int userId, final LastCheckInCallback callback) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    try (Connection conn = getConnection()) {
                        // DESC with LIMIT 1 keeps only the most recent check-in.
                        String query = "SELECT checkin_time FROM checkins WHERE user_id = ? ORDER BY checkin_time DESC LIMIT 1";
                        try (PreparedStatement stmt = conn.prepareStatement(query)) {
                            stmt.setInt(1, userId);
                            try (ResultSet rs = stmt.executeQuery()) {
                                if (rs.next()) {
                                    return rs.getTimestamp("checkin_time").toString();
                                }
                                return null;
                            }
                        }
                    }
                } catch (SQLException e) {
                    Log.e("DatabaseHelper", "Get last check-in time error", e);
                    return null;
                }
            }
            
            @Override
            protected void onPostExecute(String result) {
                callback.onResult(result);
            }
        }.execute();
    }
    
    /**
     * Reports the message and status of the user's most recently created alert, whatever its
     * status, or nulls when none is found.
     */
    public void getLatestAlert(int userId, final AlertCallback callback) {
        new AsyncTask<Void, Void, AlertResult>() {
            @Override
            protected AlertResult doInBackground(Void... voids) {
                try {
                    try (Connection conn = getConnection()) {
                        String query = "SELECT message, status FROM alerts WHERE user_id = ? ORDER BY created_at DESC LIMIT 1";
                        try (PreparedStatement stmt = conn.prepareStatement(query)) {
                            stmt.setInt(1, userId);
                            try (ResultSet rs = stmt.executeQuery()) {
                                if (rs.next()) {
                                    return new AlertResult(rs.getString("message"), rs.getString("status"));
                                }
                                return null;
                            }
                        }
                    }
                } catch (SQLException e) {
                    // A failed query returns null, the same as finding no alert.
                    Log.e("DatabaseHelper", "Error checking for alerts", e);
                    return null;
                }
            }
            
            @Override
            protected void onPostExecute(AlertResult result) {
                // Both outcomes call the callback, so the caller always hears back, with two nulls
                // in the empty or failed case.
                if (result != null) {
                    callback.onResult(result.message, result.status);
                } else {
                    // No alert found or query failed
                    callback.onResult(null, null);
                }
            }
        }.execute();
    }
    
    // Helper classes
    private static class LoginResult {
        /**
         * Carries the worker thread's outcome to onPostExecute, which unpacks it into the callback
         * arguments.
         */
        boolean success;
        String message;
        int userId;
        boolean isManager;
        
        LoginResult(boolean success, String message, int userId, boolean isManager) {
            this.success = success;
            this.message = message;
            this.userId = userId;
            this.isManager = isManager;
        }
    }
    
    private static class CheckInResult {
        /**
         * Filled on each path of checkIn, with the exception text in message on failure.
         */
        boolean success;
        String message;
        
        CheckInResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }
    
    private static class AlertResult {
        /**
         * Column values copied from the alerts row; either can be null if the column is null.
         */
        String message;
        String status;
        
        AlertResult(String message, String status) {
            this.message = message;
            this.status = status;
        }
    }
    
    // Callback interfaces
    public interface LoginCallback {
        /**
         * Called once per loginUser call, on the main thread, with the fields of LoginResult.
         */
        void onResult(boolean success, String message, int userId, boolean isManager);
        void onDatabaseConnectionResult(boolean success, String message);
    }
    
    public interface CheckInCallback {
        /**
         * Called once per checkIn call, on the main thread.
         */
        void onResult(boolean success, String message);
    }
    
    public interface LastCheckInCallback {
        /**
         * checkInTime is null when there is no check-in or the query failed.
         */
        void onResult(String checkInTime);
    }
    
    public interface AlertCallback {
        /**
         * Both arguments are null when there is no alert or the query failed.
         */
        void onResult(String message, String status);
    }
}
