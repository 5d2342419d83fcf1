/*
 * Starts CheckInActivity as another app would, by explicit component, and checks that it records
 * exactly one check-in for the saved session user, shows the success toast and finishes without
 * any input.
 */
package com.example.suptestsafeworker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The screen-less check-in, started from outside the app. */
@RunWith(RobolectricTestRunner.class)
public class CheckInActivityTest {
    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    @Test
    public void outsideIntentChecksSessionUserInAndCloses() throws Exception {
        int userId = TestApp.loggedInEngineer();
        ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), CheckInActivity.class);
        // The activity must be exported in the manifest, or apps outside this one could not start
        // it.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, 0).exported);

        Activity checkIn = TestApp.start(new Intent().setComponent(component));
        // The result is handled on the main looper, so the test keeps idling it until the activity
        // finishes.
        TestApp.waitFor(checkIn::isFinishing);
        assertEquals("Check-in successful", ShadowToast.getTextOfLatestToast());
        assertEquals("1", TestApp.query("SELECT COUNT(*) FROM checkins WHERE user_id = ?", userId));
    }
}
