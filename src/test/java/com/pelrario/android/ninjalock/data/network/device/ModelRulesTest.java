/*
 * Checks the model rules that the UI jobs rely on: how a Device survives a save and reread through
 * NinjaLockApi, how diffAgainst and diffCommands separate display-only edits from settings that
 * must reach the lock, how TimerSchedules and AuthRelation compare by value, how the home list is
 * ordered, and how weekday periods follow a lock's time zone. Each test signs up first, so that
 * create, get and the other NinjaLockApi calls act for a logged-in owner. The helpers create, get,
 * period and types build fixtures and reduce results to values that can be compared directly.
 */
package com.pelrario.android.ninjalock.data.network.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelrario.android.ninjalock.AppTest;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.common.internal.mutable.holder.Flag;
import com.pelrario.android.ninjalock.common.internal.mutable.holder.Holder;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.BleLockScanner;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockCommand;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.TimerSchedules;
import com.pelrario.android.ninjalock.data.network.device.OperationLog.OperationType;
import com.pelrario.android.ninjalock.util.AppPreferences;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.AppUtils.Weekday;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** The model's rules the jobs rest on (Device, TimerSchedules, AuthRelation/AuthPeriod). */
public class ModelRulesTest extends AppTest {

    /**
     * Registers a lock with a fixed address and the given firmware version and zone, then rereads
     * it by id through get. Each test therefore starts from what parseJson builds, not from the
     * object the create call returned.
     */
    Device create(String name, float version, String zone) {
        return get(NinjaLockApi.createNinjaLock(name, "NL-" + name, "00:11:22:33:44:55", version, zone, new Holder(0)).deviceId);
    }

    /** The lock as the scanner reads it back: getNinjaLock, then parseJson. */
    static Device get(int id) {
        // A fresh Device is filled only from the JSON, so nothing from an earlier read can carry
        // over into the result.
        Device device = new Device();
        device.parseJson(NinjaLockApi.getNinjaLock(id));
        return device;
    }

    /**
     * Builds a PERDAY period whose tag is a weekday name. The times are parsed as UTC "HH:mm" so
     * that they hold a wall-clock time with no date; for example ("Monday", "09:00", "00:00")
     * makes a window whose end of 00:00 the weekday test expects to be printed as 24:00.
     */
    static AuthPeriod period(String tag, String from, String to) {
        AuthPeriod period = new AuthPeriod();
        period.type = AuthPeriod.PeriodType.PERDAY.code;
        period.tag = tag;
        period.localTimeFrom = AppUtils.parseUtc(from, "HH:mm");
        period.localTimeTo = AppUtils.parseUtc(to, "HH:mm");
        return period;
    }

    /**
     * Keeps only the operation types, in list order, so the command sequence from diffCommands can
     * be compared with a plain List.
     */
    static List<OperationType> types(List<OperationLog> logs) {
        List<OperationType> types = new ArrayList<>();
        logs.forEach(log -> types.add(log.operationType));
        return types;
    }

    @Test
    public void aLockRoundTripsThroughTheServerWithItsTimeZone() throws Exception {
        signUp("a@example.com", "Passw0rd");
        // Edits go to a copy; the later assertion that the created lock's settings stay unchanged
        // shows that the copy does not share them.
        Device edited = create("Door", 1.1f, "Asia/Tokyo").copy();
        edited.displayName = "Back door";
        edited.entranceDistance = 50;
        edited.settings.autoLock = true;
        edited.settings.autoLockTime = 30;
        edited.settings.turnMode = LockSettings.TurnMode.RIGHT;
        edited.settings.keyboxEnable = true;
        edited.settings.fixedPassword = "1234";
        ((LockConfig) edited.settings).turnAngle = LockConfig.TurnAngle.Deg105;
        ((LockConfig) edited.settings).wifiUse = true;
        ((LockConfig) edited.settings).wifiSsid = "home";
        // The reread below must equal the edited copy field for field, including the settings that
        // are cast to LockConfig above.
        assertTrue(NinjaLockApi.updateNinjaLockAndSync(edited));
        Device back = get(edited.deviceId);
        Flag flag = new Flag();
        // diffAgainst returns true on any difference and sets flag.enabled when a lock-held
        // setting differs, so both being false means a full round trip with nothing lost.
        assertFalse(back.diffAgainst(edited, flag) || flag.enabled);
        assertEquals("Asia/Tokyo", back.timeZone);
        // The account that created the lock holds every right on it.
        assertTrue(back.info.isAllEnabled());
        // Blanking timeZoneInfo makes parseJson set timeZone to null instead of keeping
        // "Asia/Tokyo", while info is still read.
        JSONObject json = NinjaLockApi.getNinjaLock(edited.deviceId).put("timeZoneInfo", "");
        back.parseJson(json);
        assertNull(back.timeZone);
        assertTrue(back.info.ninjalockGroupOwner);
        // With the key removed entirely, fromJson still reads the name but the test expects info
        // to stay null.
        json.remove("timeZoneInfo");
        Device partial = Device.fromJson(json);
        assertEquals("Back door", partial.displayName);
        assertNull(partial.info);
    }

