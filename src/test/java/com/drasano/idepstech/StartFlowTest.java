package com.drasano.idepstech;

import android.content.Intent;
import android.widget.TextView;

import com.torrelin.baselib.SPHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class StartFlowTest extends AppTestBase {

    @Test
    public void launchGoesThroughSplashToRegisterWithoutEmail() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent toSplash = shadowOf(launch).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), toSplash.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, toSplash).setup().get();
        assertEquals("v1.2.0", ((TextView) splash.findViewById(R.id.tv_version)).getText().toString());
        idle(1000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
    }
}
