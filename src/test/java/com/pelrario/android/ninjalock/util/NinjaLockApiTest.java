/*
 * Drives NinjaLockApi's static calls end to end against an AccountServer under Robolectric. The
 * tests cover sign-up, login, password reset, lock listing, invitations, operation logs, notices,
 * firmware lookup and keypad command encryption. Each test gets a fresh server, and the app's
 * ServerUrl preference is pointed at it before the test runs. Accounts are made through signUp,
 * which reads the passcode the server recorded in its outbox and then logs in. The most recent
 * login decides whose session the later API calls run under.
 */
package com.pelrario.android.ninjalock.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.common.internal.mutable.holder.Holder;
import com.pelrario.android.ninjalock.data.network.TokenHolder;
import com.pelrario.android.ninjalock.data.network.device.AuthRelation;
import com.pelrario.android.ninjalock.data.network.device.Contact;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.data.network.device.DeviceInfo;
import com.pelrario.android.ninjalock.data.network.device.EventLog;
import com.pelrario.android.ninjalock.data.network.device.OperationLog;
import com.pelrario.android.ninjalock.util.NinjaLockApi.ApiErrorCode;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.AccountServer;

/**
 * NinjaLockApi against the account server stand-in, called from the main thread as most screens do.
 */
@RunWith(RobolectricTestRunner.class)
public class NinjaLockApiTest {
    private AccountServer server;

