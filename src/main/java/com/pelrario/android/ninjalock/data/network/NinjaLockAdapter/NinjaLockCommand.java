/*
 * Builds the byte payloads for commands sent to a lock and carries the state of each exchange. A
 * payload starts with the command code and one data byte, which the instance initializer fills
 * randomly and BT_SEED forces to zero; the static builders then append fixed-width argument bytes.
 * Because setCommandType rebuilds the payload from scratch, the builders call it before appending
 * arguments. getStatus derives progress from the public sentBytes, responseBytes and ackBytes
 * fields, and responseCallback lets a caller be told the result code.
 */
package com.pelrario.android.ninjalock.data.network.NinjaLockAdapter;

import com.pelrario.android.ninjalock.data.network.pass.GroupOptions;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.Guard;

import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

@SuppressWarnings({"WeakerAccess"})
public final class NinjaLockCommand {

    // Each status carries an int code that matches its declaration position.
    public enum CommandStatus {
        WAITING(0), EXECUTING(1), GOT_RESPONSE(2), SUCCESS(3), FAILED(4);

        private final int code;

        CommandStatus(final int id) {
            this.code = id;
        }
    }

    // Each code becomes the first payload byte. 0x2d appears twice, and NONE (0xff) is also the
    // result for any unknown code.
    public enum CommandType {
        BT_SEED(0x00),
        SUBSCRIBE(0x01),
        GET_FW_VERSION(0x02),
        GET_TIME(0x03),
        GET_STATUS(0x04),
        GET_OD_STATUS(0x06),
        LOCK(0x10),
        UNLOCK(0x11),
        TURN(0x12),
        SET_LOCK_DEGREE(0x20),
        SET_CONNECT_MODE(0x21),
        SET_AUTOLOCK(0x22),
        SET_AUTOLOCK_MODE(0x24),
        SET_PASSWORD(0x25),
        SET_CYCLED_PASSWORD(0x26),
        SET_TIMED_PASSWORD(0x27),
        SET_START_POSITION(0x28),
        GET_CURRENT_POSITION(0x29),
        BEEP(0x2a),
        SET_ADDITIONAL_DEGREE(0x2b),
        SET_NFC_ADDRESS(0x2c),
        __OLD__SET_NFC_UNLOCK(0x2d),
        SET_BUTTON_ONLY(0x2d),
        SET_OPTION_DEVICE(0x2e),
        SET_LOCK_ON_TIME(0x30),
        SET_UNLOCK_ON_TIME(0x31),
        SET_LOCK_ON_WEEKDAY(0x32),
        SET_UNLOCK_ON_WEEKDAY(0x33),
        SET_AUTOLOCK_ENABLE_ON_TIME(0x34),
        SET_AUTOLOCK_DISABLE_ON_TIME(0x35),
        SET_AUTOLOCK_ENABLE_ON_WEEKDAY(0x36),
        SET_AUTOLOCK_DISABLE_ON_WEEKDAY(0x37),
        READ_HISTORY(0x40),
        READ_CONFIG(0x41),
        SET_TIME(0x42),
        FW_UPDATE(0x43),
        FACTORY_RESET(0x44),
        CLEAR_HISTORY(0x45),
        GET_HISTORY_COUNT(0x46),
        F_RESET(0x47),
        INIT_KEY(0x50),
        SAVE_KEY(0x51),
        SEND_KEYS(0x54),
        BOND_KEYS(0x55),
        OD_REKEY(0x56),
        READ_NFC(0x57),
        F_INIT(0x7F),
        TEST_0(0xf0),
        TEST_1(0xf1),
        TEST_2(0xf2),
        TEST_3(0xf3),
        TEST_4(0xf4),
        TEST_5(0xf5),
        TEST_6(0xf6),
        TEST_7(0xf7),
        TEST_8(0xf8),
        TEST_9(0xf9),
        TEST_A(0xfa),
        TEST_B(0xfb),
        TEST_C(0xfc),
        TEST_D(0xfd),
        TEST_E(0xfe),
        NONE(0xff);

        final int code;

