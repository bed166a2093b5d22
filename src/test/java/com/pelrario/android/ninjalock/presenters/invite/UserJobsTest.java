/*
 * Drives a lock's user list to invite users by mail address, phone number, Ninja ID search and the
 * owner's known users, and then edits, disables and deletes a guest. accounts signs up every id,
 * so the last one stays logged in and owns the lock it creates; lockScreen restarts the app as any
 * account and opens that lock. Checks read the user list rows shown on screen, then log in as the
 * invitee through NinjaLockApi to confirm that access follows the limits that were set. The last
 * test shows that the sole owner can be neither demoted nor deleted.
 */
package com.pelrario.android.ninjalock.presenters.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.Spinner;

import com.pelrario.android.ninjalock.AppTest;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.common.internal.mutable.holder.Holder;
import com.pelrario.android.ninjalock.data.network.device.AuthRelation;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.presenters.views.ClearableEditTextTelNumber;
import com.pelrario.android.ninjalock.util.NinjaLockApi;
import com.pelrario.customcontrols.SeekBar.TimeRangeSeekBarWithSideText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.Locale;

/** Inviting users to a lock from its user list, and editing them there. */
public class UserJobsTest extends AppTest {
    Device lock;

    /** Signs up the accounts; the last one stays logged in and owns lock "Front door". */
    void accounts(String... ids) {
        // Order matters: the last id is left logged in, so it becomes the lock's owner.
        for (String id : ids) {
            signUp(id, "Passw0rd");
        }
        // Kept in the lock field so that lockScreen and the checks can find it by id.
        lock = NinjaLockApi.createNinjaLock("Front door", "NL-Front", "00:11:22:33:44:55", 1.1f, "Asia/Tokyo", new Holder(0));
    }

    /** Starts the app logged in as id and taps the lock's row on the home screen. */
    Activity lockScreen(String id) throws Exception {
        saveLogin(id, "Passw0rd");
        Activity activity = home();
        ListView list = activity.findViewById(R.id.listview_home);
        // Clicks whichever row holds this lock's id, so the lock opens wherever it sits in the
        // list.
        for (int i = 0; i < list.getCount(); i++) {
            if (((Device) list.getItemAtPosition(i)).deviceId == lock.deviceId) shadowOf(list).performItemClick(i);
        }
        settle();
        return activity;
    }

    /** The lock's user list, then its "+" and the dialog's item. */
    static void invite(Activity activity, int item) throws Exception {
        tap(activity.findViewById(R.id.button_ninjalock_userlist));
        tap(activity.findViewById(R.id.bar_right_image_button));
        // The tests pick item 0 for a phone number, 1 for a mail address, 2 for a Ninja ID and 3
        // for known users.
        shadowOf(dialog().getListView()).performItemClick(item);
        settle();
    }

    /** The English name of the weekday plus days from now at the lock. */
    static String day(int plus) {
        // Dates are taken in Tokyo, the lock's zone; day(0) is today there and day(1) tomorrow,
        // and the first three letters match the short names in the schedule text.
        return LocalDate.now(ZoneId.of("Asia/Tokyo")).plusDays(plus).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
    }

    static void back(Activity activity) throws Exception {
        activity.onBackPressed();
        settle();
    }

    static String users(Activity activity) {
        return rows(activity.findViewById(R.id.listview_userlist)).toString();
    }

    static void tapRow(Activity activity, int id, int row) throws Exception {
        shadowOf((ListView) activity.findViewById(id)).performItemClick(row);
        settle();
    }

    @Test
    public void invitesByMailAddressOnWeekdaysAndTheGuestSeesTheLockWithinThem() throws Exception {
        accounts("guest@example.com", "owner@example.com");
        Activity activity = lockScreen("owner@example.com");
        assertFalse(activity.findViewById(R.id.button_check_weekday_limit).isShown());
        invite(activity, 1);
        type(activity.findViewById(R.id.edittext_userid), "guest@");
        // An incomplete address keeps Next disabled.
        assertFalse(activity.findViewById(R.id.button_next).isEnabled());
        type(activity.findViewById(R.id.edittext_userid), "guest@example.com");
        tap(activity.findViewById(R.id.button_next));
        tap(activity.findViewById(R.id.limit_weekday_button));
        // Tapping tomorrow's weekday toggle turns that day off, while the other days stay allowed
        // for the whole day, as the guest's notice confirms.
        tap(activity.getWindow().getDecorView().findViewWithTag(day(1)));
        tap(activity.findViewById(R.id.button_next));
        press(DialogInterface.BUTTON_NEGATIVE);
        // The owner comes first, then the new guest with weekday limits.
        assertEquals("[User owner@example.com, Owner, No limit, User guest@example.com, Guest, Limited weekdays]", users(activity));
        activity = lockScreen("guest@example.com");
        tap(activity.findViewById(R.id.button_check_weekday_limit));
        assertTrue(dialogText().contains(day(1).substring(0, 3) + ":Not available") && dialogText().contains(day(0).substring(0, 3) + ":00:00 - 24:00"));
        // Today is allowed, so the guest can open.
        assertTrue(NinjaLockApi.openEntrance(lock.deviceId, false));
    }

