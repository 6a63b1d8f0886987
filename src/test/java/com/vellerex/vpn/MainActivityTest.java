/*
 * Checks where the launcher entry leads under Robolectric: the package's launch intent must
 * resolve to MainActivity. While the static AppState.detailsLoaded flag is false, MainActivity
 * must open WelcomeActivity, and once it is true it must start ServiceUpdateServers instead.
 */
package com.vellerex.vpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.drawable.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcher_opensTheWelcomeScreen_thenRefreshesInTheBackgroundOnceLoaded() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // The flag is set before setup() runs the lifecycle that picks the route, and being static
        // it must be reset for each build.
        AppState.detailsLoaded = false;
        MainActivity first = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(WelcomeActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        AppState.detailsLoaded = true;
        MainActivity again = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(ServiceUpdateServers.class.getName(), shadowOf(again).getNextStartedService().getComponent().getClassName());
    }
}