    @Test
    public void aCopyIsEqualUntilEditedAndOnlyLockHeldSettingsRaiseTheFlag() throws Exception {
        signUp("a@example.com", "Passw0rd");
        Device lock = create("Door", 1.1f, "Asia/Tokyo"), copy = lock.copy();
        Flag flag = new Flag();
        // A fresh copy compares equal to its source, so no difference is reported.
        assertFalse(lock.diffAgainst(copy, flag));
        copy.displayName = "Back door";
        // A name change counts as a difference but leaves the flag down and yields no lock
        // commands, because only the server holds the name.
        assertTrue(lock.diffAgainst(copy, flag));
        assertFalse(flag.enabled);
        assertTrue(lock.diffCommands(copy).isEmpty());
        copy.settings.autoLock = true;
        copy.settings.autoLockTime = 30;
        // Auto-lock is held by the lock, so changing it raises the flag as well.
        assertTrue(lock.diffAgainst(copy, flag) && flag.enabled);
        assertFalse(lock.settings.autoLock);
        OperationLog log = lock.diffCommands(copy).get(0);
        // The single command carries the old and new auto-lock times as text: 10 from the created
        // lock and 30 from the edit.
        assertEquals(OperationType.SET_AUTOLOCK + " 10 30", log.operationType + " " + log.beforeArgs + " " + log.afterArgs);
    }

    @Test
    public void timerSchedulesCompareByValueAndRoundTripThroughTheServer() throws Exception {
        signUp("a@example.com", "Passw0rd");
        Device lock = create("Gate", 2f, "Asia/Tokyo"), edited = lock.copy();
        TimerConfig timer = (TimerConfig) edited.settings, saved = (TimerConfig) lock.settings;
        assertEquals(saved.lockSchedules, timer.lockSchedules);
        // The two dates are added out of order on purpose; the equality check further down shows
        // that order does not matter.
        timer.lockSchedules.add(AppUtils.parseDateTimeUtc("2030-01-02 08:00:00"));
        timer.lockSchedules.add(AppUtils.parseDateTimeUtc("2030-01-01 08:00:00"));
        Flag flag = new Flag();
        assertTrue(lock.diffAgainst(edited, flag));
        // Dated lock schedules on their own differ without raising the flag.
        assertFalse(flag.enabled);
        timer.autoOperationTimerEnable = true;
        timer.unlockSchedules.setTime(AppUtils.parseUtc("09:30", "HH:mm"), Weekday.Monday);
        timer.unlockSchedules.setEnabled(true, Weekday.Monday);
        assertTrue(lock.diffAgainst(edited, flag) && flag.enabled);
        // Adding to the copy's schedules left the saved lock's list empty.
        assertTrue(saved.lockSchedules.getDates().isEmpty());
        // Commands come out in this fixed order: the timer enable first, then the lock schedules,
        // then the unlock schedules.
        assertEquals(List.of(OperationType.SET_SCHEDULE_LOCK_UNLOCK_ENABLE, OperationType.SET_SCHEDULE_LOCK, OperationType.SET_SCHEDULE_UNLOCK),
                types(lock.diffCommands(edited)));
        TimerSchedules reordered = timer.lockSchedules.copy(), unlock = timer.unlockSchedules.copy();
        Collections.reverse(reordered.getDates());
        unlock.setEnabled(false, Weekday.Monday);
        // Reversing the dates keeps the schedules equal, while turning Monday off makes the unlock
        // schedules unequal, so each day's enabled state is part of equality.
        assertEquals(timer.lockSchedules, reordered);
        assertNotEquals(timer.unlockSchedules, unlock);
        assertTrue(NinjaLockApi.updateSchedules(lock.deviceId, true, timer.lockSchedules, timer.unlockSchedules, false,
                timer.autolockOnSchedules, timer.autolockOffSchedules));
        Device back = get(lock.deviceId);
        // After updateSchedules the reread lock equals the edited copy, and the Monday unlock time
        // and enabled state come back intact.
        assertFalse(back.diffAgainst(edited, flag) || flag.enabled);
        assertEquals(timer.unlockSchedules, ((TimerConfig) back.settings).unlockSchedules);
    }