        CommandType(final int code) {
            this.code = code;
        }

        /**
         * Masks to 0..255 so that negative bytes match; for example (byte) 0xf0 is -16, which
         * masks to 240 and gives TEST_0. The search follows declaration order, so 0x2d always
         * yields __OLD__SET_NFC_UNLOCK and never SET_BUTTON_ONLY, and an unmatched code gives
         * NONE.
         */
        public static CommandType fromCode(byte code) {
            int value = code & 0xff;
            for (CommandType type : CommandType.values()) {
                if (type.code == value) {
                    return type;
                }
            }
            return CommandType.NONE;
        }
    }

    public enum AutoLockMode {
        OFF(0x00),
        TIMER_ON(0x01),
        SENSOR_ON(0x100),
        ;
        final int value;

        AutoLockMode(int value) {
            this.value = value;
        }
    }

    // Steps a weekday index forward and wraps modulo 7, so an index of 6 gives 0 and an index of 2
    // gives 3.
    static int nextSequenceNumber(AppUtils.Weekday from) {
        return (from.index + 1) % 7;
    }

    public interface CommandCallback {
        void onResponse(NinjaLockCommand command, final int resultCode);
    }

    public CommandType commandType;
    public byte[] payload;
    // The data bytes placed right after the command code. It is one byte by default, but initKey
    // and saveKey replace it with arrays of any length.
    byte[] data = new byte[1];

    {
        // Runs after the field initializer above and before any constructor body, so every new
        // command starts with a random data byte.
        new Random().nextBytes(data);
    }

    public byte[] sentBytes;
    public byte[] responseBytes;
    public byte[] ackBytes;
    // CommandQueue.markHeadSent stamps this. The queue's timeout watch measures 30 seconds from
    // it, and containsCommand uses it to tell sent commands from waiting ones.
    public Date sentAt;
    public NinjaLockCommand.CommandCallback responseCallback;
    // Initial value only; getStatus derives the status from the byte fields and does not read this
    // field.
    public NinjaLockCommand.CommandStatus status = NinjaLockCommand.CommandStatus.WAITING;

    // Replaces the data byte and, if a payload already exists, patches payload[1] in place so that
    // appended arguments are kept. Called before setCommandType, the new byte is simply picked up
    // when the payload is built.
    public final void setData(int data) {
        this.data = AppUtils.intToSingleByte(data);
        if (payload != null && payload.length > 1) {
            payload[1] = this.data[0];
        }
    }

    // Rebuilds the payload as the code byte followed by all of data and discards any arguments
    // appended earlier, so it has to come first. BT_SEED zeroes data[0] in place, giving [0x00,
    // 0x00]. It returns this so builders can chain the call.
    public final NinjaLockCommand setCommandType(NinjaLockCommand.CommandType commandType) {
        this.commandType = commandType;
        if (commandType == CommandType.BT_SEED) {
            data[0] = 0;
        }
        this.payload = AppUtils.concatBytes(new byte[]{(byte) commandType.code}, data);
        return this;
    }

    public final NinjaLockCommand.CommandStatus getStatus() {
        NinjaLockCommand command = this;
        // Checks from the latest stage back: an ack outranks a response, which outranks sent
        // bytes, and with none of them set the command is WAITING.
        if (command.ackBytes != null) {
            // With an ack present, the result is read from its result code, ack[2], as
            // handleResponse reads it: 0 is SUCCESS.
            return (command.ackBytes.length > 2 && command.ackBytes[2] == 0) ? NinjaLockCommand.CommandStatus.SUCCESS : NinjaLockCommand.CommandStatus.FAILED;
        } else if (command.responseBytes != null) {
            return NinjaLockCommand.CommandStatus.GOT_RESPONSE;
        } else if (command.sentBytes != null) {
            return NinjaLockCommand.CommandStatus.EXECUTING;
        }
        return NinjaLockCommand.CommandStatus.WAITING;
    }

