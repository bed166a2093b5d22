/*
 * Maps each outcome of initialization, server, Bluetooth and pairing operations to a fixed integer
 * code. fromCode turns a code back into a constant. Codes are not unique: 500 belongs to two
 * constants.
 */
package com.pelrario.android.ninjalock;

public enum StatusCode
{
   UNKNOWN(-1),

    SUCCESS(0),

    FAIL(110),

    INVALID_COMMAND_FMT(111),

    BT_FAIL(120),


    BT_SUCCESS_SERVER_FAIL(130),

    SERVER_FAIL(210),

    SERVER_REGISTERED(220),

    SERVER_SETTING_SUCCESS_IMAGE_FAIL(250),

    INITIALIZE_ERROR_CONNECTION_NOT_ESTABLISHED(999),

    INITIALIZE_ERROR_INITIALIZING(1000),

    INITIALIZE_ERROR_ADVERTISE_MANUFACTURER_DATA_EXISTS(100),

    INITIALIZE_ERROR_SERVER_REQUEST_INIT_FAILED(200),

    INITIALIZE_ERROR_INIT_KEY_FAILED_DECRYPT(300),

    INITIALIZE_ERROR_INIT_KEY_FAILED(301),

    INITIALIZE_ERROR_SAVE_KEY_FAILED_DECRYPT(400),
    
    INITIALIZE_ERROR_SAVE_KEY_FAILED(401),

    INITIALIZE_ERROR_SAVE_KEY_FAILED_2(501),
    
    INITIALIZE_ERROR_SAVE_KEY_FAILED_DECRYPT_2(500),

    INITIALIZE_ERROR_SERVER_SAVE_CYPHER_KEY_FAIL(500),

    REINITIALIZE_CONFIRM_ERROR_LOCK_FAILED(600),

    REINITIALIZE_CONFIRM_ERROR_UNLOCK_FAILED(601),

    NL_SCAN_NOT_FOUND(1400),

    NL_PAIRING_ERROR_SEND_KEYS(1510),

    NL_PAIRING_ERROR_BOND_KEYS(1520),

    NL_PAIRING_ERROR_SET_PAIRED(1530),

    NL_UNPAIRING_ERROR_SEND_KEYS(1610),

    NL_UNPAIRING_ERROR_APPLY_SETTING(1620),

    NL_UNPAIRING_ERROR_SET_UNPAIRED(1630),

    KP_FAIL_WITH_DIALOG_SHOWED(3110),

    KP_SCAN_NOT_FOUND(3400),

    KP_SUBSCRIBE_FAIL(3410),

    KP_PAIRING_ERROR_SEND_KEYS(3510),

    KP_PAIRING_ERROR_BOND_KEYS(3520),

    KP_PAIRING_ERROR_SET_PAIRED(3530),

    KP_UNPAIRING_ERROR_FACTORY_RESET(3610),

    KP_UNPAIRING_ERROR_SET_UNPAIRED(3620);


    /**
     * Numeric value; the NL_ codes lie in 1400–1630 and the KP_ codes in 3110–3620.
     */
    public final int code;

    StatusCode(int code){
        this.code = code;
    }

    /**
     * Scans the constants linearly in declaration order and returns the first match, or null if no
     * constant has the code. For example, fromCode(500) returns
     * INITIALIZE_ERROR_SAVE_KEY_FAILED_DECRYPT_2, because it is declared before
     * INITIALIZE_ERROR_SERVER_SAVE_CYPHER_KEY_FAIL.
     */
    public static StatusCode fromCode(int code){
        for(StatusCode sc : values()){
            if(sc.code == code){
                return sc;
            }
        }
        return null;
    }

}
