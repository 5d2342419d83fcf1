/*
 * Keeps the login session in a private preferences file through one process-wide instance built on
 * the application context, so activities, services and tests all read the same values.
 * createLoginSession writes the flag, ID and name in one batched apply, and the getters fall back
 * to false, -1 and null when no session was ever saved.
 */
package com.example.suptestsafeworker;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the logged-in engineer's user ID and username in SharedPreferences, so the session
 * outlives a restart of the app.
 */
public class SessionManager {
    private static final String PREFS_NAME = "session_prefs";
    private static final String KEY_IS_LOGGED_IN = "is_logged_in";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USERNAME = "username";

    private static SessionManager instance;
    private final SharedPreferences prefs;

    private SessionManager(Context context) {
        // The application context is used so the singleton does not hold on to whichever activity
        // first asked for it.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two first callers cannot build two instances; once one exists, later context
     * arguments are ignored.
     */
    public static synchronized SessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new SessionManager(context);
        }
        return instance;
    }

    public void createLoginSession(int userId, String username) {
        prefs.edit()
                .putBoolean(KEY_IS_LOGGED_IN, true)
                .putInt(KEY_USER_ID, userId)
                .putString(KEY_USERNAME, username)
                .apply();
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    public int getUserId() {
        return prefs.getInt(KEY_USER_ID, -1);
    }

    public String getUsername() {
        return prefs.getString(KEY_USERNAME, null);
    }
}