    // Needs at least one byte, since payload[0] is read directly. The range 1..1 leaves data as an
    // empty array, so any bytes after the code live only in payload.
    public static NinjaLockCommand parse(byte[] payload) {
        NinjaLockCommand command = new NinjaLockCommand();
        command.commandType = CommandType.fromCode(payload[0]);
        command.data = Arrays.copyOfRange(payload, 1, 1);
        command.payload = AppUtils.concatBytes(payload);
        return command;
    }

    // setCommandType zeroes the data byte and builds [code, 0]. After keyedSeedByte is written,
    // the payload is therefore rebuilt as [0x00, keyedSeedByte, seedBytes...]; without the rebuild
    // the zero would stay in it.
    public static NinjaLockCommand withSeedByte(byte[] seedBytes, byte keyedSeedByte) {
        NinjaLockCommand command = new NinjaLockCommand().setCommandType(CommandType.BT_SEED);
        command.data[0] = keyedSeedByte;
        command.payload = AppUtils.concatBytes(new byte[]{(byte) command.commandType.code}, command.data, seedBytes);
        return command;
    }

    public static NinjaLockCommand subscribe() {
        return new NinjaLockCommand().setCommandType(CommandType.SUBSCRIBE);
    }

    public static NinjaLockCommand lock() {
        return new NinjaLockCommand().setCommandType(CommandType.LOCK);
    }

    public static NinjaLockCommand unlock() {
        return new NinjaLockCommand().setCommandType(CommandType.UNLOCK);
    }

    // Appends the flag as one little-endian byte, 1 for true and 0 for false, after the code and
    // data byte.
    public static NinjaLockCommand setConnectMode(boolean mode) {
        NinjaLockCommand command = new NinjaLockCommand().setCommandType(CommandType.SET_CONNECT_MODE);
        byte[] arg1 = AppUtils.intToBytes(mode ? 1 : 0, ByteOrder.LITTLE_ENDIAN, 1);
        command.payload = AppUtils.concatBytes(command.payload, arg1);
        return command;
    }

    // The degree is sent in units of 5 by integer division, so 47 becomes 9 and anything from 0 to
    // 4 becomes 0. The mode flag goes before it.
    public static NinjaLockCommand setAdditionalDegree(boolean mode, int degree) {
        NinjaLockCommand command = new NinjaLockCommand().setCommandType(CommandType.SET_ADDITIONAL_DEGREE);
        byte[] mode1 = AppUtils.intToBytes(mode ? 1 : 0, ByteOrder.LITTLE_ENDIAN, 1);
        byte[] degree1 = AppUtils.intToBytes(degree / 5, ByteOrder.LITTLE_ENDIAN, 1);
        command.payload = AppUtils.concatBytes(command.payload, mode1, degree1);
        return command;
    }

    // This builder and the seven after it append the same two bytes: 0xff and the mode 20 >> 3,
    // which is 2 (20 / 8, truncated). The result is four bytes, for example [0x31, data, 0xff,
    // 0x02]; only the command code differs between them.
    public static NinjaLockCommand setUnlockOnTime() {
        NinjaLockCommand command = new NinjaLockCommand().setCommandType(CommandType.SET_UNLOCK_ON_TIME);
        byte[] numberOfWeekday = new byte[1];
        numberOfWeekday[0] = (byte) 0xff;
        byte[] mode = new byte[1];
        mode[0] = 20 >> 3;
        command.payload = AppUtils.concatBytes(command.payload, numberOfWeekday, mode);
        return command;
    }

    public static NinjaLockCommand setUnlockOnWeekday() {
        NinjaLockCommand command = new NinjaLockCommand().setCommandType(CommandType.SET_UNLOCK_ON_WEEKDAY);
        byte[] numberOfWeekday = new byte[1];
        numberOfWeekday[0] = (byte) 0xff;
        byte[] mode = new byte[1];
        mode[0] = 20 >> 3;
        command.payload = AppUtils.concatBytes(command.payload, numberOfWeekday, mode);
        return command;
    }

    public static NinjaLockCommand setLockOnTime() {
        NinjaLockCommand command = new NinjaLockCommand().setCommandType(CommandType.SET_LOCK_ON_TIME);
        byte[] numberOfWeekday = new byte[1];
        numberOfWeekday[0] = (byte) 0xff;
        byte[] mode = new byte[1];
        mode[0] = 20 >> 3;
        command.payload = AppUtils.concatBytes(command.payload, numberOfWeekday, mode);
        return command;
    }

