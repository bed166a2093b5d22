/*
 * Base fragment for screens hosted by a NavigationActivity, with shared flows for runtime
 * permissions, Bluetooth, location settings and picking images. checkStoragePermission and
 * checkLocationPermission return 0, -1 or -2. When they request a permission, the answer comes
 * back in onRequestPermissionsResult under request code 1300, 1310 or 6000. launchImageCapture
 * pre-inserts a MediaStore row into imageUri and opens a chooser under request code 1000.
 * onActivityResult then deletes that row on cancel or replaces imageUri with the chosen image's
 * Uri. onAttach must run first, because the permission and dialog helpers read `activity`.
 */
package com.pelrario.android.ninjalock.presenters.base;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.BleLockScanner;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.presenters.activities.MainActivity;
import com.pelrario.android.ninjalock.presenters.activities.NavigationActivity;
import com.pelrario.android.ninjalock.presenters.activities.LocationSettingsListener;
import com.pelrario.android.ninjalock.util.AppUtils;

import java.util.Date;

public class PermissionFragment extends Fragment {

    /*

    1300		android.permission.WRITE_EXTERNAL_STORAGE
    1310		android.permission.WRITE_EXTERNAL_STORAGE (Camera)
    6000		android.permission.ACCESS_FINE_LOCATION

     */

    protected Uri imageUri;
    public Device dataSource;
    public View anchorView;
    private OnFragmentInteractionListener listener;
    /**
     * Set in onAttach by a plain cast, so the host has to be a NavigationActivity.
     */
    public NavigationActivity activity;
    public Space spacer;
    /**
     * A value of -1 means no height is saved. restoreSpacerHeight applies only positive values.
     */
    public int savedSpacerHeight = -1;

    /**
     * The default has no title and returns null.
     */
    public String getTitle() {
        return null;
    }

    public boolean canGoBack() {
        return true;
    }

