/*
 * Lazily built singleton holding one token string. The first getInstance call copies the "Token"
 * preference into it, and later calls return that cached copy.
 */
package com.pelrario.android.ninjalock.data.network;

import com.pelrario.android.ninjalock.NinjaLockApp;

/**
 * <pre>
 * TokenHolder
 *
 */
public final class TokenHolder {
    /**
     * インスタンス
     */
    public static TokenHolder instance = null;
    
    /**
     * Set once from the "Token" preference; later changes to the preference are not seen here
     * unless this field is assigned directly.
     */
    public String token;

    /**
     * TokenHolder インスタンス 取得
     */
    public static TokenHolder getInstance() {
        // Only the first call reads the preference; every later call skips this block.
        if (TokenHolder.instance == null) {
            final String preTokenValue = NinjaLockApp.getInstance().getPref("Token");
            TokenHolder.instance = new TokenHolder();
            TokenHolder.instance.token = preTokenValue;
        }
        return TokenHolder.instance;
    }
}