    public static NinjaLockCommand setLockOnWeekday() {
        NinjaLockCommand command = new NinjaLockCommand().setCommandType(CommandType.SET_LOCK_ON_WEEKDAY);
        byte[] numberOfWeekday = new byte[1];
        numberOfWeekday[0] = (byte) 0xff;
        byte[] mode = new byte[1];
        mode[0] = 20 >> 3;
        command.payload = AppUtils.concatBytes(command.payload, numberOfWeekday, mode);
        return command;
    }

    public static NinjaLockCommand setAutolockEnableOnTime() {
        NinjaLockCommand command = new NinjaLockCommand().setCommandType(CommandType.SET_AUTOLOCK_ENABLE_ON_TIME);
        byte[] numberOfWeekday = new byte[1];
        numberOfWeekday[0] = (byte) 0xff;
        byte[] mode = new byte[1];
        mode[0] = 20 >> 3;
        command.payload = AppUtils.concatBytes(command.payload, numberOfWeekday, mode);
        return command;
    }

    public static NinjaLockCommand setAutolockEnableOnWeekday() {
        NinjaLockCommand command = new NinjaLockCommand().setCommandType(CommandType.SET_AUTOLOCK_ENABLE_ON_WEEKDAY);
        byte[] numberOfWeekday = new byte[1];
        numberOfWeekday[0] = (byte) 0xff;
        byte[] mode = new byte[1];
        mode[0] = 20 >> 3;
        command.payload = AppUtils.concatBytes(command.payload, numberOfWeekday, mode);
        return command;
    }

    public static NinjaLockCommand setAutolockDisableOnTime() {
        NinjaLockCommand command = new NinjaLockCommand().setCommandType(CommandType.SET_AUTOLOCK_DISABLE_ON_TIME);
        byte[] numberOfWeekday = new byte[1];
        numberOfWeekday[0] = (byte) 0xff;
        byte[] mode = new byte[1];
        mode[0] = 20 >> 3;
        command.payload = AppUtils.concatBytes(command.payload, numberOfWeekday, mode);
        return command;
    }

    public static NinjaLockCommand setAutolockDisableOnWeekday() {
        NinjaLockCommand command = new NinjaLockCommand().setCommandType(CommandType.SET_AUTOLOCK_DISABLE_ON_WEEKDAY);
        byte[] numberOfWeekday = new byte[1];
        numberOfWeekday[0] = (byte) 0xff;
        byte[] mode = new byte[1];
        mode[0] = 20 >> 3;
        command.payload = AppUtils.concatBytes(command.payload, numberOfWeekday, mode);
        return command;
    }

    // Asks for a count of 10, sent as one byte, and keeps the callback for the response.
    public static NinjaLockCommand readHistory(NinjaLockCommand.CommandCallback callback) {
        NinjaLockCommand command = new NinjaLockCommand().setCommandType(CommandType.READ_HISTORY);
        byte[] count = AppUtils.intToBytes(10, ByteOrder.LITTLE_ENDIAN, 1);
        command.payload = AppUtils.concatBytes(command.payload, count);
        command.responseCallback = callback;
        return command;
    }

    public static NinjaLockCommand firmwareUpdate() {
        return new NinjaLockCommand().setCommandType(CommandType.FW_UPDATE);
    }

    // FACTORY_RESET
    public static NinjaLockCommand factoryReset(NinjaLockCommand.CommandCallback callback) {
        // Carries only the code and the data byte, plus the callback for the lock's answer.
        NinjaLockCommand command = new NinjaLockCommand().setCommandType(CommandType.FACTORY_RESET);
        command.responseCallback = callback;
        return command;
    }

