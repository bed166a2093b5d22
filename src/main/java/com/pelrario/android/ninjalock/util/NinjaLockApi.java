/*
 * Wraps each server method in one static call. Public methods pass key/value pairs to call, which
 * builds the body with put and sends it with post. The helpers code, ok, data, list and device
 * then turn the reply into a value, mapping an unreachable server or a non-zero code to null,
 * false, an empty list or a code number, depending on the method. login stores the token that
 * every later post sends, and logout clears it. Frame methods fetch their key from getKey on every
 * call, so each encrypt or decrypt costs at least one round trip. Keypad pass and bond frames are
 * assembled byte by byte before crypt seals them.
 */
package com.pelrario.android.ninjalock.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Base64;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.StatusCode;
import com.pelrario.android.ninjalock.common.internal.mutable.holder.Flag;
import com.pelrario.android.ninjalock.common.internal.mutable.holder.Holder;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.CommandMap;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockDevice;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.TimerSchedules;
import com.pelrario.android.ninjalock.data.network.TokenHolder;
import com.pelrario.android.ninjalock.data.network.device.AuthPeriod;
import com.pelrario.android.ninjalock.data.network.device.AuthRelation;
import com.pelrario.android.ninjalock.data.network.device.Contact;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.data.network.device.DeviceInfo;
import com.pelrario.android.ninjalock.data.network.device.EventLog;
import com.pelrario.android.ninjalock.data.network.device.LockConfig;
import com.pelrario.android.ninjalock.data.network.device.LockSettings;
import com.pelrario.android.ninjalock.data.network.device.OperationLog;
import com.pelrario.android.ninjalock.data.network.device.TimerConfig;
import com.pelrario.android.ninjalock.data.network.device.setting.SettingFlags;
import com.pelrario.android.ninjalock.data.network.device.setting.ValidityPeriod;
import com.pelrario.android.ninjalock.data.network.pass.GroupOptions;
import com.pelrario.android.ninjalock.data.network.pass.Pass;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the account server. Every call is a POST of a JSON object to {@code <address><method>},
 * answered by {"code": 0 or an error code, "data": ...}; after login the token goes in the
 * Authorization header. The address is the string resource server_url unless the "ServerUrl"
 * preference is set. Calls made on the main thread run on a worker thread that the caller waits for.
 * Bluetooth frames are encrypted here with keys the server hands out (see crypt).
 */
public final class NinjaLockApi {

    /**
     * The numbers match what code() returns for a failed call; for example, login returning
     * 10000001 matches INVALID_ID_OR_PASSWORD.
     */
    public enum ApiErrorCode {
        INVALID_ID_OR_PASSWORD(10000001),
        NOT_FOUND(10000002),
        NOT_MATCHES_UDID_TEL(10000011),
        NOT_MATCHES_UDID_EMAIL(10000012),
        NOT_MATCHES_UDID_TEL_EMAIL(10000013),
        PASSCODE_TRIAL_LOCKED(10000021),
        PASSCODE_TRIAL_LIMIT_EXCEEDED(10000022),
        USER_LAST_OWNER(10000031);

        public final int code;

        ApiErrorCode(int code) {
            this.code = code;
        }

        public boolean matches(int code) {
            return this.code == code;
        }

        /**
         * Same test as matches, under a second name.
         */
        public boolean matchesCode(int code) {
            return matches(code);
        }
    }

    public static final class MaintenanceInfo {
        public boolean isMaintenance;
        public String title;
        public String body;
    }

    //region HTTP

    public static void initHttpClient() {
        // When create() gives null, the platform's default HTTPS socket factory stays in use.
        Tls12SocketFactory factory = Tls12SocketFactory.create();
        if (factory != null) {
            HttpsURLConnection.setDefaultSSLSocketFactory(factory);
        }
    }

