/*
 * Checks which posted notifications and calls NLService forwards to the bracelet bound at startup.
 * App notifications pass only for apps switched on in NotifyActivity. SMS passes once the Device
 * tab's message switch is on. Calls pass only after the call switch has READ_CALL_LOG granted.
 * Each forwarded item is read back from bracelet.notifications.
 */
package com.lanratra.ibraceletplus.rswaves.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import androidx.fragment.app.FragmentTabHost;

import com.lanratra.ibraceletplus.rswaves.HostRun;
import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.main.DupMainActivity;
import com.lanratra.ibraceletplus.rswaves.theme.dup.NotifyActivity;
import com.sxr.sdk.ble.keepfit.service.SimulatedBracelet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NLServiceTest {

    /**
     * The package serves as both package and op package, under notification id 1 and channel im,
     * and the notification is posted for the current user.
     */
    private static StatusBarNotification posted(String pkg, String title, String text) {
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "im")
                .setContentTitle(title).setContentText(text).build();
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification, Process.myUserHandle(), null, 0);
    }

    private static String[] sent(SimulatedBracelet bracelet, int i) {
        // Takes elements 1 to 3 of a recorded entry, which the assertions read as type, title and
        // text.
        return Arrays.copyOfRange(bracelet.notifications.get(i), 1, 4);
    }

    @Test
    public void forwardsSwitchedOnAppsSmsAndCalls() throws Exception {
        HostRun.host();
        // Denied before the main screen starts, so the first ring below is not forwarded.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CALL_LOG);
        HostRun.bindBracelet("Band", "AA:BB:CC:00:00:02");
        DupMainActivity main = Robolectric.buildActivity(DupMainActivity.class).setup().get();
        HostRun.idle();
        SimulatedBracelet bracelet = HostRun.bracelet();
        NLService service = Robolectric.setupService(NLService.class);
        assertTrue(HostRun.receiversNotExported());

        // Only the first package's app is switched on, so the two notifications that follow must
        // be dropped.
        Robolectric.buildActivity(NotifyActivity.class).setup().get().findViewById(R.id.sWechat).performClick();
        service.onNotificationPosted(posted("com.tencent.mm", "Tom", "Hi"));
        service.onNotificationPosted(posted("com.skype.raider", "Ann", "switched off"));
        service.onNotificationPosted(posted("org.example.notes", "Note", "unknown app"));
        assertEquals(1, bracelet.notifications.size());
        // Type 2 marks an app notification.
        assertArrayEquals(new String[]{"2", "Tom", "Hi"}, sent(bracelet, 0));

        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        HostRun.idle();
        main.findViewById(R.id.sMessage).performClick();
        // Type 1 marks an SMS, with the sender in the title slot.
        service.onNotificationPosted(posted("com.android.mms", "555 0100", "See you"));
        assertArrayEquals(new String[]{"1", "555 0100", "See you"}, sent(bracelet, 1));

        // calls are heard once READ_CALL_LOG is granted from the Device tab's call switch
        main.findViewById(R.id.sCall).performClick();
        TelephonyManager telephony = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        // Still two: the ringing call was ignored while the permission was denied.
        assertEquals(2, bracelet.notifications.size());
        // Back to idle, so the next ring is a fresh state change.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        // Hands the grant to the fragment shown in flMain, as the system would after its request.
        main.getSupportFragmentManager().findFragmentById(R.id.flMain).onRequestPermissionsResult(0,
                new String[]{Manifest.permission.READ_CALL_LOG}, new int[]{PackageManager.PERMISSION_GRANTED});
        HostRun.idle();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        // Type 0 marks a call, with the number as both title and text.
        assertArrayEquals(new String[]{"0", "5550100", "5550100"}, sent(bracelet, 2));
    }
}