    @Test
    public void invitesAPhoneNumberForAPeriodThatTheAccountMadeLaterGets() throws Exception {
        accounts("owner@example.com");
        Activity activity = lockScreen("owner@example.com");
        invite(activity, 0);
        // The number is typed without a leading 1, and the account made later as "12025550123"
        // receives the invitation.
        type(((ClearableEditTextTelNumber) activity.findViewById(R.id.edittext_userid_telnumber)).telEditText, "2025550123");
        tap(activity.findViewById(R.id.button_next));
        tap(activity.findViewById(R.id.limit_period_button));
        tap(activity.findViewById(R.id.limit_period_end_date_cell));
        LocalDate tomorrow = LocalDate.now(ZoneId.of("Asia/Tokyo")).plusDays(1);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
        // Two dialogs in turn are each confirmed with their positive button.
        for (int picker = 0; picker < 2; picker++) {
            tap(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        }
        tap(activity.findViewById(R.id.button_next));
        press(DialogInterface.BUTTON_POSITIVE);
        type(((ClearableEditTextTelNumber) activity.findViewById(R.id.edittext_userid_telnumber)).telEditText, "2025550123");
        tap(activity.findViewById(R.id.button_next));
        // Inviting the same number a second time is refused with the already-invited error.
        tap(activity.findViewById(R.id.button_next));
        assertTrue(dialogText().contains(app().getString(R.string.id_lang_error_already_invited_user)));
        // The account is created only after the invite, yet it sees the lock and can open it.
        signUp("12025550123", "Passw0rd");
        assertEquals("Front door", NinjaLockApi.getNinjaLocks().get(0).displayName);
        assertTrue(NinjaLockApi.openEntrance(lock.deviceId, false));
    }

    @Test
    public void invitesByNinjaIdAsOwnerOnceTheSearchFindsThem() throws Exception {
        accounts("guest@example.com", "owner@example.com");
        Activity activity = lockScreen("owner@example.com");
        invite(activity, 2);
        type(activity.findViewById(R.id.edittext_userid), "NJ999999");
        tap(activity.findViewById(R.id.button_next));
        // An unknown ID shows the not-found text and hides Next, and back returns to the ID field.
        assertTrue(texts(activity.findViewById(R.id.text_search_result_user_name)).contains(app().getString(R.string.id_lang_search_not_found)));
        assertFalse(activity.findViewById(R.id.button_next).isShown());
        back(activity);
        type(activity.findViewById(R.id.edittext_userid), "NJ000001");
        tap(activity.findViewById(R.id.button_next));
        tap(activity.findViewById(R.id.button_next));
        ((Spinner) activity.findViewById(R.id.auth_level_spinner)).setSelection(0);
        tap(activity.findViewById(R.id.button_next));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[User owner@example.com, Owner, No limit, User guest@example.com, Owner, No limit]", users(activity));
    }

    @Test
    public void invitesKnownUsersOfTheOwnersOtherLocks() throws Exception {
        accounts("guest@example.com", "owner@example.com");
        Device other = NinjaLockApi.createNinjaLock("Back door", "NL-Back", "00:11:22:33:44:66", 1.1f, "Asia/Tokyo", new Holder(0));
        // The guest becomes a known user through another lock owned by the same owner.
        NinjaLockApi.inviteUsers(1, "guest@example.com", other, AuthRelation.createDefault(false));
        Activity activity = lockScreen("owner@example.com");
        invite(activity, 3);
        // Only the guest is listed as known; the owner is not.
        assertEquals("[User guest@example.com]", rows(activity.findViewById(R.id.listview_known_userlist)).toString());
        tapRow(activity, R.id.listview_known_userlist, 0);
        tap(activity.findViewById(R.id.bar_right_button));
        tap(activity.findViewById(R.id.button_next));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[User owner@example.com, Owner, No limit, User guest@example.com, Guest, No limit]", users(activity));
    }

    @Test
    public void editsAGuestsLimitsAndAvailabilityThenDeletesThem() throws Exception {
        accounts("guest@example.com", "owner@example.com");
        NinjaLockApi.inviteUsers(1, "guest@example.com", lock, AuthRelation.createDefault(false));
        Activity activity = lockScreen("owner@example.com");
        tap(activity.findViewById(R.id.button_ninjalock_userlist));
        tapRow(activity, R.id.listview_userlist, 1);
        tap(activity.findViewById(R.id.edit_limitation_cell));
        tap(activity.findViewById(R.id.limit_weekday_cell));
        tap(activity.findViewById(R.id.limit_weekday_method_cell));
        // The limits move to per-day mode, then only tomorrow is switched on and given 09:00 to
        // 17:00.
        tap(activity.findViewById(R.id.radiobutton_limit_perday));
        String tomorrow = day(1).toLowerCase();
        tap(activity.findViewById(app().getResources().getIdentifier(tomorrow + "_enable_switch", "id", app().getPackageName())));
        TimeRangeSeekBarWithSideText range = activity.findViewById(app().getResources().getIdentifier(tomorrow + "_rangeseekbar", "id", app().getPackageName()));
        range.rangeSeekBar.setMinTime(9, 0);
        range.rangeSeekBar.setMaxTime(17, 0);
        settle();
        // The range's side texts reflect the new times after settle.
        assertEquals("[09:00, 17:00]", texts(range).toString());
        back(activity);
        back(activity);
        // Back twice returns to the user's edit screen, where the guest is disabled temporarily
        // before saving.
        tap(activity.findViewById(R.id.temporary_invalidate_auth_switch));
        tap(activity.findViewById(R.id.bar_right_button));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[User owner@example.com, Owner, No limit, User guest@example.com, Guest (temporarily disabled), Limited weekdays]", users(activity));
        String schedule = NinjaLockApi.getUsers(lock.deviceId).get(1).formatWeekSchedule("Asia/Tokyo");
        // Reread from the server, tomorrow holds 09:00 - 17:00 and today is not available.
        assertTrue(schedule, schedule.contains(day(1).substring(0, 3) + ":09:00 - 17:00") && schedule.contains(day(0).substring(0, 3) + ":Not available"));
        NinjaLockApi.login("guest@example.com", "Passw0rd");
        // A disabled guest cannot open, even though the limits are set; the owner then logs back
        // in before deleting.
        assertFalse(NinjaLockApi.openEntrance(lock.deviceId, false));
        NinjaLockApi.login("owner@example.com", "Passw0rd");
        tapRow(activity, R.id.listview_userlist, 1);
        tap(activity.findViewById(R.id.button_delete_auth));
        press(DialogInterface.BUTTON_POSITIVE);
        // After the delete confirmation only the owner remains.
        assertEquals("[User owner@example.com, Owner, No limit]", users(activity));
    }

    @Test
    public void keepsTheLastOwner() throws Exception {
        accounts("owner@example.com");
        Activity activity = lockScreen("owner@example.com");
        tap(activity.findViewById(R.id.button_ninjalock_userlist));
        tapRow(activity, R.id.listview_userlist, 0);
        tap(activity.findViewById(R.id.edit_permission_cell));
        tap(activity.findViewById(R.id.auth_level_guest_cell));
        back(activity);
        tap(activity.findViewById(R.id.bar_right_button));
        // Demoting the only owner to guest is refused on save.
        assertTrue(dialogText().contains(app().getString(R.string.id_lang_error_cannot_delete_last_owner)));
        press(DialogInterface.BUTTON_POSITIVE);
        tap(activity.findViewById(R.id.button_delete_auth));
        press(DialogInterface.BUTTON_POSITIVE);
        // Deleting the only owner is refused too, and the owner keeps all rights.
        assertTrue(dialogText().contains(app().getString(R.string.id_lang_error_cannot_delete_last_owner)));
        assertTrue(NinjaLockApi.getUsers(lock.deviceId).get(0).isAllEnabled());
        press(DialogInterface.BUTTON_POSITIVE);
        // Recreated by the system on the weekday limits screen, the app starts afresh instead of failing.
        tap(activity.findViewById(R.id.edit_limitation_cell));
        tap(activity.findViewById(R.id.limit_weekday_cell));
        tap(activity.findViewById(R.id.limit_weekday_method_cell));
        // Recreating the activity on the weekday limits screen must not fail, because the app
        // starts afresh.
        activity.recreate();
        settle();
    }
}