    public static boolean isNetworkConnected() {
        // Only the active network is checked; null means none is active.
        NetworkInfo info = ((ConnectivityManager) NinjaLockApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Returns the server's answer, or null when it could not be reached.
     */
    private static JSONObject post(final String method, final JSONObject body) {
        // On the main thread the request is repeated on a new thread while this thread waits in
        // join. In that thread myLooper() is not the main looper, so the recursive call takes the
        // network path below. If the wait is interrupted, result[0] may still be null and is
        // returned as if the server were unreachable.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            final JSONObject[] result = new JSONObject[1];
            Thread thread = new Thread(() -> result[0] = post(method, body));
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Guard.reset();
            }
            return result[0];
        }
        try {
            NinjaLockApp app = NinjaLockApp.getInstance();
            String address = app.getPref("ServerUrl");
            // The preference wins whenever it is non-null. The method name is appended directly,
            // so the address must end where a method name can follow.
            HttpURLConnection connection = (HttpURLConnection) new URL((address != null ? address : app.getString(R.string.server_url)) + method).openConnection();
            // Connecting waits up to 10 s and each read up to 30 s; a timeout throws and ends as a
            // null reply.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (TokenHolder.getInstance().token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + TokenHolder.getInstance().token);
            }
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // getInputStream throws for HTTP error statuses, so those also end in the catch and
            // return null, which code() reports as -1000.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which ends the loop; the whole reply is collected
            // before it is parsed as one JSON object.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            // A body that is not a JSON object throws here and also gives null.
            return new JSONObject(bytes.toString("UTF-8"));
        } catch (Exception e) {
            Guard.reset();
            return null;
        }
    }

    private static JSONObject call(String method, Object... keyValues) {
        // keyValues alternate names and values; for example, call("getUsers", "id", 5) sends
        // {"id":5} to getUsers.
        return post(method, put(new JSONObject(), keyValues));
    }

    /**
     * Null values and values JSON refuses (NaN) leave their key out.
     */
    private static JSONObject put(JSONObject json, Object... keyValues) {
        // Steps two at a time. With an odd count the last name has no value, so keyValues[i + 1]
        // throws and the catch drops that name.
        for (int i = 0; i < keyValues.length; i += 2) {
            try {
                // Per org.json, putting a Java null removes the key, so optional values such as a
                // null passcode are simply not sent. JSONObject.NULL must be passed to send an
                // explicit null.
                json.put((String) keyValues[i], keyValues[i + 1]);
            } catch (Exception e) {
                Guard.reset();
            }
        }
        // The same object is returned, so calls can nest, and put(body, ...) adds to an object
        // already built.
        return json;
    }

    /**
     * -1000 when the server could not be reached.
     */
    private static int code(JSONObject reply) {
        // A reply without a "code" field counts as -1, which is also not success.
        return reply == null ? -1000 : reply.optInt("code", -1);
    }

    private static boolean ok(JSONObject reply) {
        return code(reply) == 0;
    }

    private static String result(JSONObject reply) {
        return ok(reply) ? "success" : "error (" + code(reply) + ")";
    }

    /**
     * data is an object for most methods and an array for list methods; optJSONObject gives null
     * when it is anything else.
     */
    private static JSONObject data(JSONObject reply) {
        return ok(reply) ? reply.optJSONObject("data") : null;
    }

    private static JSONArray list(JSONObject reply) {
        return ok(reply) ? reply.optJSONArray("data") : null;
    }

    /**
     * Null whenever the call failed or data is missing, so callers test for null instead of
     * reading a code.
     */
    private static Device device(JSONObject reply) {
        return data(reply) == null ? null : Device.fromJson(data(reply));
    }

    private static Map<String, String> map(JSONObject data) {
        if (data == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        // Every value is stored in its string form, so numbers and nested objects come back as
        // text.
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, data.optString(key));
        }
        return map;
    }

    //endregion

    //region Session and account

    public static int login(String loginId, String password) {
        JSONObject reply = call("login", "id", loginId, "password", password, "udid", AppUtils.getDeviceHash(), "versionCode", AppUtils.getVersionCode());
        if (ok(reply)) {
            NinjaLockApp app = NinjaLockApp.getInstance();
            // The token goes into TokenHolder first, because post reads it from there for every
            // later call; it is also saved as the "Token" preference.
            TokenHolder.getInstance().token = data(reply).optString("token");
            app.setPref("Token", TokenHolder.getInstance().token);
            app.setIntPref("LastLoginVersionCode", AppUtils.getVersionCode());
            app.connection = Contact.parse(data(reply));
        }
        // Returns the raw code whether or not login succeeded: 0 is success and -1000 means no
        // reply.
        return code(reply);
    }

    public static void logout() {
        // Sent while the token is still set, so the server receives this session's Authorization.
        // Only afterwards is the token cleared in memory and in preferences.
        call("logout");
        TokenHolder.getInstance().token = null;
        NinjaLockApp.getInstance().setPref("Token", null);
    }

    public static boolean checkLoginStatus() {
        // A full getUser round trip; an unreachable server also reads as logged out.
        return getUser() != null;
    }

    public static boolean isDisabled() {
        // Disabled here only means checkLoginStatus failed, for any reason, including no network.
        return !checkLoginStatus();
    }

    public static Contact getUser() {
        JSONObject data = data(call("getUser"));
        return data == null ? null : Contact.parse(data);
    }

    private static String id(Contact user) {
        // A phone number, when set, is used in preference to the mail address.
        return user.telNumber != null ? user.telNumber : user.mailAddress;
    }

    /**
     * The server sends a passcode to the phone number or mail address; verifyTempUser creates the account.
     */
    public static String registerTempUser(Contact user) {
        // The new account's password travels in user.note.
        return result(call("registerTempUser", "id", id(user), "displayName", user.displayName, "password", user.note));
    }

    public static int verifyTempUser(Contact user, String passcode) {
        // Same server method as registerTempUser, told apart by carrying a passcode in place of
        // the display name and password.
        return code(call("registerTempUser", "id", id(user), "passcode", passcode));
    }

    public static String requestPasswordReset(Contact user) {
        // The three reset steps share resetPassword: id alone requests the code, id with passcode
        // checks it, and id, passcode and new password (from user.note) set it.
        return result(call("resetPassword", "id", id(user)));
    }

    public static int verifyPasswordResetCode(Contact user, String passcode) {
        return code(call("resetPassword", "id", id(user), "passcode", passcode));
    }

    public static String resetPassword(Contact user, String resetCode) {
        return result(call("resetPassword", "id", id(user), "passcode", resetCode, "password", user.note));
    }

    /**
     * channel 1 sends the passcode by SMS, 2 by mail.
     */
    public static int reissueAuth(String loginId, String password, int channel) {
        // A null passcode is dropped by put, so this asks for a passcode on the given channel
        // without sending one.
        return reissueAuthWithPassCode(loginId, password, null, channel);
    }

    /**
     * Makes this device the account's device.
     */
    public static int reissueAuthWithPassCode(String loginId, String password, String passcode, int channel) {
        return code(call("reissueAuth", "id", loginId, "password", password, "passcode", passcode, "channel", channel, "udid", AppUtils.getDeviceHash()));
    }

    public static boolean updateUserIdentifier(String telNumber) {
        // Called with no passcode; true only when the server answers 0.
        return changeIdentifier(telNumber, null) == 0;
    }

    public static int changeIdentifier(String telNumber, String passcode) {
        return code(call("changeIdentifier", "telNumber", telNumber, "passcode", passcode));
    }

    public static boolean deleteTelNumber() {
        // JSONObject.NULL sends an explicit null; a Java null would leave telNumber out of the
        // body altogether.
        return ok(call("updateProfile", "telNumber", JSONObject.NULL));
    }

    public static boolean updateDisplayName(String displayName) {
        return ok(call("updateProfile", "displayName", displayName));
    }

    public static String checkAppUpdate(Flag onSale, Flag onPreparing) {
        // The flags are written only when data arrives; on a null return they keep whatever the
        // caller set.
        JSONObject data = data(call("getAppInfo"));
        if (data == null) {
            return null;
        }
        onSale.enabled = JsonHelper.readBoolean(data, "onSale");
        onPreparing.enabled = JsonHelper.readBoolean(data, "onPreparing");
        return JsonHelper.readString(data, "version");
    }

    public static MaintenanceInfo fetchMaintenanceInfo() {
        // A separate getAppInfo call, not shared with checkAppUpdate.
        JSONObject data = data(call("getAppInfo"));
        if (data == null) {
            return null;
        }
        MaintenanceInfo info = new MaintenanceInfo();
        info.isMaintenance = JsonHelper.readBoolean(data, "isMaintenance");
        info.title = JsonHelper.readString(data, "title");
        info.body = JsonHelper.readString(data, "body");
        return info;
    }

    //endregion

    //region Users and rights

    public static List<AuthRelation> getUsers(int deviceId) {
        List<AuthRelation> users = new ArrayList<>();
        // An unreachable server and a lock with no users both give an empty list here, unlike
        // getNinjaLocks, which returns null on failure.
        JSONArray array = list(call("getUsers", "id", deviceId));
        for (int i = 0; array != null && i < array.length(); i++) {
            users.add(AuthRelation.fromJson(array.optJSONObject(i)));
        }
        return users;
    }

    public static Contact getUserById(String ninjaId) {
        JSONObject data = data(call("findUser", "ninjaID", ninjaId));
        return data == null ? null : Contact.parse(data);
    }

    /**
     * type: 0 phone number, 1 mail address, 2 NinjaID, 3 comma-joined user group ids.
     */
    public static int inviteUsers(int type, String target, Device lock, AuthRelation auth) {
        return code(call("invite", "id", lock.deviceId, "type", type, "target", target, "auth", authJson(auth)));
    }

    public static int updateUser(Device lock, AuthRelation auth) {
        return code(call("updateAuth", "id", lock.deviceId, "auth", authJson(auth)));
    }

    public static int deleteUser(int userGroupId, Device lock) {
        // Deleting sends only userGroupID inside auth, with delete set to true, instead of the
        // full authJson.
        return code(call("updateAuth", "id", lock.deviceId, "auth", put(new JSONObject(), "userGroupID", userGroupId), "delete", true));
    }

    /**
     * The keys AuthRelation.fromJson reads.
     */
    private static JSONObject authJson(AuthRelation auth) {
        JSONArray periods = new JSONArray();
        for (AuthPeriod period : auth.additionalAuthPeriods) {
            // Periods marked overridden are left out; their times are sent as UTC strings through
            // formatTimeUtc.
            if (!period.overridden) periods.put(put(new JSONObject(), "type", period.type, "tag", period.tag,
                    "localTimeFrom", AppUtils.formatTimeUtc(period.localTimeFrom), "localTimeTo", AppUtils.formatTimeUtc(period.localTimeTo)));
        }
        // Any value here that comes out null drops its key through put.
        return put(new JSONObject(), "userGroupID", auth.userGroupId, "ninjalockGroupOwner", auth.ninjalockGroupOwner,
                "ninjalockOperationEnable", auth.operationEnabled, "ninjalockSettingEnable", auth.settingEnabled,
                "initializeEnable", auth.initializeEnabled, "authRelationMaster", auth.authRelationMaster,
                "authRelationObserver", auth.authRelationObserver, "logLevel", auth.logLevel, "limitPeriod", auth.limitPeriod,
                "limitDateFrom", AppUtils.formatDateTimeUtc(auth.limitDateFrom), "limitDateTo", AppUtils.formatDateTimeUtc(auth.limitDateTo),
                "isAvailable", auth.available, "rawCommandEnable", auth.rawCommandEnabled,
                "enableAdditionalAuthPeriod", auth.additionalAuthPeriodEnabled, "AdditionalAuthPeriods", periods);
    }

    //endregion

    //region Locks

    public static List<Device> getNinjaLocks() {
        JSONArray array = list(call("getNinjaLocks"));
        // Null on failure means the list is unknown, while an empty list means the account has no
        // locks.
        if (array == null) {
            return null;
        }
        List<Device> locks = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            locks.add(Device.fromJson(array.optJSONObject(i)));
        }
        return locks;
    }

    public static JSONObject getNinjaLock(int deviceId) {
        return data(call("getNinjaLock", "id", deviceId));
    }

    /**
     * On failure status gets the server's code (220 already registered) or 210.
     */
    public static Device createNinjaLock(String displayName, String bleName, String address, float version, String timeZoneId, Holder status) {
        JSONObject reply = call("createNinjaLock", "displayName", displayName, "bleName", bleName, "address", address, "version", version, "timeZoneInfo", timeZoneId);
        if (!ok(reply)) {
            // status is written only on failure: a missing reply gives SERVER_FAIL's code, and any
            // other failure gives the server's own code.
            status.value = reply == null ? StatusCode.SERVER_FAIL.code : code(reply);
        }
        return device(reply);
    }

    /**
     * Registers a type-2 lock with the cipher key it gave.
     */
    public static Device registerKey(String bleName, String cipherKey, String displayName) {
        // Same createNinjaLock method, but it sends the lock's cipher key and the phone's default
        // time zone id, with no address or version.
        return device(call("createNinjaLock", "displayName", displayName, "bleName", bleName, "cipherKey", cipherKey, "timeZoneInfo", TimeZone.getDefault().getID()));
    }

    /**
     * The new cipher key of a re-initialised type-2 lock.
     */
    public static boolean changeIdentifier(int deviceId, String cipherKey) {
        return ok(call("updateNinjaLock", "id", deviceId, "cipherKey", cipherKey));
    }

    public static boolean deleteNinjaLock(Device lock) {
        return ok(call("deleteNinjaLock", "id", lock.deviceId));
    }

    /**
     * Sends the settings under the keys the settings classes read.
     */
    public static boolean updateNinjaLockAndSync(Device lock) {
        LockSettings settings = lock.settings;
        // put returns the object, so KeyboxSetting is built inline as a nested object holding
        // fixedPassword.
        JSONObject body = put(new JSONObject(), "id", lock.deviceId, "displayName", lock.displayName, "entranceDistance", lock.entranceDistance,
                "autoLock", settings.autoLock, "autoLockTime", settings.autoLockTime, "autoOpen", settings.autoOpen,
                "turnMode", settings.turnMode.value, "keyboxEnable", settings.keyboxEnable,
                "KeyboxSetting", put(new JSONObject(), "fixedPassword", settings.fixedPassword));
        // LockConfig is tested first, so when settings is one, the TimerConfig branch is not
        // reached. LockConfig sends turnAngle in degrees together with the Wi-Fi fields.
        if (settings instanceof LockConfig) {
            LockConfig config = (LockConfig) settings;
            // A null wifiEncryption leaves its key out through put.
            put(body, "turnAngle", config.turnAngle.degrees, "wifiUse", config.wifiUse, "wifiSsid", config.wifiSsid,
                    "wifiEncryption", config.wifiEncryption == null ? null : config.wifiEncryption.code, "wifiPassword", config.wifiPassword);
        } else if (settings instanceof TimerConfig) {
            put(body, "turnAngle", ((TimerConfig) settings).turnAngle);
        }
        return ok(post("updateNinjaLock", body));
    }

    public static boolean updateSchedules(int deviceId, boolean autoOperationTimerEnable, TimerSchedules lock, TimerSchedules unlock,
                                          boolean autolockTimerEnable, TimerSchedules autolockOn, TimerSchedules autolockOff) {
        JSONArray schedules = new JSONArray();
        // The array order gives the type codes: lock 1, unlock 2, autolockOn 3, autolockOff 4. All
        // four must be non-null.
        TimerSchedules[] types = {lock, unlock, autolockOn, autolockOff};
        for (int type = 1; type <= types.length; type++) {
            JSONArray entries = types[type - 1].toJson();
            for (int i = 0; i < entries.length(); i++) {
                // put adds "type" into each object toJson returned, and that object then goes into
                // one flat list. For example, two lock entries and one autolockOff entry give
                // three entries typed 1, 1 and 4.
                schedules.put(put(entries.optJSONObject(i), "type", type));
            }
        }
        return ok(call("updateNinjaLock", "id", deviceId, "autoOperationTimerEnable", autoOperationTimerEnable,
                "autolockTimerEnable", autolockTimerEnable, "NinjaLockTimerSchedules", schedules));
    }

    /**
     * The options of lock groupId, in GroupOptions.toMap form.
     */
    public static boolean updateGroupOptions(GroupOptions options) {
        // The entries of toMap are copied into a JSON object, and the lock is addressed by
        // options.groupId.
        return ok(call("updateGroupOptions", "id", options.groupId, "options", new JSONObject(options.toMap())));
    }

    public static boolean readWifiStatus(Device lock) {
        return ok(call("readWifiStatus", "id", lock.deviceId));
    }

    public static String getFixedPassword(int deviceId) {
        // A full getNinjaLock fetch, parsed by LockSettings.fromJson only for fixedPassword; null
        // when the fetch fails.
        JSONObject lock = getNinjaLock(deviceId);
        return lock == null ? null : LockSettings.fromJson(lock).fixedPassword;
    }

    //endregion

    //region Operation logs

    public static List<OperationLog> getOperationLogs(int deviceId, int page) {
        List<OperationLog> logs = new ArrayList<>();
        // Empty on failure, so an empty page and a failed call look alike.
        JSONArray array = list(call("getOperationLogs", "id", deviceId, "page", page));
        for (int i = 0; array != null && i < array.length(); i++) {
            logs.add(OperationLog.parseJson(array.optJSONObject(i)));
        }
        return logs;
    }

    public static boolean uploadOperationLogs(int deviceId, List<OperationLog> logs) {
        return ok(call("uploadOperationLogs", "id", deviceId, "logs", logsJson(logs)));
    }

    public static void uploadOperationLog(int deviceId, OperationLog log) {
        // The upload's result is discarded.
        uploadOperationLogs(deviceId, Collections.singletonList(log));
    }

    /**
     * A log kept by the server but not listed by getOperationLogs.
     */
    public static boolean uploadHiddenLog(int deviceId, OperationLog log) {
        // Same method as uploadOperationLogs, with "hidden": true added.
        return ok(call("uploadOperationLogs", "id", deviceId, "logs", logsJson(Collections.singletonList(log)), "hidden", true));
    }

    public static void uploadKeyboxLogs(String bleName, String keyboxId, ArrayList<OperationLog> logs) {
        // Addressed by BLE name and keybox id in place of a device id; the result is not read.
        call("uploadOperationLogs", "bleName", bleName, "keyboxId", keyboxId, "logs", logsJson(logs));
    }

    /**
     * The keys OperationLog.parseJson reads.
     */
    private static JSONArray logsJson(List<OperationLog> logs) {
        JSONArray array = new JSONArray();
        // Each log becomes one object. Null enum fields drop their keys, and hardwareType is sent
        // as its position in the enum plus one.
        for (OperationLog log : logs) {
            // HardwareType codes are 1, 2, 3 in declaration order
            array.put(put(new JSONObject(), "operationDate", AppUtils.formatDateTimeUtc(log.operationDate), "operationInfo", log.operationInfo,
                    "isSuccess", log.success, "registrantType", log.registrantType == null ? null : log.registrantType.code,
                    "trigger", log.trigger == null ? null : log.trigger.code, "hardwareType", log.hardwareType == null ? null : log.hardwareType.ordinal() + 1,
                    "operationType", OperationLog.OperationType.hexCodeOf(log.operationType), "beforeArgs", log.beforeArgs, "afterArgs", log.afterArgs,
                    "optionDeviceBleName", log.optionDeviceBleName, "forOptionDevicePassName", log.forOptionDevicePassName));
        }
        return array;
    }

    //endregion

    //region Notices

    /**
     * The notices not handed out before.
     */
    public static List<EventLog> getInformations() {
        return events(list(call("getInformations")));
    }

    public static List<EventLog> getInformationsPage(int page) {
        return events(list(call("getInformations", "page", page)));
    }

    /**
     * Unread notices, -1 when unknown.
     */
    public static int getInformationCount() {
        JSONObject reply = call("getInformationCount");
        // optInt gives 0 when a successful reply lacks data, so only -1 marks failure.
        return ok(reply) ? reply.optInt("data") : -1;
    }

    public static void markInformationRead(EventLog event) {
        call("markInformationRead", "id", event.id);
    }

    public static void markAllInformationsRead() {
        // Same server method as markInformationRead, with no id.
        call("markInformationRead");
    }

    private static List<EventLog> events(JSONArray array) {
        List<EventLog> events = new ArrayList<>();
        // A null array, as after a failed call, gives an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            EventLog event = new EventLog();
            event.id = JsonHelper.readInt(json, "id");
            event.title = JsonHelper.readString(json, "title");
            event.detail = JsonHelper.readString(json, "detail");
            event.message = JsonHelper.readString(json, "message");
            event.url = JsonHelper.readString(json, "url");
            event.time = AppUtils.parseDateTimeUtc(JsonHelper.readString(json, "time"));
            event.available = JsonHelper.readBoolean(json, "isRead");
            event.system = JsonHelper.readBoolean(json, "system");
            events.add(event);
        }
        return events;
    }

    //endregion

    //region Firmware

    /**
     * The newest firmware of each device type the server holds, newer than baseVersion if given.
     */
    public static Map<DeviceInfo.DeviceType, DeviceInfo> getFirmwareInfos(String baseVersion) {
        Map<DeviceInfo.DeviceType, DeviceInfo> infos = new HashMap<>();
        // A null baseVersion leaves the key out; that is how getLatestFirmwares asks without a
        // base.
        JSONObject data = data(call("getFirmwares", "baseVersion", baseVersion));
        for (DeviceInfo.DeviceType type : DeviceInfo.DeviceType.values()) {
            // Each type is looked up under its enum name. A type the reply lacks gets no entry,
            // and a failed call gives an empty map, so get may return null for any type.
            JSONObject json = data == null ? null : data.optJSONObject(type.name());
            if (json != null) {
                DeviceInfo info = new DeviceInfo();
                info.version = JsonHelper.readString(json, "version");
                info.url = JsonHelper.readString(json, "url");
                infos.put(type, info);
            }
        }
        return infos;
    }

    public static Map<DeviceInfo.DeviceType, DeviceInfo> getLatestFirmwares() {
        return getFirmwareInfos(null);
    }

    /**
     * The firmware version of an unregistered lock or keypad, -1 when it is registered, 0 when unknown.
     */
    public static float getFirmwareVersion(String bleName) {
        JSONObject reply = call("getDeviceVersion", "bleName", bleName);
        // On failure or with no reply the result is 0, the same value as unknown.
        return ok(reply) ? (float) reply.optDouble("data") : 0;
    }

    public static boolean updateFirmwareVersion(int deviceId, String version) {
        return ok(call("updateNinjaLock", "id", deviceId, "firmwareVersion", version));
    }

    public static boolean updateFirmwareVersion(int deviceId, int keypadId, String version) {
        return ok(call("updateKeypad", "keypadId", keypadId, "firmwareVersion", version));
    }

    //endregion

    //region Images

    public static boolean uploadNinjaLockImage(Device lock) {
        try {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // JPEG at quality 90; a null thumbnail throws here, and the method returns false.
            lock.thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the JSON
            // string.
            return ok(call("uploadImage", "id", lock.deviceId, "image", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)));
        } catch (Exception e) {
            Guard.reset();
            return false;
        }
    }

    public static boolean refreshNinjaLockImage(Device lock) {
        return refreshKeyboxImage(lock, null);
    }

    /**
     * The image comes only when its URL differs from the one saved with the cached file.
     */
    public static boolean refreshKeyboxImage(Device lock, String keyboxId) {
        // The cached image's url is sent as "url". keyboxId is null for refreshNinjaLockImage and
        // is then left out.
        JSONObject data = data(call("getImage", "id", lock.deviceId, "bleName", lock.bleName, "keyboxId", keyboxId, "url", AppPreferences.loadImageHash(lock)));
        if (data == null) {
            return false;
        }
        // isNull is true when image is absent or null; in that case the cached file stays as it
        // is.
        if (!data.isNull("image")) {
            AppUtils.saveNinjaLockImage(lock, Base64.decode(data.optString("image"), Base64.DEFAULT), data.optString("url"));
        }
        // Reloaded from the cache in both cases, so the thumbnail shows any file just saved.
        lock.thumbnail = AppUtils.loadNinjaLockImage(lock);
        return true;
    }

    public static boolean refreshUserImage(Contact user) {
        // Same scheme as refreshKeyboxImage, keyed by the user's id, with the hash kept in the
        // "userImageHash_<id>" preference.
        JSONObject data = data(call("getImage", "userId", user.id, "url", NinjaLockApp.getInstance().getPref("userImageHash_" + user.id)));
        if (data == null) {
            return false;
        }
        if (!data.isNull("image")) {
            AppUtils.saveUserImage(user, Base64.decode(data.optString("image"), Base64.DEFAULT), data.optString("url"));
        }
        user.icon = AppUtils.loadUserImage(user);
        return true;
    }

    //endregion

    //region Keyboxes and entrances

    public static Device getKeyboxByCredentials(String name, String keyboxId) {
        return device(call("getKeybox", "bleName", name, "keyboxId", keyboxId));
    }

    public static boolean openKeybox(String serialNumber, String keyboxId) {
        return ok(call("open", "bleName", serialNumber, "keyboxId", keyboxId));
    }

    public static boolean openEntrance(int deviceId, boolean auto) {
        return ok(call("open", "id", deviceId, "auto", auto));
    }

    //endregion

    //region Keypads

    /**
     * Registers the keypad with the key the server issued for keypadCode (the lock id); 0 on failure.
     */
    public static int updateKeypadKey(String bleName, String keypadCode, String name, int lockId) {
        JSONObject reply = call("addKeypad", "bleName", bleName, "key", keypadCode, "displayName", name, "id", lockId);
        // optInt also gives 0 when a successful reply lacks data.
        return ok(reply) ? reply.optInt("data") : 0;
    }

    public static boolean setKeypadPaired(int lockId, int keypadId, boolean paired) {
        // Only the relation object's keypadPaired flag is sent; setNinjaLockPaired sends
        // ninjalockPaired the same way.
        return ok(call("updateKeypad", "keypadId", keypadId, "NinjaLockOptionDeviceRelation", put(new JSONObject(), "keypadPaired", paired)));
    }

    public static boolean setNinjaLockPaired(int lockId, int keypadId, boolean paired) {
        return ok(call("updateKeypad", "keypadId", keypadId, "NinjaLockOptionDeviceRelation", put(new JSONObject(), "ninjalockPaired", paired)));
    }

    public static boolean deleteKeypad(int groupId, int keypadId) {
        return ok(call("deleteKeypad", "keypadId", keypadId));
    }

    /**
     * The battery the keypad last reported to the server (raw millivolts, time in UTC).
     */
    public static boolean fetchBatteryStatus(int keypadId, ValidityPeriod info, int groupId) {
        JSONObject data = data(call("getKeypad", "keypadId", keypadId));
        // info is changed only when data arrives; the battery value passes through
        // ValidityPeriod.toPercent before it is stored.
        if (data != null) {
            info.lastUpdated = AppUtils.parseDateTimeUtc(JsonHelper.readString(data, "batteryUpdated"));
            info.batteryLevel = ValidityPeriod.toPercent(JsonHelper.readInt(data, "battery"));
        }
        return data != null;
    }

    /**
     * The current cycled PIN of the lock's keypads, "" when cycling is off.
     */
    public static String updateNinjaId(int groupId) {
        JSONObject reply = call("updateNinjaId", "id", groupId);
        // Null on failure, as opposed to "" when cycling is off.
        return ok(reply) ? reply.optString("data") : null;
    }

    public static boolean updateNinjaLockSettings(NinjaLockDevice keypad) {
        // The working copy of the keypad's flags is the one sent.
        SettingFlags flags = keypad.settings.working;
        return ok(call("updateKeypad", "keypadId", keypad.deviceId, "lightingBrightness", flags.lightingBrightness, "nfcEnable", flags.nfcEnable,
                "fakePasswordEnable", flags.fakePasswordEnable));
    }

    //endregion

    //region Bluetooth frames

    public static byte[] getSvSeed() {
        byte[] seed = new byte[16];
        // 16 bytes from a new SecureRandom; crypt uses the first 12 as a GCM nonce.
        new SecureRandom().nextBytes(seed);
        return seed;
    }

    /**
     * The key of this session's frames, as hex, from the server's getKey call.
     */
    private static String key(Object... keyValues) {
        JSONObject reply = call("getKey", keyValues);
        // isNull covers both a missing and a JSON-null data, so either one gives null, like a
        // failed call.
        return ok(reply) && !reply.isNull("data") ? reply.optString("data") : null;
    }

    /**
     * One frame: the plain opcode byte, a 12-byte nonce, then AES/GCM/NoPadding (128-bit tag) of the
     * whole plain frame under the first 16 bytes of SHA-256(key | seed | token). Null when it fails.
     */
    private static byte[] crypt(int mode, String key, byte[] seed, byte[] token, byte[] frame) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(AppUtils.hexToBytes(key));
            // digest.update followed by digest(seed | token) hashes key bytes, seed and token as
            // one stream, so the result is SHA-256 over their concatenation. Only its first 16
            // bytes become the AES key.
            byte[] secret = digest.digest(AppUtils.concatBytes(seed, token));
            // Encrypting draws 16 fresh random bytes, of which 12 are used. Decrypting uses the
            // incoming frame itself, whose bytes 1 to 12 hold the nonce.
            byte[] nonce = mode == Cipher.ENCRYPT_MODE ? getSvSeed() : frame;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(secret, 0, 16, "AES"), new GCMParameterSpec(128, nonce, mode == Cipher.ENCRYPT_MODE ? 0 : 1, 12));
            if (mode == Cipher.ENCRYPT_MODE) {
                // The output is the opcode, the nonce, then the whole sealed frame with its
                // 16-byte tag. A 5-byte frame becomes 1 + 12 + 5 + 16 = 34 bytes, and the opcode
                // travels both in the clear and inside.
                return AppUtils.concatBytes(new byte[]{frame[0]}, Arrays.copyOf(nonce, 12), cipher.doFinal(frame));
            }
            // The sealed part starts at byte 13; for a 34-byte frame that is 21 bytes. Decrypting
            // them gives back the 5-byte plain frame, opcode included, or throws and returns null
            // when the tag does not match.
            return cipher.doFinal(frame, 13, frame.length - 13);
        } catch (Exception e) {
            Guard.reset();
            return null;
        }
    }

    /**
     * keyNo 1: the keypad's factory key; INIT_KEY then carries the new key the server issued for lockId.
     * keyNo 2: that new key.
     */
    private static String keypadKey(String bleName, int keyNo, String lockId) {
        return key("bleName", bleName, "keyNo", keyNo, "id", lockId);
    }

    public static byte[] encryptKeypadCommand(int groupId, String bleName, byte[] payload, int keyNo, String lockId, byte[] seed, byte[] token) {
        // keyNo 1 appends the new key (keyNo 2) to the payload and seals it under the factory key,
        // so this path makes two getKey calls.
        byte[] frame = keyNo == 1 ? AppUtils.concatBytes(payload, AppUtils.hexToBytes(keypadKey(bleName, 2, lockId))) : payload;
        return crypt(Cipher.ENCRYPT_MODE, keypadKey(bleName, keyNo, lockId), seed, token, frame);
    }

    public static byte[] decryptKeypadCommand(int groupId, String bleName, byte[] response, int keyNo, String lockId, byte[] seed, byte[] token) {
        return crypt(Cipher.DECRYPT_MODE, keypadKey(bleName, keyNo, lockId), seed, token, response);
    }

    /**
     * Null (the caller then writes the plain commands) while the keypad has no key on the server.
     */
    public static ArrayList<byte[]> encryptCommandList(int groupId, int keypadId, List<byte[]> payloads, byte[] seed, byte[] token) {
        // One key fetch serves every frame of the list; a frame whose crypt fails is null in the
        // result.
        String key = key("keypadId", keypadId);
        if (key == null) {
            return null;
        }
        ArrayList<byte[]> frames = new ArrayList<>();
        for (byte[] payload : payloads) {
            frames.add(crypt(Cipher.ENCRYPT_MODE, key, seed, token, payload));
        }
        return frames;
    }

    public static byte[] decryptKeypadCommandsFor(int groupId, int keypadId, byte[] response, byte[] seed, byte[] token) {
        return crypt(Cipher.DECRYPT_MODE, key("keypadId", keypadId), seed, token, response);
    }

    public static byte[] decryptBondKeysForKeypad(int groupId, int keypadId, byte[] seed, byte[] token, byte[] data, byte[] response) {
        return decryptKeypadCommandsFor(groupId, keypadId, response, seed, token);
    }

    /**
     * lockId 0: the factory key of the lock's BLE name, else the cipher key the server holds for the lock.
     */
    private static String lockKey(String bleName, int lockId) {
        return lockId == 0 ? key("bleName", bleName) : key("id", lockId);
    }

    public static byte[] encryptNinjaLockCommand(String bleName, int lockId, byte[] frame, byte[] seed, byte[] token) {
        return crypt(Cipher.ENCRYPT_MODE, lockKey(bleName, lockId), seed, token, frame);
    }

    public static byte[] decryptNinjaLockCommand(String bleName, int lockId, byte[] response, byte[] seed, byte[] token) {
        return crypt(Cipher.DECRYPT_MODE, lockKey(bleName, lockId), seed, token, response);
    }

    /**
     * BOND_KEYS: [0x55, iv, keypadId u32 LE, bond key of the lock and keypad (16)], for the keypad.
     */
    public static byte[] getBondKeysForKeypad(int lockId, int keypadId, byte[] seed, byte[] token, byte[] iv) {
        return bondKeys(key("keypadId", keypadId), lockId, keypadId, seed, token, iv);
    }

    public static byte[] getBondKeysForNinjaLock(int lockId, int keypadId, byte[] seed, byte[] token, byte[] iv) {
        return bondKeys(key("id", lockId), lockId, keypadId, seed, token, iv);
    }

    private static byte[] bondKeys(String key, int lockId, int keypadId, byte[] seed, byte[] token, byte[] iv) {
        // The bond key is a further getKey call, after the one that fetched the frame key. It is
        // null if the server has none, and then no frame is built.
        String bond = key("id", lockId, "keypadId", keypadId, "bond", true);
        // keypadId goes as four little-endian bytes; for example, 258 becomes 02 01 00 00.
        return bond == null ? null : crypt(Cipher.ENCRYPT_MODE, key, seed, token,
                AppUtils.concatBytes(new byte[]{0x55}, iv, AppUtils.intToBytes(keypadId, ByteOrder.LITTLE_ENDIAN, 4), AppUtils.hexToBytes(bond)));
    }

    /**
     * SEND_KEYS: one frame per pass of the lock's enabled pass types (none when unpairing: the caller's paired = paired until now),
     * [0x54, cmdId, index, count, paired, passType, passIndex, available, code length, code (ASCII),
     * periodStart, periodEnd (epoch seconds u32 LE, 0 = none)]; with no pass, one frame of the first 5 bytes.
     */
    public static List<byte[]> getSendKeysForKeypad(int lockId, int keypadId, byte[] seed, byte[] token, byte[] cmdId, boolean paired) {
        return sendKeys(key("keypadId", keypadId), lockId, seed, token, cmdId, paired);
    }

    public static List<byte[]> getSendKeysForNinjaLock(int lockId, int keypadId, byte[] seed, byte[] token, byte[] cmdId, boolean paired) {
        return sendKeys(key("id", lockId), lockId, seed, token, cmdId, paired);
    }

    private static List<byte[]> sendKeys(String key, int lockId, byte[] seed, byte[] token, byte[] cmdId, boolean unpairing) {
        // The flag callers pass as paired arrives here as unpairing. true gives a paired byte of 0
        // and no passes; false gives 1 and the lock's current passes.
        boolean paired = !unpairing;
        // The lock is fetched fresh for its pass options; a null key or lock gives null instead of
        // a list.
        JSONObject lock = getNinjaLock(lockId);
        if (key == null || lock == null) {
            return null;
        }
        GroupOptions options = GroupOptions.fromJson(lock.optJSONObject("NinjaLockForOptionDevice"));
        List<Pass> passes = new ArrayList<>();
        // Passes are collected in type order: unlimited PINs, then periodic PINs, then NFC, each
        // only if that type is enabled.
        if (paired && options.pinNoLimitEnabled) passes.addAll(options.pinNoLimitPasses.values());
        if (paired && options.pinPeriodEnabled) passes.addAll(options.pinPeriodPasses.values());
        if (paired && options.nfcEnabled) passes.addAll(options.nfcPasses.values());
        List<byte[]> frames = new ArrayList<>();
        // The i == 0 test makes the loop run once even with no passes, giving the single 5-byte
        // frame; with three passes it runs for i = 0, 1, 2.
        for (int i = 0; i == 0 || i < passes.size(); i++) {
            // Index and count are cast to one byte each, so values over 255 wrap.
            byte[] frame = {0x54, cmdId[0], (byte) i, (byte) passes.size(), (byte) (paired ? 1 : 0)};
            if (i < passes.size()) {
                Pass pass = passes.get(i);
                // NFC passes carry their serial and the others their PIN. The type byte is the
                // enum position plus one, and the two dates follow as 4-byte seconds.
                byte[] code = (pass.passType == Pass.PassType.NFC_ID ? pass.nfcSerial : pass.pinCode).getBytes();
                // PassType values are 1, 2, 3 in declaration order
                frame = AppUtils.concatBytes(frame, new byte[]{(byte) (pass.passType.ordinal() + 1), (byte) pass.passIndex, (byte) (pass.available ? 1 : 0), (byte) code.length},
                        code, seconds(pass.periodStart), seconds(pass.periodEnd));
            }
            // Each frame is sealed separately, with its own fresh nonce.
            frames.add(crypt(Cipher.ENCRYPT_MODE, key, seed, token, frame));
        }
        return frames;
    }

    private static byte[] seconds(Date date) {
        // Null gives 0. Otherwise the milliseconds are divided by 1000, cast to int and written
        // little-endian; for example, 86400 seconds becomes 80 51 01 00.
        return AppUtils.intToBytes(date == null ? 0 : (int) (date.getTime() / 1000), ByteOrder.LITTLE_ENDIAN, 4);
    }

    //endregion

    //region Type-1 lock key protocol

    /**
     * The command strings, by command code.
     */
    public static CommandMap getCommands() {
        JSONObject data = data(call("getCommands"));
        return data == null ? null : CommandMap.fromJson(data);
    }

    /**
     * "protocol" and "protocol_default": the command prefixes of the lock's current and default password for this seed.
     */
    public static Map<String, String> getProtocol(int deviceId, byte[] pwdSeed) {
        // The seed is sent as hex, and every value of data comes back as a string through map.
        return map(data(call("getProtocol", "id", deviceId, "seed", AppUtils.bytesToHex(pwdSeed))));
    }

    /**
     * The command prefix of the factory password, for a lock not registered yet.
     */
    public static String getOperationProtocol(String pwdSeedHex) {
        JSONObject data = data(call("getProtocol", "seed", pwdSeedHex));
        // optString gives "" when a successful reply lacks protocol.
        return data == null ? null : data.optString("protocol");
    }

    /**
     * "key": a new password (hex) for SET_BT_PWD, "token": what setProtocol confirms once the lock took it.
     */
    public static Map<String, String> getNextProtocolKey(int deviceId) {
        // Null on failure; otherwise the map holds whatever keys data has.
        return map(data(call("getNextProtocolKey", "id", deviceId)));
    }

    public static void setProtocol(int deviceId, String token) {
        call("setProtocol", "id", deviceId, "token", token);
    }

    public static String getDefaultKey(int deviceId) {
        // A getKey call with "default": true for the lock's id; null on failure.
        return key("id", deviceId, "default", true);
    }

    //endregion
}
