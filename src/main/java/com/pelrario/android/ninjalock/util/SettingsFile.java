/*
 * Reads the telephone number from setting.txt in the app's private file storage. readSettings
 * scans every line for four prefixes and collects the values into a map keyed by the prefix
 * itself. getTelephoneNumber then picks the Tel: entry out of that map.
 */
package com.pelrario.android.ninjalock.util;

import com.pelrario.android.ninjalock.NinjaLockApp;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * 設定ファイルの読込
 *
 */
public final class SettingsFile {
    /**
     * 設定ファイル読込
     *
     * @return 設定データ
     */
    private static Map<String, String> readSettings() {
        // 設定ファイル
        Map<String, String> settings = null;
        try {
            // openFileInput throws if the file is absent; the catch then leaves settings null
            // rather than an empty map.
            final FileInputStream stream = NinjaLockApp.getInstance().openFileInput("setting.txt");
            // Defaults of "" mean that a file lacking a prefix still yields that entry, just
            // empty.
            String country = "";
            String countryno = "";
            String apipass = "";
            String tel = "";
            // テキスト表示
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            for (; ; ) {
                String str = reader.readLine();
                if (str == null) {
                    break;
                }
                // The prefix may match anywhere in the line, but substring always strips a fixed
                // length equal to the prefix, so values come out right only when the prefix starts
                // the line; e.g. "Tel:123" gives "123". A later line with the same prefix
                // overwrites an earlier one.
                if (str.indexOf("Country:") != -1) {
                    country = str.substring(8);
                } else if (str.indexOf("CountryNo:") != -1) {
                    countryno = str.substring(10);
                } else if (str.indexOf("ApiPass:") != -1) {
                    apipass = str.substring(8);
                } else if (str.indexOf("Tel:") != -1) {
                    tel = str.substring(4);
                }
            }

            settings = new HashMap<>();
            settings.put("Country:", country);
            settings.put("CountryNo:", countryno);
            settings.put("ApiPass:", apipass);
            settings.put("Tel:", tel);

        } catch (Exception ignored) {

        }
        return settings;
    }

    /**
     * 電話番号取得
     *
     * @return 電話番号
     */
    public static String getTelephoneNumber() {
        try {
            final Map<String, String> settings = readSettings();
            if (settings != null) {
                final String tel = settings.get("Tel:");
                if (tel != null) {
                    return tel;
                }
            }
        } catch (Exception ignored) {
        }
        // Null means the file could not be read; a readable file with no Tel: line gives ""
        // instead.
        return null;
    }

}