    @Test
    public void theHomeListSortsFavouritesFirstThenByNameOrById() throws Exception {
        signUp("a@example.com", "Passw0rd");
        // Created in the order Back, Cellar, Attic, with only Cellar marked as a favourite.
        create("Back", 1.1f, "Asia/Tokyo");
        AppPreferences.setFavoriteKey(create("Cellar", 1.1f, "Asia/Tokyo").deviceId, true);
        create("Attic", 1.1f, "Asia/Tokyo");
        BleLockScanner scanner = BleLockScanner.getInstance();
        assertTrue(scanner.refreshLockList());
        List<String> names = new ArrayList<>();
        scanner.nearbyLocks.forEach(d -> names.add(d.displayName));
        AppPreferences.setListSortMode(AppPreferences.SortMode.ByDate);
        scanner.sortLocks(AppPreferences.getListSortMode());
        scanner.nearbyLocks.forEach(d -> names.add(d.displayName));
        // The first pass, after refreshLockList, gives Cellar (the favourite) and then Attic and
        // Back by name. After switching to ByDate the favourite still leads and the rest keep
        // their creation order: Cellar, Back, Attic.
        assertEquals(List.of("Cellar", "Attic", "Back", "Cellar", "Back", "Attic"), names);
    }

    @Test
    public void aGuestsDateLimitRoundTripsAndAnEditedCopyDiffers() throws Exception {
        signUp("guest@example.com", "Passw0rd");
        signUp("a@example.com", "Passw0rd");
        Device lock = create("Door", 1.1f, "Asia/Tokyo");
        // The default limits start and end at the same instant, rounded to a whole ten minutes
        // with zero seconds.
        AuthRelation auth = AuthRelation.createDefault(false);
        Calendar from = Calendar.getInstance();
        from.setTime(auth.limitDateFrom);
        assertEquals(auth.limitDateFrom, auth.limitDateTo);
        // Both terms are non-negative, so a sum of 0 requires minute % 10 == 0 and second == 0.
        assertEquals(0, from.get(Calendar.MINUTE) % 10 + from.get(Calendar.SECOND));
        assertFalse(auth.isAllEnabled());
        auth.setAllEnabled(true);
        assertTrue(auth.isAllEnabled());
        auth.setAllEnabled(false);
        auth.setLimitType(AuthRelation.LimitType.LIMIT_PER_WEEKDAY);
        // Switching to per-weekday and then back to a period leaves the extra weekday periods
        // switched off.
        auth.setLimitType(AuthRelation.LimitType.LIMIT_PERIOD);
        assertFalse(auth.additionalAuthPeriodEnabled);
        // 86400000 ms is one day, so the guest is allowed from the rounded start until the same
        // time the next day.
        auth.limitDateTo = new Date(auth.limitDateFrom.getTime() + 86400000L);
        // inviteUsers returns 0 on success.
        assertEquals(0, NinjaLockApi.inviteUsers(1, "guest@example.com", lock, auth));
        // Index 1 is the guest, and index 0 is the lock's owner.
        AuthRelation got = NinjaLockApi.getUsers(lock.deviceId).get(1), edited = got.copy();
        assertEquals(AuthRelation.LimitType.LIMIT_PERIOD, got.getLimitType());
        assertEquals(auth.limitDateFrom + " " + auth.limitDateTo, got.limitDateFrom + " " + got.limitDateTo);
        assertFalse(got.isAllEnabled());
        assertEquals(got, edited);
        // Ten minutes (600000 ms) added to the copy's end date changes the copy, while the next
        // assertion shows that got still holds the original end, so the two do not share a Date
        // object.
        edited.limitDateTo.setTime(edited.limitDateTo.getTime() + 600000L);
        assertNotEquals(got, edited);
        assertEquals(auth.limitDateTo, got.limitDateTo);
    }

