/*
 * Gathers static helpers that the rest of the app shares: firmware version checks, device and
 * region lookups, byte and hex conversion, avatar bitmap loading and shaping, private image
 * storage, UTC date formatting with weekday and time-window math, input validation, phone-number
 * formatting with libphonenumber, and keyboard, notification and badge helpers. Context,
 * resources, preferences and files all come from the application singleton, and the class keeps no
 * state of its own beyond a constant hex digit table. An avatar goes from loadSampledBitmap
 * through EXIF rotation into cropAndLimitSize and cropToSquare, and cropToRoundAvatar adds
 * roundCorners on top. toTimeZoneTime produces shifted Dates that the UTC formatters then print as
 * wall-clock time in the target zone. Most helpers catch failures and return a fallback such as
 * false, null, "" or their input instead of throwing.
 */
package com.pelrario.android.ninjalock.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.media.ExifInterface;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.device.Contact;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.presenters.activities.SplashActivity;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Final and made only of static members, so callers use it without creating an instance.
 */
public final class AppUtils {
    public static Boolean supportsNewerFirmwareFeatures(String versionName) {
        try {
            String[] aVersion = versionName.split(Pattern.quote("."));
            if (aVersion.length < 4) {
                return false;
            } else if ((Integer.parseInt(aVersion[0]) > 1)
                    || (Integer.parseInt(aVersion[0]) == 1 && ((Integer.parseInt(aVersion[1]) > 0)
                    || (Integer.parseInt(aVersion[2]) >= 5)))) {

                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            Guard.reset();
            return false;
        }
    }

    public static Boolean isVersionSupported(String versionName) {
        try {
            String[] aVersion = versionName.split(Pattern.quote("."));
            if (aVersion.length < 4) {
                return false;
            } else if ((Integer.parseInt(aVersion[0]) > 0)
                    || (Integer.parseInt(aVersion[1]) > 0)
                    || (Integer.parseInt(aVersion[2]) >= 5)) {

                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            Guard.reset();
            return false;
        }
    }

    /**
     * If the sleep is interrupted, the method returns early and the exception is swallowed.
     */
    public static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Builds the MD5 of the device's ANDROID_ID plus a fixed suffix, written as 32 uppercase hex
     * characters via bytesToHex, so the value stays the same for a device across calls.
     */
    public static String getDeviceHash() {
        return md5Hex((Settings.Secure.getString(NinjaLockApp.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID) + "com.pelrario").getBytes());
    }

    /**
     * Adds a fixed label prefix to getVersionName, so an unknown package gives only the prefix.
     */
    public static String getAppVersionLabel() {
        return "NinjaLock Ver." + getVersionName();
    }

    /**
     * Returns 0 when the package manager cannot find this app's own package.
     */
    public static int getVersionCode() {
        Context context = NinjaLockApp.getInstance();
        PackageManager manager = context.getPackageManager();
        int versionCode = 0;

        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Do nothing
        }

        return versionCode;
    }

    /**
     * Returns "" when the package is not found. Otherwise it returns the manifest versionName as
     * is.
     */
    public static String getVersionName() {
        Context context = NinjaLockApp.getInstance();
        PackageManager manager = context.getPackageManager();
        String versionName = "";

        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Do nothing
        }

        return versionName;
    }

