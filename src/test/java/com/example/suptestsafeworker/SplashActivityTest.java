/*
 * Tests the splash activity behind the manifest's launcher entry: after its delay it opens the
 * login screen without a saved session and the dashboard with one, and a back press during the
 * delay finishes it with nothing opened.
 */
package com.example.suptestsafeworker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The launcher entry routes by the saved session. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    @Test
    public void launcherStartRoutesToLoginWithoutSessionAndToDashboardWithOne() throws Exception {
        assertTrue(TestApp.startFromLauncher() instanceof LoginActivity);

        // The session is saved only now, so the second launch differs from the first by that
        // alone.
        int userId = TestApp.loggedInEngineer();
        Activity dashboard = TestApp.startFromLauncher();
        assertTrue(dashboard instanceof EngineerDashboardActivity);
        assertEquals("User ID: " + userId + " | Username: alice",
                ((TextView) dashboard.findViewById(R.id.userInfoTextView)).getText().toString());
    }

    @Test
    public void backDuringTheSplashOpensNothing() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Back is pressed before the splash delay has run out.
        splash.get().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(splash.get().isFinishing());
        splash.pause().stop().destroy();
        // Four seconds is the same wait startFromLauncher uses to reach the next screen, so a
        // route still queued would have started an activity by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(TestApp.nextStartedActivity());
    }
}
