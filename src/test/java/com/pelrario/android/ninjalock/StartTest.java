/*
 * Checks where a start from the launcher ends. With no saved login, the launch stops on
 * LoginNavigationActivity showing LoginFragment. With an account signed up, two locks created for
 * it and its login saved, home() reaches MainActivity and lists the locks.
 */
package com.pelrario.android.ninjalock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.pelrario.android.ninjalock.common.internal.mutable.holder.Holder;
import com.pelrario.android.ninjalock.presenters.activities.LoginNavigationActivity;
import com.pelrario.android.ninjalock.presenters.activities.MainActivity;
import com.pelrario.android.ninjalock.presenters.base.LoginFragment;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import org.junit.Test;

import java.util.Arrays;

/** The app started from the launcher, with and without a saved login. */
public class StartTest extends AppTest {

    @Test
    public void withoutASavedLoginEndsOnTheLoginScreen() throws Exception {
        Activity activity = launch(launcherIntent());
        assertTrue(activity instanceof LoginNavigationActivity);
        assertTrue(screen(activity) instanceof LoginFragment);
    }

    @Test
    public void withASavedLoginEndsOnTheHomeScreenWithTheAccountsLocks() throws Exception {
        signUp("home@example.com", "Passw0rd");
        for (String lock : Arrays.asList("Front door", "Back door")) {
            NinjaLockApi.createNinjaLock(lock, "NL-" + lock, "00:11:22:33:44:55", 1.1f, "Asia/Tokyo", new Holder(0));
        }
        saveLogin("home@example.com", "Passw0rd");
        Activity activity = home();
        assertTrue(activity instanceof MainActivity);
        // The expected order, Back door then Front door, is the reverse of the order the locks
        // were created in, so the assertion checks the list's order as well as its contents.
        assertEquals(Arrays.asList("Back door", "Front door"), rows(activity.findViewById(R.id.listview_home)));
    }
}
