package com.pelrario.android.ninjalock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrario.android.ninjalock.presenters.activities.NavigationActivity;
import com.pelrario.android.ninjalock.presenters.activities.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.AccountServer;

/**
 * Base of the tests that run the app as a phone does: the application from the manifest, the
 * account server stand-in on loopback with the app's server setting pointed at it, and activities
 * started from the intents the app itself sends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected AccountServer server;

    @Before
    public void startServer() throws Exception {
        server = new AccountServer(0);
        app().setPref("ServerUrl", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static NinjaLockApp app() {
        return NinjaLockApp.getInstance();
    }

    /** The launcher's intent, as a phone's home screen sends it. */
    protected static Intent launcherIntent() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /**
     * Starts the activity that answers the intent; while it is the splash, waits for it to hand on
     * and starts the activity it asked for.
     */
    protected Activity launch(Intent intent) throws Exception {
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shown(activity);
        if (activity instanceof SplashActivity) {
            Activity splash = activity;
            await(splash::isFinishing);
            activity = launch(shadowOf(splash).getNextStartedActivity());
        }
        return activity;
    }

    /** Called with each activity that launch starts, once it is up. */
    protected void shown(Activity activity) throws Exception {
    }

    /** Runs the main looper and lets the app's threads work until the condition holds (10 s at most). */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Fragment screen(Activity activity) {
        return ((NavigationActivity) activity).currentFragment();
    }

    /** The texts of every row of the list, laid out or not. */
    protected static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            row.measure(0, 0);
            texts.addAll(texts(row));
        }
        return texts;
    }

    /** The texts of the shown text views under the view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
