/*
 * Listens to notifications posted on the device and to the phone's call state, and turns the
 * enabled ones into bracelet alerts through sendNotify, which hands an id, category, title and
 * text to DupMainActivity.mService. onCreate registers a receiver for the app's permission
 * broadcast. It also starts call listening at once if READ_CALL_LOG is already granted; otherwise
 * a later broadcast naming that permission starts it. The four arrays form one table indexed
 * together. Every switch is read from iBraceletplusHelper on each event, so changes take effect
 * without restarting the service, and onDestroy undoes both registrations.
 */
package com.lanratra.ibraceletplus.rswaves.service;

import android.Manifest;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanratra.ibraceletplus.rswaves.CommonAttributes;
import com.lanratra.ibraceletplus.rswaves.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.rswaves.main.DupMainActivity;

/**
 * Forwards to the bracelet the notifications of the apps switched on in NotifyActivity (SMS apps
 * under the SMS alert switch) and, once READ_CALL_LOG is granted, incoming calls under the call
 * alert switch.
 */
public class NLService extends NotificationListenerService {
    private static final String TAG = "NLService";

    /**
     * Settings store; each lookup returns a string with a fallback, parsed here by
     * Boolean.parseBoolean, so anything other than "true" in any letter case counts as off.
     */
    private IBraceletplusSQLiteHelper iBraceletplusHelper = IBraceletplusSQLiteHelper.getInstance();

