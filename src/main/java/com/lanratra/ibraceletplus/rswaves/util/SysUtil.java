/*
 * Static helpers about the phone and the app. One group makes folders under the app's external
 * files directory and deletes files. Another reads identity text from CommonAttributes, Build, the
 * secure settings and the package manager. The last answers or ends calls through TelecomManager,
 * but only on API levels that offer those calls.
 */
package com.lanratra.ibraceletplus.rswaves.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.util.Log;

import com.lanratra.ibraceletplus.rswaves.AppMng;
import com.lanratra.ibraceletplus.rswaves.CommonAttributes;

import java.io.File;

public class SysUtil {
    private static final String TAG = "SysUtil";

    /**
     * Makes the folder (e.g. "/RSWaveS/firmware") under the app's external storage and returns
     * its absolute path, or "" when there is no external storage.
     */
    public static String createSDCardDir(String relative) {
        // getExternalFilesDir returns null when shared storage is not available.
        File root = AppMng.getInstance().getExternalFilesDir(null);
        if (root == null) {
            return "";
        }
        File dir = new File(root, relative);
        // Returns "" only when the folder is missing and cannot be made; an existing folder is
        // reused, so "/RSWaveS/firmware" gives root plus "/RSWaveS/firmware" every time.
        if (!dir.exists() && !dir.mkdirs()) {
            return "";
        }
        return dir.getAbsolutePath();
    }

    public static boolean deleteFile(String path) {
        // Returns false when nothing exists at path or it cannot be removed; a folder is deleted
        // only when it is empty.
        return new File(path).delete();
    }

    public static String getApiVersion() {
        return CommonAttributes.IPSVR_VERSION;
    }

    public static String getVID() {
        return CommonAttributes.VID;
    }

    public static String getPhoneId(Context context) {
        // ANDROID_ID is a per-device value; from Android 8 on it also differs by the app's signing
        // key.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getPhoneName() {
        // PHONENAME_FMT gets the manufacturer and the model as its two arguments, in that order.
        return String.format(CommonAttributes.PHONENAME_FMT, Build.MANUFACTURER, Build.MODEL);
    }

    public static String getPhoneOS(Context context) {
        return CommonAttributes.OS + " " + Build.VERSION.RELEASE;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, the result is "".
            return "";
        }
    }

    public static String getNationName(Context context) {
        // The country of the configuration's locale, such as "US"; it is "" when the locale has no
        // country.
        return context.getResources().getConfiguration().locale.getCountry();
    }

    public static void endCall(Context context) {
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        try {
            // TelecomManager.endCall exists from API 28, so on older phones this does nothing;
            // without the call permission the SecurityException is only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                telecomManager.endCall();
            }
        } catch (SecurityException e) {
            Log.i(TAG, "endCall " + e.getMessage());
        }
    }

    public static void answerRinging(Context context) {
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        try {
            // acceptRingingCall exists from API 26; a SecurityException is handled the same way as
            // in endCall.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                telecomManager.acceptRingingCall();
            }
        } catch (SecurityException e) {
            Log.i(TAG, "answerRinging " + e.getMessage());
        }
    }
}