    /**
     * Before Android N the single deprecated locale field is the only source. From N on, the first
     * entry of the locale list is the user's primary locale.
     */
    @SuppressWarnings("deprecation")
    public static Locale getLocale() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return NinjaLockApp.getInstance().getResources().getConfiguration().locale;
        } else {
            return NinjaLockApp.getInstance().getResources().getConfiguration().getLocales().get(0);
        }
    }

    /**
     * Tries the SIM's ISO country first and falls back to the default locale only when that is
     * null or empty, so the result is never null. Note that the SIM value is two letters while the
     * locale fallback prefers the three-letter ISO3 form.
     */
    public static String getCountryCode() {
        String country = getSimCountryCode();

        if (country == null || country.length() == 0) {
            country = getCountryFromLocale();
        }

        if (country == null) {
            country = "";
        }

        return country;
    }

    /**
     * getISO3Country throws when the locale has no three-letter code, and in that case the
     * two-letter country, which may be empty, is used instead.
     */
    private static String getCountryFromLocale() {
        String countryCode;

        try {
            countryCode = Locale.getDefault().getISO3Country();
        } catch (Exception e) {
            countryCode = Locale.getDefault().getCountry();
        }

        return countryCode;
    }

    /**
     * Reads the country from the SIM via TelephonyManager. With no SIM this can be empty.
     */
    private static String getSimCountryCode() {
        return ((TelephonyManager) NinjaLockApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
    }

    /**
     * Unlike getCountryCode, this always aims for an uppercase two-letter region as libphonenumber
     * expects. A SIM value is used only when it is exactly two characters long; otherwise the
     * default locale's country is used. If an exception is thrown, the method returns whatever
     * code held at that point, starting from "".
     */
    public static String getCountryCodeSafe() {
        String code = "";
        try {
            code = getSimCountryCode();

            if (code != null && code.length() == 2) {
                code = code.toUpperCase();
            } else {
                code = Locale.getDefault().getCountry();
            }
        } catch (Exception e) {
            Guard.reset();
        }
        return code;
    }

    /**
     * Fills a fresh DisplayMetrics from the activity window's default display, so the values
     * reflect that activity's display.
     */
    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * Devices without Bluetooth hardware have no default adapter, and they report false.
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return false;
        }

        return bluetoothAdapter.isEnabled();
    }

    /**
     * Below Android M the location toggle is not checked, so the method reports true. A missing
     * LOCATION_MODE setting counts as off.
     */
    public static boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        ContentResolver contentResolver = NinjaLockApp.getInstance().getContentResolver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode;

            try {
                locationMode = Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                Guard.reset();
                locationMode = Settings.Secure.LOCATION_MODE_OFF;
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            String locationProviders;
            locationProviders = Settings.Secure.getString(contentResolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Returns the SSID only while Wi-Fi is enabled and the name is known. Otherwise, or on any
     * exception, it returns null.
     */
    public static String getWifiSsid() {
        try {
            WifiManager wifiManager = (WifiManager) NinjaLockApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                String ssid = wifiManager.getConnectionInfo().getSSID();
                // The framework reports UTF-8 SSIDs wrapped in double quotes, so the surrounding
                // quotes are removed. For example "\"home\"" becomes "home".
                if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    ssid = ssid.substring(1, ssid.length()-1);
                }

                // These are placeholder values reported when no real network name is available, so
                // they are treated as no SSID.
                if (!(ssid.contains("<unknown ssid>") || ssid.equalsIgnoreCase("0x"))) {
                    return ssid;
                }
            }
        } catch (Exception e) {
            Guard.reset();
        }

        return null;
    }

    /**
     * Returns the raw 16-byte digest, or null when MD5 is unavailable.
     */
    private static byte[] md5(byte[] source) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(source);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            Guard.reset();
            return null;
        }
    }

    /**
     * Hex-encodes the digest with bytesToHex, and any exception from that path yields "".
     */
    private static String md5Hex(byte[] source) {
        try {
            return AppUtils.bytesToHex(md5(source));
        } catch (Exception e) {
            Guard.reset();
            return "";
        }
    }

    /**
     * Null-tolerant equality: two nulls are equal, and a null never equals a non-null. Otherwise
     * the comparison uses a.equals(b).
     */
    public static boolean areEqual(Object a, Object b) {
        if (a == null) {
            return b == null;
        } else {
            return a.equals(b);
        }
    }

    /**
     * Null and "" both count as empty. Whitespace-only strings count as not empty.
     */
    public static boolean isNotEmpty(String value) {
        return (safeLength(value) > 0);
    }

    public static int safeLength(String s) {
        return (s == null ? 0 : s.length());
    }

    /**
     * Keeps the iArrayLen low-order bytes of the int, in the requested order. For example,
     * 0x01020304 with length 2 gives {0x03,0x04} in big-endian and {0x04,0x03} in little-endian.
     * iArrayLen must be between 0 and 4, or the buffer positioning or read throws.
     */
    public static byte[] intToBytes(int iSource, ByteOrder order, int iArrayLen) {
        ByteBuffer byteBufferOut = ByteBuffer.allocate(4); /* Integer: 32 bit or 4 bytes */
        byteBufferOut.order(order);
        byteBufferOut.putInt(iSource);
        byte[] resultBytes = new byte[iArrayLen];

        if (order == ByteOrder.BIG_ENDIAN) /*big endian: select the trailing bytes required*/ {
            byteBufferOut.position(4 - iArrayLen);
            byteBufferOut.get(resultBytes, 0, iArrayLen);
        } else /*select number of bytes required*/ {
            byteBufferOut.position(0);
            byteBufferOut.get(resultBytes, 0, iArrayLen);
        }
        return resultBytes;
    }

    /**
     * Zero-pads the array to a multiple of four bytes, in front for big-endian and behind for
     * little-endian, then reads the first four bytes, so short inputs come out as unsigned values.
     * For example, {0x12,0x34} gives 0x1234 (4660) big-endian and 0x3412 little-endian. An empty
     * array has no bytes to read, and getInt throws.
     */
    public static int bytesToInt(byte[] byteArray, ByteOrder order) {
        int mod = byteArray.length % 4;
        if (mod != 0) {
            byte[] newByteArray;
            if (order == ByteOrder.BIG_ENDIAN) {
                byte[] paddingBytes = new byte[4 - mod];
                newByteArray = AppUtils.concatBytes(paddingBytes, byteArray);
            } else {
                byte[] paddingBytes = new byte[4 - mod];
                newByteArray = AppUtils.concatBytes(byteArray, paddingBytes);
            }

            ByteBuffer bb = ByteBuffer.wrap(newByteArray).order(order);
            return bb.getInt();
        } else {
            ByteBuffer bb = ByteBuffer.wrap(byteArray).order(order);
            return bb.getInt();
        }
    }

    /**
     * Writes the int big-endian and keeps only byte 3, the lowest-order byte. For example 300
     * (0x12C) gives {0x2C}, and -1 gives {0xFF}.
     */
    public static byte[] intToSingleByte(int value) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4); /* Integer: 32 bit or 4 bytes */
        byteBuffer.putInt(value);
        byte[] resultBytes = new byte[1];
        byteBuffer.position(3);
        byteBuffer.get(resultBytes);
        return resultBytes;
    }

    /**
     * Prepends three zero bytes and reads the first four bytes big-endian, so only the first input
     * byte reaches the result, as an unsigned 0..255. For example {0xFF} gives 255.
     */
    public static int bytes3ToInt(byte[] byteArray) {
        byte[] paddingBytes = new byte[3];
        byte[] newByteArray = AppUtils.concatBytes(paddingBytes, byteArray);
        ByteBuffer bb = ByteBuffer.wrap(newByteArray);
        return bb.getInt();
    }

    /**
     * The first pass sums the lengths so the buffer is allocated once. Null arrays are skipped in
     * both passes, and with no arrays the result is empty.
     */
    public static byte[] concatBytes(byte[]... byteArrays) {
        int totalLength = 0;
        for (byte[] bytea : byteArrays) {
            if (bytea == null) {
                continue;
            }

            totalLength += bytea.length;
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate(totalLength);
        for (byte[] byteArray : byteArrays) {
            if (byteArray == null) {
                continue;
            }

            byteBuffer.put(byteArray);
        }

        return byteBuffer.array();
    }

    /**
     * Null or odd-length input returns null. Each pair of characters, in either case, becomes one
     * byte. For example "0aFF" gives {0x0A,0xFF}.
     */
    public static byte[] hexToBytes(String s) {
        if (s == null || s.length() % 2 == 1) {
            return null;
        }

        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Each byte is masked to 0..255 and split into its high and low nibble, which index hexDigits.
     * For example {0x0A,(byte)0xFF} gives "0AFF". The output is always uppercase and twice the
     * input length.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexDigits[v >>> 4];
            hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Uppercase digit table indexed by nibble value 0..15, used by bytesToHex.
     */
    protected final static char[] hexDigits = {
            '0','1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * Paints an opaque rounded-rectangle mask onto a transparent ARGB_8888 canvas. The image is
     * then drawn with SRC_IN, so it keeps only the pixels inside the mask. If memory runs out or
     * any exception occurs, the original image is returned unrounded.
     */
    private static Bitmap roundCorners(Bitmap image, int cornerRadius) {
        try {
            int w = image.getWidth();
            int h = image.getHeight();

            Bitmap roundedImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(roundedImage);
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, w, h);
            RectF rectF = new RectF(rect);
            float roundPx = cornerRadius;

            paint.setAntiAlias(true);
            // Clears the new bitmap to fully transparent so that the corners outside the mask end
            // up see-through.
            canvas.drawARGB(0, 0, 0, 0);

            paint.setColor(0xff424242);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(image, rect, rect, paint);

            return roundedImage;
        } catch (OutOfMemoryError|Exception e) {
            Guard.reset();
            return image;
        }
    }

    /**
     * Crops to a centered square first. The radius passed is the whole side length, which is large
     * enough that the rounded rectangle becomes a circle.
     */
    public static Bitmap cropToRoundAvatar(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        Bitmap cropped = cropToSquare(bitmap);
        return roundCorners(cropped, cropped.getWidth());
    }

    /**
     * Center crop to the shorter side. For example, 800x600 gives x=200, so the crop starts at 100
     * and is 600x600. A bitmap that is already square comes back as the same object. On failure,
     * the uncropped input is returned.
     */
    private static Bitmap cropToSquare(Bitmap bitmap) {
        try {
            if (bitmap == null) {
                return null;
            }

            if (bitmap.getWidth() == bitmap.getHeight()) {
                return bitmap;
            }

            int x = 0, y = 0;
            int width, height;
            if (bitmap.getWidth() > bitmap.getHeight()) {
                width = bitmap.getHeight();
                height = bitmap.getHeight();
                x = bitmap.getWidth() - width;
            } else {
                width = bitmap.getWidth();
                height = bitmap.getWidth();
                y = bitmap.getHeight() - height;
            }

            return Bitmap.createBitmap(bitmap, x / 2, y / 2, width, height);
        } catch (OutOfMemoryError|Exception e) {
            Guard.reset();
            return bitmap;
        }
    }

    /**
     * Squares the bitmap and then scales it down to 640x640 when it is wider than that. Smaller
     * squares are left at their size. Scaling uses no filtering, and on failure the input is
     * returned.
     */
    private static Bitmap cropAndLimitSize(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        try {
            Bitmap localBitmap = cropToSquare(bitmap);

            int idealSize = 640;
            Bitmap rescaleBitmap = localBitmap;
            if (localBitmap.getWidth() > idealSize) {
                rescaleBitmap = Bitmap.createScaledBitmap(localBitmap, idealSize, idealSize, false);
            }

            return rescaleBitmap;
        } catch (OutOfMemoryError|Exception e) {
            Guard.reset();
            return bitmap;
        }
    }

    /**
     * Opens the URI three times, because each decode reads the stream to its end. The first pass
     * reads only the dimensions, the second decodes, possibly subsampled, and the third reads the
     * EXIF orientation. The result is rotated, then squared and capped at 640 px. Any exception,
     * including an unreadable URI, returns null.
     */
    public static Bitmap loadSampledBitmap(Uri imageUri) {
        try {
            ContentResolver contentResolver = NinjaLockApp.getInstance().getContentResolver();
            int idealSize = 640;

            InputStream imageStream = contentResolver.openInputStream(imageUri);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true; //only decode size, don't actually decode
            BitmapFactory.decodeStream(imageStream, null, options);
            imageStream.close();

            imageStream = contentResolver.openInputStream(imageUri);

            Bitmap localBitmap;
            float widthRatio = (float)options.outWidth / (float)idealSize;
            float heightRatio = (float)options.outHeight / (float)idealSize;
            // Subsampling is used only when both sides exceed twice 640 (1280 px). inSampleSize
            // ends up as the largest power of two not above the floored smaller ratio. For
            // example, 4000x3000 gives ratios 6.25 and 4.69, so the minimum is 4 and the loop sets
            // 2 and then 4, decoding at 1000x750.
            if (widthRatio > 2 && heightRatio > 2) {
                BitmapFactory.Options options2 = new BitmapFactory.Options();
                int minSize = (int) Math.floor(widthRatio > heightRatio ? heightRatio : widthRatio);
                int sampleSize = 2;
                while(sampleSize <= minSize) {
                    options2.inSampleSize = sampleSize;
                    sampleSize *= 2;
                }

                localBitmap = BitmapFactory.decodeStream(imageStream, null, options2);
            } else {
                localBitmap = BitmapFactory.decodeStream(imageStream);
            }

            imageStream.close();

            // Create a rotated version of the image based on Orientation metadata
            imageStream = contentResolver.openInputStream(imageUri);
            // A fresh identity matrix, which readExifOrientation post-multiplies according to the
            // tag.
            Matrix matrix = new Matrix();
            matrix = readExifOrientation(imageStream, matrix);
            imageStream.close();

            // Applies the orientation matrix with filtering, so the bitmap is upright before it is
            // cropped to a square.
            Bitmap rotated = Bitmap.createBitmap(localBitmap, 0, 0, localBitmap.getWidth(), localBitmap.getHeight(), matrix, true);
            return cropAndLimitSize(rotated);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps the EXIF orientation tag onto the matrix: 2 mirrors horizontally, 3 rotates 180, 4
     * flips vertically, 5 and 7 rotate and then flip, 6 rotates 90 clockwise, and 8 rotates 90
     * counter-clockwise. A tag of 1 or any unknown value leaves the matrix unchanged. If the EXIF
     * header cannot be read, it returns null instead of a matrix.
     */
    private static Matrix readExifOrientation(InputStream imageStream, Matrix matrix) {
        ExifInterface exif;
        try {
            exif = new ExifInterface(imageStream);
        } catch (Exception e) {
            return null;
        }

        // EXIF orientation values 2..8
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL))
        {
            case 2:
                matrix.postScale(-1, 1);
                break;
            case 3:
                matrix.postRotate(180);
                break;
            case 4:
                matrix.postScale(1, -1);
                break;
            case 5:
                matrix.postRotate(90);
                matrix.postScale(1, -1);
                break;
            case 6:
                matrix.postRotate(90);
                break;
            case 7:
                matrix.postRotate(-90);
                matrix.postScale(1, -1);
                break;
            case 8:
                matrix.postRotate(-90);
                break;
        }

        return matrix;
    }

    /**
     * Records the download URL in a per-user preference and on the contact's extraInfo, then
     * writes the bytes to the app-private file "userImage_<id>.jpg". MODE_PRIVATE replaces any
     * earlier image for the same id. Failures are swallowed, and the preference may already have
     * been updated before the write fails.
     */
    public static void saveUserImage(Contact user, byte[] imageBytes, String downloadUrl) {
        try {
            NinjaLockApp.getInstance().setPref("userImageHash_" + user.id, downloadUrl);
            user.extraInfo = downloadUrl;

            FileOutputStream stream = NinjaLockApp.getInstance().openFileOutput("userImage_" + user.id + ".jpg", Activity.MODE_PRIVATE);
            stream.write(imageBytes);
        } catch (Exception e) {
            Guard.reset();
        }
    }

    /**
     * Reads back the file written by saveUserImage. A missing file or undecodable bytes give null.
     * The outer Throwable catch also absorbs errors that the inner Exception catch does not cover,
     * such as running out of memory.
     */
    public static Bitmap loadUserImage(Contact user) {
        Bitmap userImage = null;

        try {
            try {
                FileInputStream stream = NinjaLockApp.getInstance().openFileInput("userImage_" + user.id + ".jpg");
                userImage = BitmapFactory.decodeStream(stream);
            } catch (Exception e) {
                Guard.reset();
            }
        } catch (Throwable t) {
            // Do nothing
        }

        return userImage;
    }

    /**
     * Does the same for a device, keyed by deviceId: the URL goes to a per-device preference and
     * to the label field, and the bytes go to "ninjalockImage_<deviceId>.jpg".
     */
    public static void saveNinjaLockImage(Device ninjaLock, byte[] imageBytes, String downloadUrl) {
        try {
            NinjaLockApp.getInstance().setPref("ninjalockImageHash_" + ninjaLock.deviceId, downloadUrl);
            ninjaLock.label = downloadUrl;

            FileOutputStream stream = NinjaLockApp.getInstance().openFileOutput("ninjalockImage_" + ninjaLock.deviceId + ".jpg", Activity.MODE_PRIVATE);
            stream.write(imageBytes);
        } catch (Exception e) {
            Guard.reset();
        }
    }

    /**
     * Counterpart of saveNinjaLockImage. It returns null when the file is missing or cannot be
     * decoded.
     */
    public static Bitmap loadNinjaLockImage(Device ninjaLock) {
        Bitmap ninjalockImage = null;

        try {
            try {
                FileInputStream stream = NinjaLockApp.getInstance().openFileInput("ninjalockImage_" + ninjaLock.deviceId + ".jpg");
                ninjalockImage = BitmapFactory.decodeStream(stream);
            } catch (Exception e) {
                Guard.reset();
            }
        } catch (Throwable t) {
            // Do nothing!
        }

        return ninjalockImage;
    }

    /**
     * Shifts the instant by the zone's offset at that moment, so that formatting the result in UTC
     * shows the wall-clock time in the zone. For example, 12:00 UTC in a UTC+9 zone becomes a Date
     * that formats as 21:00 with formatUtc. Null arguments give null.
     */
    public static Date toTimeZoneTime(final Date UTCTime, TimeZone timeZone) {
        if (UTCTime == null || timeZone == null) {
            return null;
        }

        return new Date(UTCTime.getTime() + timeZone.getOffset(UTCTime.getTime()));
    }

    /**
     * Uses the device's default zone, including its daylight-saving offset at that instant.
     */
    public static Date toDeviceLocalTime(final Date UTCTime) {
        return toTimeZoneTime(UTCTime, TimeZone.getDefault());
    }

    /**
     * Always formats in UTC with US symbols, so digits and names do not depend on the device
     * locale. A null date or a bad pattern gives null.
     */
    public static String formatUtc(Date date, String format) {
        String formattedDate = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            formattedDate = dateFormat.format(date);
        } catch (Exception e) {
            //Do nothing!
        }

        return formattedDate;
    }

    public static String formatDateTimeUtc(Date date) {
        return formatUtc(date, "yyyy-MM-dd HH:mm:ss");
    }

    public static String formatDateUtc(Date date) {
        return formatUtc(date, "yyyy-MM-dd");
    }

    public static String formatTimeUtc(Date date) {
        return formatUtc(date, "HH:mm:ss");
    }

    public static String formatDateTimeMinuteUtc(Date date) {
        return formatUtc(date, "yyyy-MM-dd HH:mm");
    }

    public static String formatDateTimeMillisUtc(Date date) {
        return formatUtc(date, "yyyy-MM-dd HH:mm:ss.SSS");
    }

    /**
     * Parses as UTC with US symbols and returns null if the text does not match the pattern.
     */
    public static Date parseUtc(String date, String format) {
        Date parsedDate = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            parsedDate = dateFormat.parse(date);
        } catch (Exception e) {
            //Do nothing!
        }

        return parsedDate;
    }

    public static Date parseDateTimeUtc(String date) {
        return parseUtc(date, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Monday-first weekday with a 0-based index, Monday 0 through Sunday 6. This differs from
     * Calendar's constants, where Sunday is 1 and Saturday 7, so fromCalendarDay and
     * getCalendarDay convert between the two.
     */
    public enum Weekday {
        Monday(0), Tuesday(1), Wednesday(2), Thursday(3), Friday(4), Saturday(5), Sunday(6);

        /**
         * Position of the day in a Monday-first week, looked up by fromIndex.
         */
        public final int index;
        Weekday(int i) {
            this.index = i;
        }

        /**
         * Linear search over the seven values. An index outside 0..6 returns null.
         */
        public static Weekday fromIndex(int index) {
            for (Weekday wd : Weekday.values()) {
                if (wd.index == index) {
                    return wd;
                }
            }

            return null;
        }

        /**
         * Returns the localized short label from string resources, so the text follows the app's
         * current language.
         */
        public final String getShortName() {
            switch (this) {
                case Monday:    return NinjaLockApp.getInstance().getString(R.string.id_lang_common_monday_short);
                case Tuesday:   return NinjaLockApp.getInstance().getString(R.string.id_lang_common_tuesday_short);
                case Wednesday: return NinjaLockApp.getInstance().getString(R.string.id_lang_common_wednesday_short);
                case Thursday:  return NinjaLockApp.getInstance().getString(R.string.id_lang_common_thursday_short);
                case Friday:    return NinjaLockApp.getInstance().getString(R.string.id_lang_common_friday_short);
                case Saturday:  return NinjaLockApp.getInstance().getString(R.string.id_lang_common_saturday_short);
                case Sunday:    return NinjaLockApp.getInstance().getString(R.string.id_lang_common_sunday_short);
                default:        return "";
            }
        }

        /**
         * Takes Calendar.DAY_OF_WEEK values and returns null for anything outside Calendar's 1..7.
         */
        public static Weekday fromCalendarDay(int day) {
            switch (day) {
                case Calendar.MONDAY:    return Weekday.Monday;
                case Calendar.TUESDAY:   return Weekday.Tuesday;
                case Calendar.WEDNESDAY: return Weekday.Wednesday;
                case Calendar.THURSDAY:  return Weekday.Thursday;
                case Calendar.FRIDAY:    return Weekday.Friday;
                case Calendar.SATURDAY:  return Weekday.Saturday;
                case Calendar.SUNDAY:    return Weekday.Sunday;
                default:                 return null;
            }
        }

        public final int getCalendarDay() {
            switch (this) {
                case Monday:    return Calendar.MONDAY;
                case Tuesday:   return Calendar.TUESDAY;
                case Wednesday: return Calendar.WEDNESDAY;
                case Thursday:  return Calendar.THURSDAY;
                case Friday:    return Calendar.FRIDAY;
                case Saturday:  return Calendar.SATURDAY;
                case Sunday:    return Calendar.SUNDAY;
                default:        return 0;
            }
        }
    }

    /**
     * Finds the next occurrence of calendarDay, at now's time of day, that is strictly after the
     * current real time in deviceTimeZone. The result is returned as a toTimeZoneTime-shifted
     * Date. For example, if it is Monday 10:00 and now reads 09:00 with MONDAY requested, today's
     * 09:00 has passed, so the next Monday at 09:00 is returned.
     */
    public static Date nextDayOfWeek(Date now, TimeZone deviceTimeZone, int calendarDay) {
        // The instant after the shift is read only for its hour, minute and second in the zone,
        // which supplies the time of day.
        Calendar localCal = Calendar.getInstance(deviceTimeZone);
        // Shift from the time zone's local time back to UTC
        localCal.setTime(now != null && deviceTimeZone != null
                ? new Date(now.getTime() - deviceTimeZone.getOffset(now.getTime())) : null);

        // Current real time in the zone. It supplies today's date and is the moment that a
        // candidate must come after.
        Calendar deviceLocalDate = Calendar.getInstance(deviceTimeZone);

        Calendar cal = Calendar.getInstance(deviceTimeZone);
        cal.set(deviceLocalDate.get(Calendar.YEAR),
                deviceLocalDate.get(Calendar.MONTH),
                deviceLocalDate.get(Calendar.DATE),
                localCal.get(Calendar.HOUR_OF_DAY),
                localCal.get(Calendar.MINUTE),
                localCal.get(Calendar.SECOND));

        Date nextDeviceLocalDate = null;

        // Eight steps cover today plus a full week, so the same weekday next week is still found
        // when today's slot has passed. A calendarDay outside 1..7 never matches, and the method
        // then returns null.
        for (int i = 0; i < 8; i++) {
            if (cal.get(Calendar.DAY_OF_WEEK) == calendarDay) {
                if (cal.after(deviceLocalDate)) {
                    nextDeviceLocalDate = toTimeZoneTime(cal.getTime(), deviceTimeZone);
                    break;
                }
            }

            cal.add(Calendar.DATE, 1);
        }

        return nextDeviceLocalDate;
    }

    /**
     * Compares only hours and minutes. The present time is read in its own calendar's zone, while
     * start and stop are read in UTC. The start is inclusive and the stop exclusive. For example,
     * with a window 08:30 to 17:00, 08:30 matches and 17:00 does not. The start must not be later
     * than the stop; otherwise no time matches.
     */
    public static boolean isWithinTimeWindow(Calendar devicePresentTime, Date startTimeDate, Date stopTimeDate) {
        Calendar startTimeCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        startTimeCal.setTime(startTimeDate);

        Calendar stopTimeCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        stopTimeCal.setTime(stopTimeDate);

        int presentHour = devicePresentTime.get(Calendar.HOUR_OF_DAY);
        int presentMinute = devicePresentTime.get(Calendar.MINUTE);
        int startHour = startTimeCal.get(Calendar.HOUR_OF_DAY);
        int startMinute = startTimeCal.get(Calendar.MINUTE);
        int stopHour = stopTimeCal.get(Calendar.HOUR_OF_DAY);
        // A stop at hour 0 is treated as 24, so a window ending at 00:00 runs to the end of the
        // day and 23:59 still matches.
        if (stopHour == 0) {
            stopHour = 24;
        }

        int stopMinute = stopTimeCal.get(Calendar.MINUTE);

        if (presentHour < startHour) {
            return false;
        }

        if (presentHour == startHour && presentMinute < startMinute) {
            return false;
        }

        if (stopHour < presentHour) {
            return false;
        }

        if (presentHour == stopHour && stopMinute <= presentMinute) {
            return false;
        }

        return true;
    }

    /**
     * Gives the long, standard-time (non-daylight) name of the zone in the app's primary locale.
     */
    public static String getTimeZoneDisplayName(TimeZone tz) {
        return tz.getDisplayName(false, TimeZone.LONG, getLocale());
    }

    /**
     * Works in the default zone with seconds and milliseconds cleared. For example, minute 47
     * becomes 40 when rounding down and 50 when rounding to nearest or up. Minute 55 rounded up
     * becomes 60, and adding the 5-minute difference rolls over to the next hour at :00.
     */
    public static Date roundToTenMinutes(Date targetTime, int roundMode) {
        Calendar localTime = Calendar.getInstance();
        localTime.setTime(targetTime);

        clearSecondsMillis(localTime);

        int minutes = localTime.get(Calendar.MINUTE);

        // negative: round down, zero: nearest, positive: round up
        if (roundMode < 0) {
            minutes = (int)Math.floor(minutes * 0.10f) * 10;
        } else if (roundMode == 0) {
            minutes = Math.round(minutes * 0.10f) * 10;
        } else {
            minutes = (int)Math.ceil(minutes * 0.10f) * 10;
        }

        // Adding the difference instead of setting MINUTE lets a result of 60 carry into the hour.
        localTime.add(Calendar.MINUTE, minutes - localTime.get(Calendar.MINUTE));

        return localTime.getTime();
    }

    /**
     * Mutates the calendar in place and returns the same instance.
     */
    private static Calendar clearSecondsMillis(Calendar cal) {
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Clears seconds and milliseconds in UTC. For zones with whole-minute offsets this gives the
     * same result as truncating in local time.
     */
    public static Date truncateSecondsUtc(Date time) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(time);
        clearSecondsMillis(cal);
        return cal.getTime();
    }

    /**
     * Compares the two times at minute precision. For example, 10:15:59 and 10:15:01 compare as 0,
     * and the sign follows Date.compareTo.
     */
    public static int compareMinutesUtc(Date time1, Date time2) {
        return truncateSecondsUtc(time1).compareTo(truncateSecondsUtc(time2));
    }

    /**
     * Each resource entry has the form "callingNumber,isoCode". The display name comes from the
     * default locale's name for that ISO region. An entry without a comma throws on parts[1] and
     * is skipped.
     */
    public static List<Map<String, String>> getCountryCodeList() {
        List<Map<String, String>> countries = new ArrayList<>();
        for (final String item : NinjaLockApp.getInstance().getResources().getStringArray(R.array.CountryCodes)) {
            try {
                Map<String, String> country = new HashMap<>();

                String[] parts = item.split(",");
                country.put("number", parts[0]);
                country.put("code", parts[1]);

                final Locale mLocale = new Locale("", parts[1]);
                country.put("localizedName", mLocale.getDisplayCountry()); // Localized name

                countries.add(country);
            } catch (Exception e) {
                // Do nothing
            }
        }

        return countries;
    }

    /**
     * Accepts 1 to 30 characters. A null name throws instead of returning false.
     */
    public static boolean isValidNameLength(String username) {
        boolean isValid = true;

        isValid &= username.length() > 0;
        isValid &= username.length() <= 30;

        return isValid;
    }

    public static boolean isValidEmail(String email) {
        return email.matches("^.+@([A-Za-z0-9-]+\\.)+[A-Za-z]{2}[A-Za-z]*$");
    }

    /**
     * Needs at least 8 characters, only letters, digits and the listed symbols, and at least one
     * digit and one letter. For example "abc12345" passes, while "abcdefgh" and "abc 1234"
     * (because of the space) fail.
     */
    public static boolean isStrongPassword(final String password) {
        boolean isValid = true;

        isValid &= password.length() >= 8;
        isValid &= password.matches("[a-zA-Z0-9#\\$%\\(\\)\\*\\+\\-\\./:;\\?@\\[\\]_\\{\\}~]*");
        isValid &= password.matches(".*[0-9].*");
        isValid &= password.matches(".*[a-zA-Z].*");

        return isValid;
    }

    /**
     * Accepts only 4 to 30 ASCII letters or digits.
     */
    public static boolean isValidUsername(String username) {
        boolean isValid = true;

        isValid &= username.length() >= 4;
        isValid &= username.length() <= 30;
        isValid &= username.matches("[a-zA-Z0-9]*");

        return isValid;
    }

    /**
     * True whenever the national digits-only form differs from the input. Because the result keeps
     * only digits, any input containing spaces, dashes or a "+" counts as needing formatting.
     */
    public static boolean isPhoneNumberNeedingFormat(String phoneNumber) {
        String formattedNumber = toNationalPhoneNumber(phoneNumber);
        return formattedNumber != null && !formattedNumber.equals(phoneNumber);
    }

    /**
     * Accepts 4 to 20 ASCII letters or digits. When requireLetter is set, at least one letter is
     * also needed, so "1234" fails and "a123" passes.
     */
    public static boolean isValidPassword(String password, boolean requireLetter) {
        boolean isValid =  true;

        isValid &= (password.length() >= 4);
        isValid &= (password.length() <= 20);
        isValid &= (password.matches("[a-zA-Z0-9]*"));

        if (requireLetter) {
            isValid &= (password.matches(".*[a-zA-Z].*"));
        }

        return isValid;
    }

    /**
     * Returns the international-format number with all non-digits removed, or "" when parsing
     * fails.
     */
    public static String formatPhoneNumberForRegion(String phoneNumber, String countryCode) {
        // For example, region "US" and "(202) 555-0100" format to "+1 202-555-0100" and come out
        // as "12025550100".
        String internationalFormatNumber = "";
        try {
            PhoneNumberUtil numberUtil;
            numberUtil = PhoneNumberUtil.getInstance();
            internationalFormatNumber = numberUtil.format(numberUtil.parse(phoneNumber, countryCode), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (Exception e) {
            Guard.reset();
        }

        return internationalFormatNumber.replaceAll("[^0-9]", "");
    }

    /**
     * Uses the SIM or locale region from getCountryCodeSafe for numbers without a country prefix.
     */
    public static String formatPhoneNumber(String phoneNumber) {
        return AppUtils.formatPhoneNumberForRegion(phoneNumber, AppUtils.getCountryCodeSafe());
    }

    /**
     * A "+" is prepended so the number is parsed as international; the SIM or locale region is
     * used only when it is not. The result is the national number's digits only. On a parse
     * failure the input, with its "+" stripped, is returned.
     */
    public static String toNationalPhoneNumber(String phoneNumber) {

        try {
            if (!phoneNumber.startsWith("+")) {
                phoneNumber = "+" + phoneNumber;
            }

            PhoneNumberUtil numberUtil;
            numberUtil = PhoneNumberUtil.getInstance();
            phoneNumber = numberUtil.format(numberUtil.parse(phoneNumber, AppUtils.getCountryCodeSafe()), PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
        } catch (Exception e) {
            Guard.reset();
        }

        return phoneNumber.replaceAll("[^0-9]", "");
    }

    /**
     * Returns the numeric calling code, such as 44 for a "+44" number, or -1 when the number
     * cannot be parsed.
     */
    public static int getCountryCallingCode(String phoneNumber) {
        int countryCode = -1;

        try {
            PhoneNumberUtil numberUtil;
            numberUtil = PhoneNumberUtil.getInstance();
            countryCode = numberUtil.parse(phoneNumber, AppUtils.getCountryCodeSafe()).getCountryCode();
        } catch (Exception e) {
            Guard.reset();
        }

        return countryCode;
    }

    /**
     * Focuses the view, asks the input method to show, and 200 ms later sends a synthetic touch
     * down and up at (0,0) on the view. Returns false only when an exception is thrown, not when
     * the keyboard fails to appear.
     */
    public static boolean showKeyboard(Context ctx, final View view) {
        try {
            if (!view.hasFocus()) {
                view.requestFocus();
            }

            InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);

            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                    view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                }
            }, 200 * 1L);

            return true;
        } catch (Exception e) {
            Guard.reset();
            return false;
        }
    }

    /**
     * HIDE_NOT_ALWAYS leaves the keyboard up when it was shown with SHOW_FORCED. Returns false
     * only on an exception, such as a view that is not attached.
     */
    public static boolean hideKeyboard(Context ctx, View view) {
        try {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            return true;
        } catch (Exception e) {
            Guard.reset();
            return false;
        }
    }

    /**
     * Tapping the notification opens SplashActivity, and it dismisses itself when tapped. The
     * fixed notification id means each call replaces the previous notification instead of
     * stacking.
     */
    public static void showNotification(Context context, String title, String message, boolean sound) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, SplashActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // prepare intent which is triggered if the notification is selected
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.mipmap.ic_status_bar);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title).setAutoCancel(true);

        Notification notification;

        // Multi-line text uses an inbox style with one row per line and no content text.
        // Single-line text goes straight into the content text.
        if (message.contains("\n")) {
            String[] lines = message.split("\n");
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builder);
            for (String line : lines) {
                inboxStyle.addLine(line);
            }
            notification = builder.build();
        } else {
            builder.setContentText(message);
            notification = builder.build();
        }

        if (sound) {
            notification.defaults = 23;
        } else {
            notification.defaults = 16;
        }

        // Show the notification
        notificationManager.notify(10, notification);
    }

    /**
     * Sends a badge-count broadcast that names this package and its launcher activity. It does
     * nothing when no launcher activity is found.
     */
    public static void updateBadgeCount(Context context, int count) {
        String launcherActivity = getLauncherActivityName(context);
        if (launcherActivity == null) {
            return;
        }

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherActivity);
        context.sendBroadcast(intent);
    }

    /**
     * Looks through all launcher activities on the device and returns the first one whose package
     * is this app, or null when none matches or the query fails.
     */
    private static String getLauncherActivityName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);

            for (ResolveInfo info : resolveInfos) {
                if (info.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                    return info.activityInfo.name;
                }
            }

            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
