/*
 * Starts the app from ninja_station: links as another app would, carrying the login token of a
 * signed-up user while the app keeps no session of its own. station() creates a Lock1 device and a
 * server-side entrance, keeps the token, then clears it from the saved preference and from
 * TokenHolder. link builds each URI from that token and a mode query. The tests check each mode's
 * first screen and the result code after the left bar button, the forced install positions of an
 * unfinished Lock2, and cancellation of bad links.
 */
package com.pelrario.android.ninjalock.presenters.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.pelrario.android.ninjalock.AppTest;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.common.internal.mutable.holder.Holder;
import com.pelrario.android.ninjalock.data.network.TokenHolder;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.presenters.autolock.AgendaFragment;
import com.pelrario.android.ninjalock.presenters.autolock.RssiCheckFragment;
import com.pelrario.android.ninjalock.presenters.base.setting.nl2install.EndPositionFragment;
import com.pelrario.android.ninjalock.presenters.base.setting.nl2install.NL2InstallWorkCheckFragment;
import com.pelrario.android.ninjalock.presenters.base.setting.nl2install.StartPositionFragment;
import com.pelrario.android.ninjalock.presenters.direct.AuthUserListFragment;
import com.pelrario.android.ninjalock.presenters.keypad.pairing.PairingGuideFragment;
import com.pelrario.android.ninjalock.presenters.setting.SettingTopFragment;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import device.Lock1;
import device.Lock2;

/** The ninja_station: link opens each mode's screen with the login token it carries; the bar button hands back the result. */
public class StationJobsTest extends AppTest {
    Lock1 lock;
    Lock2 room;
    String token;

    /** A station's user with a lock near the phone and an entrance; the app itself holds no session. */
    @Before
    public void station() {
        // The token is read only after signUp and the two createNinjaLock calls have run with it.
        signUp("station@example.com", "Passw0rd");
        lock = new Lock1(server.url(), false);
        NinjaLockApi.createNinjaLock("Door", lock.device.getName(), "4E4C", 1.1f, "Asia/Tokyo", new Holder(0));
        Device hall = NinjaLockApi.createNinjaLock("Hall", "NE-Hall", "0001200345", 1.1f, "Asia/Tokyo", new Holder(0));
        server.locks.get(hall.deviceId).put("isEntrance", true);
        token = TokenHolder.getInstance().token;
        // Clearing both the saved "Token" preference and the holder's field leaves the link as the
        // screens' only source of a token.
        app().setPref("Token", null);
        TokenHolder.getInstance().token = null;
    }

    @After
    public void off() {
        lock.close();
        // Only one test creates room, hence the null check.
        if (room != null) room.close();
    }

    Activity link(String query) throws Exception {
        // The query is appended unescaped, so callers can add more parameters such as &bleName=
        // after the mode name.
        return launch(new Intent(Intent.ACTION_VIEW, Uri.parse("ninja_station://?loginToken=" + token + "&mode=" + query)));
    }

    @Test
    public void eachModeOpensItsScreenAndTheBarButtonHandsBackTheResult() throws Exception {
        String door = "&bleName=" + lock.device.getName();
        // Each row holds the mode query, the fragment class it must open, and the result code
        // after the left bar button. Only register_ninjalock expects RESULT_CANCELED.
        Object[][] modes = {{"register_ninjalock", AgendaFragment.class, Activity.RESULT_CANCELED},
                {"ninjalock_setting" + door, SettingTopFragment.class, Activity.RESULT_OK}, {"rssi_check" + door, RssiCheckFragment.class, Activity.RESULT_OK},
                {"user_invite" + door, AuthUserListFragment.class, Activity.RESULT_OK}, {"pair_entrance_and_keypad", PairingGuideFragment.class, Activity.RESULT_OK}};
        for (Object[] mode : modes) {
            Activity activity = link((String) mode[0]);
            assertEquals(mode[1], screen(activity).getClass());
            // For RssiCheckFragment this waits until its dataSource.status is set; for every other
            // screen the condition is true at once.
            await(() -> !(screen(activity) instanceof RssiCheckFragment) || ((RssiCheckFragment) screen(activity)).dataSource.status != null);  // its search ends here
            tap(activity.findViewById(R.id.bar_left_button));
            assertTrue(activity.isFinishing());
            assertEquals(mode[2], shadowOf(activity).getResultCode());
        }
    }

    /** A type-2 lock whose install was never finished (10°) goes to the positions first; the next saved setting keeps their angle. */
    @Test
    public void theSettingSavedAfterTheForcedInstallPositionsKeepsTheirAngle() throws Exception {
        room = new Lock2(server.url());
        room.registered = true;
        // The token is put back only so that registerKey can run from the test itself; the link
        // still carries its own copy.
        TokenHolder.getInstance().token = token;
        // The key is assigned to the device and passed to the server in the same expression, so
        // both hold the same value.
        int id = NinjaLockApi.registerKey(room.device.getName(), room.key = "00112233445566778899aabbccddeeff", "Room").deviceId;
        // A turnAngle of 10 on the server is what this test uses to mark the install as
        // unfinished.
        server.locks.get(id).put("turnAngle", 10);
        Activity activity = link("ninjalock_setting&bleName=" + room.device.getName());
        await(() -> screen(activity) instanceof StartPositionFragment && ((StartPositionFragment) screen(activity)).dataSource.status != null);
        // Start position 20 and end position 120 give 120 - 20 = 100, the angle checked on the
        // device and on the server at the end.
        room.position = 20;
        tap(activity.findViewById(R.id.button_next));
        await(() -> screen(activity) instanceof EndPositionFragment);
        room.position = 120;
        tap(activity.findViewById(R.id.button_next));
        await(() -> screen(activity) instanceof NL2InstallWorkCheckFragment);
        tap(activity.findViewById(R.id.button_next));
        assertTrue(screen(activity) instanceof SettingTopFragment);
        tap(activity.findViewById(R.id.edit_autolock_enable_switch));
        tap(activity.findViewById(R.id.bar_right_button));
        // Waits until the server's record shows autoLock true, which means the setting was saved,
        // before checking the device's state.
        await(() -> Boolean.TRUE.equals(server.locks.get(id).get("autoLock")));
        assertTrue(room.autoLock && room.left);
        assertEquals(100, room.angle);
        assertEquals(100, ((Number) server.locks.get(id).get("turnAngle")).intValue());
    }

    @Test
    public void anUnknownModeOrLockNameIsCancelled() throws Exception {
        // The three cases are an unknown mode, a bleName no lock has, and null, which leads to a
        // link with no mode parameter at all.
        for (String query : new String[] {"open_door", "user_invite&bleName=NL_elsewhere", null}) {
            Activity activity = query == null ? launch(new Intent(Intent.ACTION_VIEW, Uri.parse("ninja_station://?loginToken=" + token))) : link(query);
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        }
    }
}