    // package prefix, its switch, the switch's default and the bracelet's category, row by row
    private String[] packages = {CommonAttributes.NOTIFICATION_PACKAGE_MMS,
            CommonAttributes.NOTIFICATION_PACKAGE_MMS_SAMSUNG, CommonAttributes.NOTIFICATION_PACKAGE_WECHAT,
            CommonAttributes.NOTIFICATION_PACKAGE_MOBILEQQ, "com.facebook.orca",
            CommonAttributes.NOTIFICATION_PACKAGE_FACEBOOK, CommonAttributes.NOTIFICATION_PACKAGE_SKYPE,
            CommonAttributes.NOTIFICATION_PACKAGE_TWITTER, CommonAttributes.NOTIFICATION_PACKAGE_INSTAGRAM,
            CommonAttributes.NOTIFICATION_PACKAGE_WHATSAPP, CommonAttributes.NOTIFICATION_PACKAGE_LINE,
            CommonAttributes.NOTIFICATION_PACKAGE_KAKAOTALK, CommonAttributes.NOTIFICATION_PACKAGE_NATEON};
    /**
     * Entry i of keys, defaults and categories belongs to packages[i], so all four arrays must
     * keep the same length and order. Both SMS rows share the Enable_New_Sms switch, and the
     * Messenger row is sent under the Facebook category.
     */
    private String[] keys = {"Enable_New_Sms", "Enable_New_Sms", "P_ENABLE_NEW_WECHAT", "P_ENABLE_NEW_MOBILEQQ",
            "P_ENABLE_NEW_MESSENGER", "P_ENABLE_NEW_FACEBOOK", "P_ENABLE_NEW_SKYPE", "P_ENABLE_NEW_TWITTER",
            "P_ENABLE_NEW_INSTAGRAM", "P_ENABLE_NEW_WHATSAPP", "P_ENABLE_NEW_LINE", "P_ENABLE_NEW_KAKAOTALK",
            "P_ENABLE_NEW_NATEON"};
    /**
     * Held as strings because getRunningData takes a string fallback; the boolean defaults go
     * through String.valueOf.
     */
    private String[] defaults = {CommonAttributes.ENABLE_SMS_NOTIFY_DEFAULT, CommonAttributes.ENABLE_SMS_NOTIFY_DEFAULT,
            String.valueOf(CommonAttributes.ENABLE_WECHAT_NOTIFY_DEFAULT),
            String.valueOf(CommonAttributes.ENABLE_MOBILEQQ_NOTIFY_DEFAULT),
            String.valueOf(CommonAttributes.ENABLE_MESSENGER_NOTIFY_DEFAULT),
            String.valueOf(CommonAttributes.ENABLE_FACEBOOK_NOTIFY_DEFAULT),
            String.valueOf(CommonAttributes.ENABLE_SKYPE_NOTIFY_DEFAULT),
            String.valueOf(CommonAttributes.ENABLE_TWITTER_NOTIFY_DEFAULT),
            String.valueOf(CommonAttributes.ENABLE_INSTAGRAM_NOTIFY_DEFAULT),
            String.valueOf(CommonAttributes.ENABLE_WHATSAPP_NOTIFY_DEFAULT),
            String.valueOf(CommonAttributes.ENABLE_LINE_NOTIFY_DEFAULT),
            String.valueOf(CommonAttributes.ENABLE_KAKAOTALK_NOTIFY_DEFAULT),
            String.valueOf(CommonAttributes.ENABLE_NATEON_NOTIFY_DEFAULT)};
    private int[] categories = {CommonAttributes.ANCS_CATEGORYID_SMS, CommonAttributes.ANCS_CATEGORYID_SMS,
            CommonAttributes.ANCS_CATEGORYID_WEIXIN, CommonAttributes.ANCS_CATEGORYID_MQQ,
            CommonAttributes.ANCS_CATEGORYID_FACEBOOK, CommonAttributes.ANCS_CATEGORYID_FACEBOOK,
            CommonAttributes.ANCS_CATEGORYID_SKYPE, CommonAttributes.ANCS_CATEGORYID_TWITTER,
            CommonAttributes.ANCS_CATEGORYID_INSTAGRAM, CommonAttributes.ANCS_CATEGORYID_WHATISAPP,
            CommonAttributes.ANCS_CATEGORYID_LINE, CommonAttributes.ANCS_CATEGORYID_KAKAOTALK,
            CommonAttributes.ANCS_CATEGORYID_NATEON};

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other permission names in the same broadcast are ignored; only READ_CALL_LOG starts
            // call listening.
            if (Manifest.permission.READ_CALL_LOG.equals(intent.getStringExtra("permission"))) {
                listenCall();
            }
        }
    };

    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            // Only the ringing state raises an alert, and only while the call switch is on; the
            // reported number is used as both title and text.
            if (state == TelephonyManager.CALL_STATE_RINGING && Boolean.parseBoolean(iBraceletplusHelper
                    .getRunningData("Enable_New_Call", CommonAttributes.ENABLE_CALL_NOTIFY_DEFAULT))) {
                sendNotify(CommonAttributes.ANCS_CATEGORYID_PHONE, phoneNumber, phoneNumber);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The RECEIVER_NOT_EXPORTED flag exists only from API 33; with it, only broadcasts from
        // within the app reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, new IntentFilter("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_PERMISSION"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, new IntentFilter("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_PERMISSION"));
        }
        // Without the permission at start, listening waits for the receiver to see the permission
        // broadcast.
        if (checkSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            listenCall();
        }
    }

    @Override
    public void onDestroy() {
        // LISTEN_NONE stops call callbacks and is harmless when listening never started.
        unregisterReceiver(receiver);
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    private void listenCall() {
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String packageName = sbn.getPackageName();
        // Prefixes are tried in table order, and the first match ends the search whether its
        // switch is on or not, so a prefix that begins with another listed prefix must come before
        // it or it is never reached. Example: a package starting with NOTIFICATION_PACKAGE_WECHAT,
        // with no earlier match, hits row 2. It reads P_ENABLE_NEW_WECHAT with its default and is
        // sent as ANCS_CATEGORYID_WEIXIN.
        for (int i = 0; i < packages.length; i++) {
            if (packageName.startsWith(packages[i])) {
                if (Boolean.parseBoolean(iBraceletplusHelper.getRunningData(keys[i], defaults[i]))) {
                    Bundle extras = sbn.getNotification().extras;
                    // getCharSequence falls back to "" when the extra is missing or null, so title
                    // and text are never the string "null".
                    sendNotify(categories[i], String.valueOf(extras.getCharSequence(Notification.EXTRA_TITLE, "")),
                            String.valueOf(extras.getCharSequence(Notification.EXTRA_TEXT, "")));
                }
                return;
            }
        }
    }

    private void sendNotify(int type, String title, String content) {
        Log.i(TAG, "sendNotify " + type + " " + title);
        // Each alert gets the current time in milliseconds as its id string. When mService is null
        // the alert is dropped after the log line, and a RemoteException is only printed, not
        // retried.
        if (DupMainActivity.mService == null) {
            return;
        }
        try {
            DupMainActivity.mService.setNotify(String.valueOf(System.currentTimeMillis()), type, title, content);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