    // INIT_KEY
    public static NinjaLockCommand initKey(byte[] data, NinjaLockCommand.CommandCallback callback) {
        // Assigns data before setCommandType so that the supplied key bytes, of any length, follow
        // the code in place of the random byte. saveKey below works the same way.
        NinjaLockCommand command = new NinjaLockCommand();
        command.data = data;
        command.setCommandType(CommandType.INIT_KEY);
        command.responseCallback = callback;
        return command;
    }

    // SAVE_KEY
    public static NinjaLockCommand saveKey(byte[] data, NinjaLockCommand.CommandCallback callback) {
        NinjaLockCommand command = new NinjaLockCommand();
        command.data = data;
        command.setCommandType(CommandType.SAVE_KEY);
        command.responseCallback = callback;
        return command;
    }

    // SET_PASSWORD
    public static NinjaLockCommand setPassword(boolean mode) {
        // Appends 0xff and then the flag byte, giving [0x25, data, 0xff, 1 or 0].
        NinjaLockCommand command = new NinjaLockCommand().setCommandType(CommandType.SET_PASSWORD);
        byte[] numberOfKeypad = new byte[1];
        numberOfKeypad[0] = (byte) 0xff;
        byte[] mode1 = new byte[1];
        mode1[0] = (byte) (mode ? 0x01 : 0x00);
        command.payload = AppUtils.concatBytes(command.payload, numberOfKeypad, mode1);
        return command;
    }

    // Same layout as setPassword, with the mode byte 2 (20 >> 3) in place of the flag.
    public static NinjaLockCommand setPasswordDefault() {
        NinjaLockCommand command = new NinjaLockCommand().setCommandType(CommandType.SET_PASSWORD);
        byte[] numberOfKeypad = new byte[1];
        numberOfKeypad[0] = (byte) 0xff;
        byte[] mode = new byte[1];
        mode[0] = 20 >> 3;
        command.payload = AppUtils.concatBytes(command.payload, numberOfKeypad, mode);
        return command;
    }

    // SET_TIMED_PASSWORD
    public static NinjaLockCommand setTimedPassword(boolean mode) {
        // Same layout as setPassword under code 0x27; the Default variant below sends 2 in place
        // of the flag.
        NinjaLockCommand command = new NinjaLockCommand().setCommandType(CommandType.SET_TIMED_PASSWORD);
        byte[] numberOfKeypad = new byte[1];
        numberOfKeypad[0] = (byte) 0xff;
        byte[] mode1 = new byte[1];
        mode1[0] = (byte) (mode ? 0x01 : 0x00);
        command.payload = AppUtils.concatBytes(command.payload, numberOfKeypad, mode1);
        return command;
    }

    public static NinjaLockCommand setTimedPasswordDefault() {
        NinjaLockCommand command = new NinjaLockCommand().setCommandType(CommandType.SET_TIMED_PASSWORD);
        byte[] numberOfKeypad = new byte[1];
        numberOfKeypad[0] = (byte) 0xff;
        byte[] mode = new byte[1];
        mode[0] = 20 >> 3;
        command.payload = AppUtils.concatBytes(command.payload, numberOfKeypad, mode);
        return command;
    }

    // __OLD__SET_NFC_UNLOCK, SET_NFC_ADDRESS
    public static NinjaLockCommand setNfcUnlock(boolean enabled, String firmwareVersion) {
        // The firmware version decides the layout. When AppUtils.supportsNewerFirmwareFeatures
        // accepts it, SET_NFC_ADDRESS gets 0xff and the flag; otherwise code 0x2d gets the flag
        // alone. Any exception calls Guard.reset() and returns null, so callers must check for
        // null.
        NinjaLockCommand command = null;
        try {
            if (AppUtils.supportsNewerFirmwareFeatures(firmwareVersion)) {
                command = new NinjaLockCommand().setCommandType(CommandType.SET_NFC_ADDRESS);
                byte[] numberOfKeypad = new byte[1];
                numberOfKeypad[0] = (byte) 0xff;
                byte[] modeBytes = new byte[1];
                modeBytes[0] = (byte) (enabled ? 0x01 : 0x00);
                command.payload = AppUtils.concatBytes(command.payload, numberOfKeypad, modeBytes);
            } else {
                command = new NinjaLockCommand().setCommandType(CommandType.__OLD__SET_NFC_UNLOCK);
                byte[] modeBytes = new byte[1];
                modeBytes[0] = (byte) (enabled ? 0x01 : 0x00);
                command.payload = AppUtils.concatBytes(command.payload, modeBytes);
            }
        } catch (Exception e) {
            Guard.reset();
            return null;
        }
        return command;
    }