    public final NavigationActivity getHostActivity() {
        return this.activity;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // The cast runs before the interface check, so a host that is not a NavigationActivity
        // fails with ClassCastException before the RuntimeException below can be thrown.
        this.activity = (NavigationActivity) context;
        if (context instanceof OnFragmentInteractionListener) {
            this.listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Only the listener is cleared here; `activity` keeps pointing at the old host.
        this.listener = null;
    }

    /**
     * Example: with savedSpacerHeight 120, the spacer becomes 120 px tall and the field resets to
     * -1, so a second call does nothing. A saved value of 0 counts as nothing saved.
     */
    public final void restoreSpacerHeight() {
        if (savedSpacerHeight > 0 && spacer != null) {
            ViewGroup.LayoutParams params = spacer.getLayoutParams();
            params.height = savedSpacerHeight;
            savedSpacerHeight = -1;
            spacer.setLayoutParams(params);
        }
    }

    public final void launchImageCapture() {
        // Proceeds only when storage access is granted. On -2 the request uses code 1310, and a
        // grant makes onRequestPermissionsResult call this method again. On -1 only the rationale
        // dialog appears.
        if (checkStoragePermission(1310) == 0) {

            // The title is the current millisecond timestamp with ".jpg" appended.
            String timeStamp = String.valueOf(System.currentTimeMillis()) + ".jpg";
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, timeStamp);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // Inserts an empty image row that the camera is told to fill through EXTRA_OUTPUT.
            // onActivityResult deletes it if the user cancels.
            imageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

            Intent intent2;
            // ACTION_OPEN_DOCUMENT only exists from KitKat on, so older versions fall back to
            // ACTION_GET_CONTENT.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                intent2 = new Intent(Intent.ACTION_GET_CONTENT);
                intent2.setType("image/*");
            } else {
                intent2 = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent2.addCategory(Intent.CATEGORY_OPENABLE);
                intent2.setType("image/*");
            }
            Intent intent3 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent3.setType("image/*");

            // The camera intent leads the chooser, and the gallery pick and document intents are
            // added as extra choices. The result arrives under request code 1000.
            Intent chooserIntent = Intent.createChooser(intent, getString(R.string.id_lang_select_image));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intent3, intent2});
            startActivityForResult(chooserIntent, 1000);
        }
    }

    public final void requestBluetoothEnable() {

        if (AppUtils.isBluetoothEnabled() == false) {

            boolean askedEnable = false;
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // A device without a Bluetooth adapter gets no prompt, and askedEnable stays false.
            if (adapter != null && !adapter.isEnabled()) {
                askedEnable = true;
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1100);
            }

            if (askedEnable) {
                if (activity instanceof MainActivity) {
                    MainActivity mainActivity = ((MainActivity) activity);
                    // skipResumeCheck is set only when the enable prompt was launched from a
                    // MainActivity whose current fragment is not a HomeFragment.
                    if (!(mainActivity.currentFragment() instanceof HomeFragment)) {
                        mainActivity.skipResumeCheck = true;
                    }
                }
            }
        }
    }

    public final void checkLocationEnabled() {
        if (!AppUtils.isLocationEnabled()) {
            NavigationActivity activity = this.activity;
            // Skips the dialog when one with the same location error message is already showing,
            // so repeated calls do not stack dialogs.
            if (!activity.isDialogShowingRes(R.string.id_lang_error_location)) {
                activity.showDialogRes(R.string.id_lang_common_error,
                        R.string.id_lang_error_location, new LocationSettingsListener(activity), true);
            }
        }
    }

    public final int hasStoragePermission() {
        // Uses code 1300, whose grant result triggers no follow-up action.
        return checkStoragePermission(1300);
    }

    // Returns 0 when granted, -1 when the rationale message was shown, -2 when the permission was requested.
    @TargetApi(23)
    private int checkStoragePermission(int requestCode) {

        // Below API 23, permissions are granted at install time, so access is reported as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return 0;
        }

        if (NinjaLockApp.getInstance().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale case means the user denied the permission before. Only a message is
            // shown, and no new request is made.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_need_permission_write_external_storage);
                return -1;
            } else {
                // The request code is passed through so onRequestPermissionsResult can tell a
                // capture request (1310) from a plain check (1300).
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return -2;
            }
        }

        return 0;
    }

    @TargetApi(23)
    public final int checkLocationPermission() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return 0;
        }

        if (NinjaLockApp.getInstance().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_need_permission_access_fine_location);
                return -1;
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 6000);
                return -2;
            }
        }

        return 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            // A cancelled or failed pick removes the empty row inserted by launchImageCapture, so
            // no blank MediaStore entry is left behind.
            if (resultCode != Activity.RESULT_OK) {
                if (imageUri != null) {
                    getActivity().getContentResolver().delete(imageUri, null, null);
                }
                imageUri = null;
                return;
            }

            Uri actualUri = null;
            // Prefers the Uri returned by the chosen app and falls back to the pre-inserted
            // imageUri when the result carries no data Uri.
            if (data != null && data.getData() != null)
                actualUri = data.getData();
            else {
                if (imageUri != null)
                    actualUri = imageUri;
            }
            if (actualUri == null) {
                return;
            }
            // Afterwards imageUri holds the selected or captured image for subclasses to read.
            MediaScannerConnection.scanFile(getContext(), new String[]{actualUri.getPath()}, new String[]{"image/jpeg"}, null);
            imageUri = actualUri;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1000 || requestCode == 1300 || requestCode == 1310) {
            // An empty grantResults array counts as not granted, which Android can deliver when a
            // request is interrupted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == 1310) {
                    launchImageCapture();
                }
            }
        } else if (requestCode == 6000) {
            // The BLE scan resumes whenever the app is active, whether or not location access was
            // granted.
            if (NinjaLockApp.getInstance().active) {
                BleLockScanner.getInstance().resumeScan();
            }
        }
    }


    /**
     * Receives the combined date and time built by DatePickerListener.
     */
    public interface DateTimeListener {
        void onDateTimeSet(Date date);
    }

    /**
     * Marker interface with no methods that onAttach requires the host activity to implement.
     */
    public interface OnFragmentInteractionListener {
    }

}
