package com.pelrario.android.ninjalock;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.BleLockScanner;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.KeyboxManager;
import com.pelrario.android.ninjalock.data.network.TokenHolder;
import com.pelrario.android.ninjalock.data.network.device.Contact;
import com.pelrario.android.ninjalock.presenters.activities.NavigationActivity;
import com.pelrario.android.ninjalock.presenters.activities.SplashActivity;
import com.pelrario.android.ninjalock.presenters.base.HomeFragment;
import com.pelrario.android.ninjalock.util.AppPreferences;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import org.altbeacon.beacon.BeaconManager;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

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
        // The app's singletons outlive a test in Robolectric's class loader, where a late thread of the last test may
        // even have made one for that test's phone: this test's phone starts afresh.
        for (Class<?> type : new Class<?>[] {BleLockScanner.class, TokenHolder.class, KeyboxManager.class, BeaconManager.class}) {
            // Clearing each static instance makes the next getInstance build a fresh one for this
            // test.
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        // This must come after the reset, or the app keeps the scanner of the last test.
        app().lockManager = BleLockScanner.getInstance();
        server = new AccountServer(0);
        // The server is built first because its url is only known then.
        app().setPref("ServerUrl", server.url());
        // The shadow adapter reports Bluetooth as on for every test.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Creates an account through the passcode the server sends, and logs it in. */
    protected void signUp(String id, String password) {
        Contact contact = new Contact();
        contact.displayName = "User " + id;
        // An id with "@" counts as a mail address and anything else as a phone number; exactly one
        // of the two is set.
        contact.mailAddress = id.contains("@") ? id : null;
        contact.telNumber = id.contains("@") ? null : id;
        contact.note = password;
        assertEquals("success", NinjaLockApi.registerTempUser(contact));
        // The passcode is the one the server filed under the id; verify and login return 0 on
        // success, unlike register.
        assertEquals(0, NinjaLockApi.verifyTempUser(contact, server.outbox.get(id)));
        assertEquals(0, NinjaLockApi.login(id, password));
    }

    /** Saves the login as the login screen does and logs out, so the next start logs in by itself. */
    protected static void saveLogin(String id, String password) {
        AppPreferences.setUserLoginId(id);
        AppPreferences.setUserPassword(password);
        NinjaLockApi.logout();
    }

    /** Starts the app from the launcher with the saved login and waits for the home screen's list of the account's locks. */
    protected Activity home() throws Exception {
        Activity activity = launch(launcherIntent());
        assertTrue(screen(activity) instanceof HomeFragment);
        ListView list = activity.findViewById(R.id.listview_home);
        // This is read before waiting so that an account with no locks does not spend the full 10
        // s on an empty list.
        boolean none = NinjaLockApi.getNinjaLocks().isEmpty();
        await(() -> none || list.getAdapter().getCount() > 0);
        return activity;
    }

    /** Taps the view and lets the app work (2 s at most, less once the view's screen has changed). */
    protected static void tap(View view) throws InterruptedException {
        // A hidden or disabled view fails here instead of being clicked to no effect.
        assertTrue("not shown: " + view, view.isShown() && view.isEnabled());
        view.performClick();
        settle();
    }

    /** Taps the image button and picks a small picture in the chooser that it opens. */
    protected static void choosePicture(Activity activity, View button) throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(button);
        File png = new File(app().getCacheDir(), "picture.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // This answers the chooser's intent as if the user had picked the file.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }

    protected static void type(View view, String text) {
        ((TextView) view).setText(text);
    }

    /** Runs the main looper and the app's threads for about a second. */
    protected static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 1000;
        // The condition is wall time, so this takes about 20 rounds of await.
        await(() -> System.currentTimeMillis() > end);
    }

    /** The dialog on top, if one shows; not one that a late thread of an earlier test shows on that test's screen. */
    protected static AlertDialog dialog() {
        // The last showing match in the list is the one kept; null when none shows, which makes
        // dialogText and press throw.
        AlertDialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (!(context instanceof Activity) && context instanceof ContextWrapper) context = ((ContextWrapper) context).getBaseContext();
            // An activity of another application object comes from an earlier test; contexts that
            // are not activities count as current.
            boolean stale = context instanceof Activity && ((Activity) context).getApplication() != app();
            if (dialog instanceof AlertDialog && dialog.isShowing() && !stale) found = (AlertDialog) dialog;
        }
        return found;
    }

    /** The dialog's title and message. */
    protected static String dialogText() {
        // Every shown text, button labels included, joined as a list string, e.g. "[Title,
        // Message, OK]".
        return texts(dialog().getWindow().getDecorView()).toString();
    }

    /** Presses one of the dialog's buttons (DialogInterface.BUTTON_POSITIVE, ...). */
    protected static void press(int button) throws InterruptedException {
        tap(dialog().getButton(button));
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
            // If the splash never finishes within 10 s, the next started activity may be null.
            await(splash::isFinishing);
            // The started activity is resolved again, so a chain of splashes is followed.
            activity = launch(shadowOf(splash).getNextStartedActivity());
        }
        return activity;
    }

    /** Called with each activity that launch starts, once it is up. */
    protected void shown(Activity activity) throws Exception {
    }

    /** Runs the main looper and lets the app's threads work until the condition holds (10 s at most). */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms bound this at 10 s; it returns without failing, and callers assert
        // afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            // The shadow clock runs delayed posts, and the sleep gives real threads time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Runs whatever the last check or the threads posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Fragment screen(Activity activity) {
        return ((NavigationActivity) activity).currentFragment();
    }

    /** The texts of every row of the list, laid out or not. */
    protected static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView builds a fresh row, even for rows not on screen.
            View row = list.getAdapter().getView(i, null, list);
            row.measure(0, 0);
            texts.addAll(texts(row));
        }
        return texts;
    }

    /** The texts of the shown text views under the view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only the view's own visibility is checked, so visible children under a hidden group are
        // still collected.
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