    @Before
    public void startServer() throws Exception {
        server = new AccountServer(0);
        // NinjaLockApi finds the server through this preference, so it must be set before any API
        // call in the test.
        NinjaLockApp.getInstance().setPref("ServerUrl", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static Contact contact(String id, String password) {
        Contact contact = new Contact();
        contact.displayName = "User " + id;
        // An id containing "@" becomes the mail address and anything else the phone number, so one
        // helper serves both kinds of account.
        contact.telNumber = id.contains("@") ? null : id;
        contact.mailAddress = id.contains("@") ? id : null;
        // The password travels in the note field, which is what registerTempUser and resetPassword
        // are given here.
        contact.note = password;
        return contact;
    }

    /** Creates the account with the passcode the server "sent", then logs in. */
    private void signUp(String id, String password) {
        Contact contact = contact(id, password);
        assertEquals("success", NinjaLockApi.registerTempUser(contact));
        // The outbox maps each id to the last passcode the server sent it, so registration must
        // come before this lookup.
        assertEquals(0, NinjaLockApi.verifyTempUser(contact, server.outbox.get(id)));
        // Leaves this account logged in, so later calls in the caller act as this user.
        assertEquals(0, NinjaLockApi.login(id, password));
    }

    private static Device createLock() {
        return NinjaLockApi.createNinjaLock("Front door", "NL-0001", "A1B2C3", 1.1f, "Asia/Tokyo", new Holder(0));
    }

    @Test
    public void logsInRightAndWrong() {
        signUp("+819011110001", "secret1");
        assertEquals(ApiErrorCode.INVALID_ID_OR_PASSWORD.code, NinjaLockApi.login("+819011110001", "wrong"));
        assertEquals(ApiErrorCode.NOT_FOUND.code, NinjaLockApi.login("+819099999999", "secret1"));
        assertEquals(0, NinjaLockApi.login("+819011110001", "secret1"));
        assertEquals("+819011110001", NinjaLockApp.getInstance().connection.telNumber);
        // Login is expected to persist the session token under the "Token" preference as well as
        // in TokenHolder.
        assertEquals(TokenHolder.getInstance().token, NinjaLockApp.getInstance().getPref("Token"));
        assertTrue(NinjaLockApi.checkLoginStatus());
        NinjaLockApi.logout();
        assertFalse(NinjaLockApi.checkLoginStatus());
    }

    @Test
    public void createsAnAccountThroughItsPasscode() {
        Contact contact = contact("taro@example.com", "secret1");
        assertEquals("success", NinjaLockApi.registerTempUser(contact));
        // Registration alone creates no account: login reports NOT_FOUND until the passcode is
        // verified.
        assertEquals(ApiErrorCode.NOT_FOUND.code, NinjaLockApi.login("taro@example.com", "secret1"));
        assertNotEquals(0, NinjaLockApi.verifyTempUser(contact, "wrong"));
        assertEquals(0, NinjaLockApi.verifyTempUser(contact, server.outbox.get("taro@example.com")));
        assertEquals(0, NinjaLockApi.login("taro@example.com", "secret1"));
        assertEquals("User taro@example.com", NinjaLockApi.getUser().displayName);
    }

    @Test
    public void resetsAPassword() {
        signUp("+819011110002", "secret1");
        Contact contact = contact("+819011110002", "secret2");
        assertEquals("success", NinjaLockApi.requestPasswordReset(contact));
        String passcode = server.outbox.get("+819011110002");
        // The same passcode is checked first and then spent by resetPassword, which takes the new
        // password from the contact's note.
        assertEquals(0, NinjaLockApi.verifyPasswordResetCode(contact, passcode));
        assertEquals("success", NinjaLockApi.resetPassword(contact, passcode));
        assertEquals(ApiErrorCode.INVALID_ID_OR_PASSWORD.code, NinjaLockApi.login("+819011110002", "secret1"));
        assertEquals(0, NinjaLockApi.login("+819011110002", "secret2"));
    }

    @Test
    public void listsLocks() {
        signUp("+819011110003", "secret1");
        int id = createLock().deviceId;
        List<Device> locks = NinjaLockApi.getNinjaLocks();
        assertEquals(1, locks.size());
        assertEquals(id, locks.get(0).deviceId);
        assertEquals("Front door", locks.get(0).displayName);
        // Created with the version argument 1.1f, the lock is expected to report type 1.
        assertEquals(1, locks.get(0).getType());
        assertTrue(locks.get(0).info.ninjalockGroupOwner);
    }

    @Test
    public void invitedUserSeesTheLock() {
        // The guest account must exist before it can be invited; the owner's signUp then replaces
        // the guest's session.
        signUp("guest@example.com", "secret1");
        assertTrue(NinjaLockApi.getNinjaLocks().isEmpty());
        signUp("+819011110004", "secret1");
        Device lock = createLock();
        assertEquals(0, NinjaLockApi.inviteUsers(1, "guest@example.com", lock, AuthRelation.createDefault(false)));
        // Inviting an already invited user returns an error code instead of 0.
        assertEquals(10000101, NinjaLockApi.inviteUsers(1, "guest@example.com", lock, AuthRelation.createDefault(false)));
        // The owner and the one guest are both listed, so the repeated invite added nobody.
        assertEquals(2, NinjaLockApi.getUsers(lock.deviceId).size());
        assertEquals(0, NinjaLockApi.login("guest@example.com", "secret1"));
        List<Device> locks = NinjaLockApi.getNinjaLocks();
        assertEquals(lock.deviceId, locks.get(0).deviceId);
        assertFalse(locks.get(0).info.ninjalockGroupOwner);
    }

    @Test
    public void uploadsAndReadsOperationLogs() {
        signUp("+819011110005", "secret1");
        int id = createLock().deviceId;
        NinjaLockApi.uploadOperationLogs(id, Collections.singletonList(OperationLog.ofOperation(OperationLog.OperationType.SET_AUTOLOCK, "0", "30")));
        assertTrue(NinjaLockApi.uploadHiddenLog(id, OperationLog.ofInfo("hidden")));
        // Only the SET_AUTOLOCK entry comes back; the hidden log is not listed, and page 2 is
        // empty.
        List<OperationLog> logs = NinjaLockApi.getOperationLogs(id, 1);
        assertEquals(1, logs.size());
        assertEquals(OperationLog.OperationType.SET_AUTOLOCK, logs.get(0).operationType);
        assertEquals("30", logs.get(0).afterArgs);
        assertEquals("User +819011110005", logs.get(0).userGroupName);
        assertTrue(NinjaLockApi.getOperationLogs(id, 2).isEmpty());
    }

    @Test
    public void countsNoticesAndMarksThemRead() {
        signUp("guest@example.com", "secret1");
        signUp("+819011110006", "secret1");
        NinjaLockApi.inviteUsers(1, "guest@example.com", createLock(), AuthRelation.createDefault(false));
        NinjaLockApi.login("guest@example.com", "secret1");
        // The invitation gives the guest one unread notice.
        assertEquals(1, NinjaLockApi.getInformationCount());
        assertEquals(1, NinjaLockApi.getInformations().size());
        // A second call returns nothing, so getInformations hands out each notice only once, yet
        // the count stays until the notice is marked read.
        assertTrue(NinjaLockApi.getInformations().isEmpty());
        EventLog notice = NinjaLockApi.getInformationsPage(1).get(0);
        assertFalse(notice.available);
        NinjaLockApi.markInformationRead(notice);
        assertEquals(0, NinjaLockApi.getInformationCount());
    }

    @Test
    public void listsTheNewestFirmwareItHolds() {
        server.files.put("firmware/KEYPAD-1.0.2.0.zip", new byte[]{1});
        server.files.put("firmware/KEYPAD-1.0.10.0.zip", new byte[]{2});
        server.files.put("firmware/NINJALOCK2-2.1.0.0.zip", new byte[]{3});
        Map<DeviceInfo.DeviceType, DeviceInfo> firmwares = NinjaLockApi.getLatestFirmwares();
        assertEquals("1.0.10.0", firmwares.get(DeviceInfo.DeviceType.KEYPAD).version);
        // The download URL is the server URL plus "files/" plus the stored path.
        assertEquals(server.url() + "files/firmware/KEYPAD-1.0.10.0.zip", firmwares.get(DeviceInfo.DeviceType.KEYPAD).url);
        assertEquals("2.1.0.0", firmwares.get(DeviceInfo.DeviceType.NINJALOCK2).version);
        // Given the newest KEYPAD version already, getFirmwareInfos offers no KEYPAD entry.
        assertNull(NinjaLockApi.getFirmwareInfos("1.0.10.0").get(DeviceInfo.DeviceType.KEYPAD));
    }

    @Test
    public void encryptsAndDecryptsAKeypadCommand() {
        signUp("+819011110007", "secret1");
        int lockId = createLock().deviceId;
        byte[] seed = NinjaLockApi.getSvSeed(), token = {1, 2, 3, 4};
        // registration: INIT_KEY under the factory key carries the keypad's new key, then the server binds it
        byte[] initKey = NinjaLockApi.encryptKeypadCommand(lockId, "KP-0001", new byte[]{0x50}, 1, "" + lockId, seed, token);
        // One byte in, 17 bytes out: the INIT_KEY opcode followed by the 16-byte key the keypad
        // will adopt.
        assertEquals(17, NinjaLockApi.decryptKeypadCommand(lockId, "KP-0001", initKey, 1, "" + lockId, seed, token).length);
        int keypadId = NinjaLockApi.updateKeypadKey("KP-0001", "" + lockId, "Keypad", lockId);
        byte[] command = {0x2e, 7, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0};
        byte[] frame = NinjaLockApi.encryptCommandList(lockId, keypadId, Collections.singletonList(command), seed, token).get(0);
        // The test expects the first command byte to stay in clear in the encrypted frame.
        assertEquals(command[0], frame[0]);
        assertArrayEquals(command, NinjaLockApi.decryptKeypadCommandsFor(lockId, keypadId, frame, seed, token));
        // A different token must make decryption fail and return null rather than garbage bytes.
        assertNull(NinjaLockApi.decryptKeypadCommandsFor(lockId, keypadId, frame, seed, new byte[]{4, 3, 2, 1}));
    }
}
