/*
 * Checks run before a feature that needs a permission, Bluetooth or location. Each returns true
 * when the requirement already holds. Otherwise it starts the system step that can fix it and
 * returns false, so the caller stops and checks again later. All checks share showMessage, which
 * toasts only a non-empty message, so passing null or "" skips the toast.
 */
package com.lanratra.ibraceletplus.rswaves.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class CheckUtil {

    /**
     * True when the permission is granted; else shows the message (if any), asks for it and
     * returns false. The answer goes to the activity's onRequestPermissionsResult.
     */
    public static boolean checkPermission(Activity activity, String message, String permission, int requestCode) {
        // A granted permission returns at once with no toast and no request; false means a request
        // is pending, not that it was refused.
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        showMessage(activity, message);
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }

    /**
     * As above, the answer going to the fragment's onRequestPermissionsResult.
     */
    public static boolean checkPermission(Fragment fragment, String message, String permission, int requestCode) {
        // requireContext throws IllegalStateException when the fragment is not attached, so call
        // this only while it is attached.
        if (ContextCompat.checkSelfPermission(fragment.requireContext(), permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        showMessage(fragment.requireContext(), message);
        fragment.requestPermissions(new String[]{permission}, requestCode);
        return false;
    }

    /**
     * True when Bluetooth is on; with no Bluetooth shows the message, when off asks to turn it on.
     */
    public static boolean checkBluetooth(Activity activity, String message) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter means the phone has no Bluetooth, so there is nothing to turn on
        // and only the message shows.
        if (adapter == null) {
            showMessage(activity, message);
            return false;
        }
        if (!adapter.isEnabled()) {
            try {
                // Opens the system prompt to turn Bluetooth on without waiting for the answer; the
                // method returns false whatever the user picks.
                activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            } catch (SecurityException e) {
                // When the system refuses to start the prompt with a SecurityException, the
                // message is shown in its place.
                showMessage(activity, message);
            }
            return false;
        }
        return true;
    }

    /**
     * True when location is on; else shows the message and opens the location setting.
     */
    public static boolean checkGps(Activity activity, String message) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider counts as on, so a phone with only network
        // location passes.
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return true;
        }
        showMessage(activity, message);
        // Opens the location settings screen; the user must come back and the caller must check
        // again.
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        return false;
    }

    private static void showMessage(Context context, String message) {
        if (message != null && !message.isEmpty()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
