package com.pelrario.android.ninjalock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.pelrario.android.ninjalock.common.internal.mutable.holder.Holder;
import com.pelrario.android.ninjalock.data.network.device.Contact;
import com.pelrario.android.ninjalock.presenters.activities.LoginNavigationActivity;
import com.pelrario.android.ninjalock.presenters.activities.MainActivity;
import com.pelrario.android.ninjalock.presenters.base.HomeFragment;
import com.pelrario.android.ninjalock.presenters.base.LoginFragment;
import com.pelrario.android.ninjalock.util.AppPreferences;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import org.junit.Test;

import java.util.Arrays;

/** The app started from the launcher, with and without a saved login. */
public class StartTest extends AppTest {

    /** Creates an account through its passcode, saves its login as the login screen does, and logs out. */
    protected void savedLogin(String id, String password, String... locks) {
        Contact contact = new Contact();
        contact.displayName = "Test user";
        contact.mailAddress = id;
        contact.note = password;
        assertEquals("success", NinjaLockApi.registerTempUser(contact));
        assertEquals(0, NinjaLockApi.verifyTempUser(contact, server.outbox.get(id)));
        assertEquals(0, NinjaLockApi.login(id, password));
        for (String lock : locks) {
            NinjaLockApi.createNinjaLock(lock, "NL-" + lock, "00:11:22:33:44:55", 1.1f, "Asia/Tokyo", new Holder(0));
        }
        AppPreferences.setUserLoginId(id);
        AppPreferences.setUserPassword(password);
        NinjaLockApi.logout();
    }

    @Test
    public void withoutASavedLoginEndsOnTheLoginScreen() throws Exception {
        Activity activity = launch(launcherIntent());
        assertTrue(activity instanceof LoginNavigationActivity);
        assertTrue(screen(activity) instanceof LoginFragment);
    }

    @Test
    public void withASavedLoginEndsOnTheHomeScreenWithTheAccountsLocks() throws Exception {
        savedLogin("home@example.com", "Passw0rd", "Front door", "Back door");
        Activity activity = launch(launcherIntent());
        assertTrue(activity instanceof MainActivity);
        assertTrue(screen(activity) instanceof HomeFragment);
        ListView list = activity.findViewById(R.id.listview_home);
        await(() -> rows(list).size() == 2);
        assertEquals(Arrays.asList("Back door", "Front door"), rows(list));
    }
}