    @Test
    public void theWeekdayNoticeAndWindowFollowTheLocksZone() throws Exception {
        signUp("guest@example.com", "Passw0rd");
        signUp("a@example.com", "Passw0rd");
        // Kiritimati is UTC+14, so the lock's local weekday and time often differ from the
        // device's.
        TimeZone zone = TimeZone.getTimeZone("Pacific/Kiritimati");
        Device lock = create("Door", 1.1f, zone.getID());
        AuthRelation auth = AuthRelation.createDefault(false);
        auth.setLimitType(AuthRelation.LimitType.LIMIT_PER_WEEKDAY);
        auth.additionalAuthPeriods.add(period("Tuesday", "08:30", "17:00"));
        // Added after Tuesday, yet printed first, so the notice is ordered by weekday and not by
        // insertion.
        auth.additionalAuthPeriods.add(period("Monday", "09:00", "00:00"));
        assertEquals(0, NinjaLockApi.inviteUsers(1, "guest@example.com", lock, auth));
        assertEquals(0, NinjaLockApi.login("guest@example.com", "Passw0rd"));
        Device seen = get(lock.deviceId);
        String[] lines = seen.info.formatWeekSchedule(seen.timeZone).split("\n");
        // Each line starts with the lock zone's display name unless the device's default zone is
        // that same zone.
        String prefix = (TimeZone.getDefault().equals(zone) ? "" : AppUtils.getTimeZoneDisplayName(zone) + " "), to = app().getString(R.string.id_lang_common_daterange_separator);
        assertEquals(prefix + Weekday.Monday.getShortName() + ":09:00" + to + "24:00", lines[0]);
        assertEquals(prefix + Weekday.Tuesday.getShortName() + ":08:30" + to + "17:00", lines[1]);
        assertEquals(prefix + Weekday.Wednesday.getShortName() + ":" + app().getString(R.string.id_lang_common_not_available), lines[2]);
        // The window runs from the current minute to one hour later at the lock, and is tagged
        // with the lock's own current weekday.
        Calendar now = Calendar.getInstance(zone);
        String today = Weekday.fromCalendarDay(now.get(Calendar.DAY_OF_WEEK)).name(), hhmm = AppUtils.formatUtc(AppUtils.toTimeZoneTime(now.getTime(), zone), "HH:mm");
        String later = AppUtils.formatUtc(AppUtils.toTimeZoneTime(new Date(now.getTimeInMillis() + 3600000L), zone), "HH:mm");
        String earlier = AppUtils.formatUtc(AppUtils.toTimeZoneTime(new Date(now.getTimeInMillis() - 3600000L), zone), "HH:mm");
        auth.additionalAuthPeriods.clear();
        auth.additionalAuthPeriods.add(period(today, hhmm, later));
        assertTrue(auth.isAllowedNow(zone.getID()));
        // Pago Pago (UTC−11) is 25 hours behind Kiritimati, so the lock-local weekday tag can
        // never match there.
        assertFalse(auth.isAllowedNow("Pacific/Pago_Pago"));
        // A window that ends at the current minute does not admit now.
        auth.additionalAuthPeriods.set(0, period(today, earlier, hhmm));
        assertFalse(auth.isAllowedNow(zone.getID()));
    }

    @Test
    public void theNewerNfcCommandStartsAtFirmware1_0_5() {
        // Firmware below 1.0.5 gets the older NFC command type, and 1.0.5 or later gets
        // SET_NFC_ADDRESS.
        assertEquals(NinjaLockCommand.CommandType.__OLD__SET_NFC_UNLOCK, NinjaLockCommand.setNfcUnlock(true, "0.1.0.0").commandType);
        assertEquals(NinjaLockCommand.CommandType.SET_NFC_ADDRESS, NinjaLockCommand.setNfcUnlock(true, "1.0.5.0").commandType);
    }
}
