/*
 * Maps each lock command to a string read from a JSON object keyed by that command's numeric code.
 */
package com.pelrario.android.ninjalock.data.network.NinjaLockAdapter;

import com.pelrario.android.ninjalock.util.Guard;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class CommandMap {
    /**
     * Looks up each command under its code as a string key, e.g. UNLOCK under "4". Keys that are
     * missing or not readable are skipped, so get returns null for those commands.
     */
    public static CommandMap fromJson(JSONObject object) {
        final CommandMap map = new CommandMap();
        try {
            map.values = new HashMap<Command, String>();
            for (Command cmd : Command.values()) {
                try {
                    final String value = object.getString("" + cmd.code);
                    map.values.put(cmd, value);
                }
                catch (Exception ignore) {}
            }
        } catch (Exception e) {
            Guard.reset();
        }
        return map;
    }

    public final String get(Command command) {
        return values.get(command);
    }

    public enum Command {
        READ_PWD_SEED(1),
        READ_STATUS(2),
        LOCK(3),
        UNLOCK(4),
        AUTOLOCK(5),
        LEFT_LOCK_MODE(6),
        RIGHT_LOCK_MODE(7),
        OPEN_WIFI(8),
        CLOSE_WIFI(9),
        IP(10),
        PORT(11),
        SSID(12),
        KEY(13),
        SET_BT_NAME(14),
        SET_BT_PWD(15),
        LOCKDEGREE(16),
        ;

        private Command(int n) {
            code = n;
        }
        /**
         * The decimal form of this number is the JSON key that fromJson reads.
         */
        final int code;
    }

    private Map<Command, String> values;
}
