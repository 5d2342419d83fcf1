package com.example.suptestsafeworker;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the app started as Android starts it, a clean database and session, users
 * and alerts added with SQL as the README shows, and waits for the app's database work.
 */
final class TestApp {
    static final String DB_URL_SETTING = "safeworker.db.url";

    private TestApp() {}

    /** Empties the tables and forgets the session singleton, which outlives each test's app. */
    static void reset() throws Exception {
        try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("DELETE FROM alerts");
            stmt.executeUpdate("DELETE FROM checkins");
            stmt.executeUpdate("DELETE FROM users");
        }
        Field instance = SessionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Starts the manifest's launcher entry and follows the splash screen to where it routes. */
    static Activity startFromLauncher() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        start(launch);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return start(nextStartedActivity());
    }

    /** Creates, starts and resumes the activity that an intent names, as Android would. */
    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Forgets the activities started so far, such as the permission requests. */
    static void clearStartedActivities() {
        while (nextStartedActivity() != null) { }
    }

    static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static int addUser(String username, String password, boolean manager) throws SQLException {
        try (Connection conn = connect();
             PreparedStatement stmt = conn.prepareStatement(
                     "INSERT INTO users (username, password_hash, is_manager) VALUES (?, SHA2(?, 256), ?)",
                     Statement.RETURN_GENERATED_KEYS)) {
            stmt.setString(1, username);
            stmt.setString(2, password);
            stmt.setBoolean(3, manager);
            stmt.executeUpdate();
            try (ResultSet keys = stmt.getGeneratedKeys()) {
                keys.next();
                return keys.getInt(1);
            }
        }
    }

    /** An engineer with a saved session, as after a login. */
    static int loggedInEngineer() throws SQLException {
        int userId = addUser("alice", "secret", false);
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).createLoginSession(userId, "alice");
        return userId;
    }

    static void addAlert(int userId, String message, String status) throws SQLException {
        update("INSERT INTO alerts (user_id, message, status) VALUES (?, ?, ?)", userId, message, status);
    }

    static void update(String sql, Object... params) throws SQLException {
        try (Connection conn = connect(); PreparedStatement stmt = prepare(conn, sql, params)) {
            stmt.executeUpdate();
        }
    }

    /** The first column of the first row, or null when there is none. */
    static String query(String sql, Object... params) throws SQLException {
        try (Connection conn = connect(); PreparedStatement stmt = prepare(conn, sql, params);
             ResultSet rs = stmt.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Runs the main looper, where the app's database results arrive, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for the app");
    }

    /** Points the app at a port where no database listens while the action runs. */
    static void withDatabaseDown(Runnable action) {
        String url = System.getProperty(DB_URL_SETTING);
        System.setProperty(DB_URL_SETTING, "jdbc:mysql://127.0.0.1:1/safeworker");
        try {
            action.run();
        } finally {
            System.setProperty(DB_URL_SETTING, url);
        }
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(System.getProperty(DB_URL_SETTING),
                System.getProperty("safeworker.db.user"), System.getProperty("safeworker.db.password"));
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
        PreparedStatement stmt = conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) stmt.setObject(i + 1, params[i]);
        return stmt;
    }
}
