/*
 * Checks the start path: LaunchActivity starts SplashActivity, whose next screen is registration
 * while no e-mail is stored and the main screen once one is. splashThenNext rebuilds the splash
 * from the same intent each time, so only the stored e-mail differs between the two runs.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.widget.TextView;

import com.torrelin.baselib.SPHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class StartFlowTest extends AppTestBase {

    @Test
    public void launchGoesThroughSplashToRegisterWithoutEmailAndToMainWithOne() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent toSplash = shadowOf(launch).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), toSplash.getComponent().getClassName());

        assertEquals(RegisterActivity.class.getName(), splashThenNext(toSplash));
        SPHelper.getInstance().setEmail("user@example.com");
        assertEquals(MainActivity.class.getName(), splashThenNext(toSplash));
    }

    /** The splash shows the version and opens the next screen after 1 s. */
    private static String splashThenNext(Intent toSplash) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, toSplash).setup().get();
        assertEquals("v1.2.0", ((TextView) splash.findViewById(R.id.tv_version)).getText().toString());
        // Nothing may start after 900 ms and the next screen must start within 100 ms more, which
        // pins the delay between 0.9 and 1 s of looper time.
        idle(900);
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(100);
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }
}
