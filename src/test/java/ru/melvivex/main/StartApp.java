package ru.melvivex.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: what the phone's launcher does, with Robolectric as the host. The launcher intent is
 * taken from the manifest, its activity started, then the screen that it forwards to.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Each step depends on the one before: a missing launcher activity, or a MainActivity that
     * starts nothing, fails as a NullPointerException.
     */
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Robolectric records startActivity calls rather than following them, so the forwarded
        // screen is built by hand below.
        Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(screen, next).setup();
        System.out.println("Started " + launcher.getComponent().getShortClassName() + ", now showing " + screen.getSimpleName());
    }
}