    // Same default tail as the timed setters above: 0xff followed by 2.
    public static NinjaLockCommand setNfcAddressDefault() {
        NinjaLockCommand command = new NinjaLockCommand().setCommandType(CommandType.SET_NFC_ADDRESS);
        byte[] numberOfKeypad = new byte[1];
        numberOfKeypad[0] = (byte) 0xff;
        byte[] mode = new byte[1];
        mode[0] = 20 >> 3;
        command.payload = AppUtils.concatBytes(command.payload, numberOfKeypad, mode);
        return command;
    }

    // When enabled, the arguments take 14 bytes after [code, data]: enable 1, interval type 1,
    // interval 2, duration 1, validFrom 4, validThrough 4 and digits 1, all little-endian. Dates
    // go as seconds since the epoch, truncated to int, with 0 for a missing validFrom and -1 for a
    // missing validThrough.
    public static NinjaLockCommand setCycledPassword(boolean enabled, GroupOptions.IntervalType intervalType, int interval, int duration, Date validFrom, Date validThrough, int digits) {
        NinjaLockCommand command = new NinjaLockCommand().setCommandType(CommandType.SET_CYCLED_PASSWORD);
        if (enabled) {
            byte[] enableBytes = AppUtils.intToBytes(1, ByteOrder.LITTLE_ENDIAN, 1);
            byte[] intervalTypeBytes = AppUtils.intToBytes(intervalType.value, ByteOrder.LITTLE_ENDIAN, 1);
            byte[] intervalBytes = AppUtils.intToBytes(interval, ByteOrder.LITTLE_ENDIAN, 2);
            byte[] durationBytes = AppUtils.intToBytes(duration, ByteOrder.LITTLE_ENDIAN, 1);
            byte[] validFromBytes = AppUtils.intToBytes(validFrom != null ? (int) (validFrom.getTime() / 1000) : 0, ByteOrder.LITTLE_ENDIAN, 4);
            byte[] validThroughBytes = AppUtils.intToBytes(validThrough != null ? (int) (validThrough.getTime() / 1000) : -1, ByteOrder.LITTLE_ENDIAN, 4);
            byte[] digitsBytes = AppUtils.intToBytes(digits, ByteOrder.LITTLE_ENDIAN, 1);
            command.payload = AppUtils.concatBytes(command.payload, enableBytes, intervalTypeBytes, intervalBytes, durationBytes, validFromBytes, validThroughBytes, digitsBytes);
        } else {
            // When disabled, 14 zero bytes (4+4+4+2) are sent, so the payload keeps the same
            // 16-byte length as the enabled form.
            byte[] zeroBytes = AppUtils.concatBytes(
                            AppUtils.intToBytes(0, ByteOrder.LITTLE_ENDIAN, 4),
                            AppUtils.intToBytes(0, ByteOrder.LITTLE_ENDIAN, 4),
                            AppUtils.intToBytes(0, ByteOrder.LITTLE_ENDIAN, 4),
                            AppUtils.intToBytes(0, ByteOrder.LITTLE_ENDIAN, 2)
                    );
            command.payload = AppUtils.concatBytes(command.payload, zeroBytes);
        }
        return command;
    }

    // Appends the caller's bytes after [0x2e, data]. On any exception Guard.reset() runs and null
    // is returned.
    public static NinjaLockCommand setOptionDevice(byte[] bytes) {
        NinjaLockCommand command = null;
        try {
            command = new NinjaLockCommand().setCommandType(CommandType.SET_OPTION_DEVICE);
            command.payload = AppUtils.concatBytes(command.payload, bytes);
        } catch (Exception e) {
            Guard.reset();
            return null;
        }
        return command;
    }

}
