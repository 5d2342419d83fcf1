/*
 * Tests the login screen against users rows created with SHA2 hashes, one engineer and one manager
 * sharing a password. An engineer's login must finish the screen, start the dashboard and save the
 * session; each refusal must toast its reason while leaving the screen open, starting nothing and
 * saving no session.
 */
package com.example.suptestsafeworker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Logging in against the users table. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        TestApp.addUser("alice", "secret", false);
        TestApp.addUser("boss", "secret", true);
        // setup() runs create, start and resume, so the click listener is in place before any test
        // types.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void logIn(String username, String password) {
        ((EditText) login.findViewById(R.id.usernameEditText)).setText(username);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        // The credentials are checked against the database and the answer arrives on the main
        // looper, so callers wait for a toast or for finishing.
        login.findViewById(R.id.loginButton).performClick();
    }

    private void assertRefused(String username, String password, String toastPrefix) {
        // Clears the previous refusal's toast so the wait below sees only the new one.
        ShadowToast.reset();
        logIn(username, password);
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith(toastPrefix));
        assertFalse(login.isFinishing());
        assertNull(TestApp.nextStartedActivity());
        assertFalse(SessionManager.getInstance(login).isLoggedIn());
    }

    @Test
    public void engineerLogsInAndReachesDashboardWithSession() throws Exception {
        logIn("alice", "secret");
        TestApp.waitFor(login::isFinishing);

        Intent next = TestApp.nextStartedActivity();
        assertEquals(EngineerDashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("alice", SessionManager.getInstance(login).getUsername());
        int userId = Integer.parseInt(TestApp.query("SELECT id FROM users WHERE username = 'alice'"));
        // Starting the dashboard from this exact intent confirms it reads the session just saved.
        Activity dashboard = TestApp.start(next);
        assertEquals("User ID: " + userId + " | Username: alice",
                ((TextView) dashboard.findViewById(R.id.userInfoTextView)).getText().toString());
    }

    @Test
    public void refusalsKeepTheLoginScreenWithoutSession() {
        // Covers each refusal branch in turn: manager account, wrong password, unknown username,
        // empty fields and an unreachable database, whose message is checked only by prefix.
        assertRefused("boss", "secret", "Access denied. Engineers only.");
        assertRefused("alice", "wrong", "Invalid password");
        assertRefused("nobody", "secret", "Invalid username");
        assertRefused("", "", "Invalid username");
        TestApp.withDatabaseDown(() -> assertRefused("alice", "secret", "Database error: "));
    }
}
