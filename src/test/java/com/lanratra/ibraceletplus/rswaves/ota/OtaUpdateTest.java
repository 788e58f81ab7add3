/*
 * Drives the firmware, watch-face and wallpaper update screens end to end under Robolectric,
 * against the HostRun server and a bound bracelet whose reported versions are set in setUp. Each
 * test starts the main screen and opens an update screen. It then advances the main looper clock
 * with idleFor, or polls with HostRun.waitFor, while the screen downloads, switches the bracelet
 * to update mode and opens a GATT link. connectUpdateMode waits for that link in
 * BluetoothGattSingleton and answers it with a SuotaBracelet, whose received bytes are compared
 * with the file plus its XOR check byte. Outcomes are read from dialog messages, the tvMessage
 * text and the bracelet's state fields.
 */
package com.lanratra.ibraceletplus.rswaves.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTabHost;

import com.lanratra.ibraceletplus.rswaves.HostRun;
import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.main.DupMainActivity;
import com.lanratra.ibraceletplus.rswaves.theme.dup.DialMarketActivity;
import com.lanratra.ibraceletplus.rswaves.util.MD5Util;
import com.lanratra.ibraceletplus.rswaves.util.SysUtil;
import com.lanratra.stubs.server.SuotaBracelet;
import com.sxr.sdk.ble.keepfit.service.SimulatedBracelet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileImageDecoder.class)
public class OtaUpdateTest {
    private static final String MAC = "C4:7C:8D:6A:21:0F";
    private SimulatedBracelet bracelet;

    @Before
    public void setUp() throws Exception {
        HostRun.server();
        HostRun.host();
        HostRun.bindBracelet("RSWaveS", MAC);
        bracelet = HostRun.bracelet();
        // Hardware RSWAVES1 at firmware 101 is what makes Check find RSWAVES1V102 as newer;
        // firmwareAlreadyNewest raises the firmware to 102.
        bracelet.hardVersion = "RSWAVES1";
        bracelet.firVersion = 101;
        bracelet.dialProductType = "KF01";
        bracelet.dialProductId = "01";
        bracelet.functions[25] = true;
        // Cleared so that connectUpdateMode only sees a link opened by the screen under test, and
        // so that the wrong-MD5 test can prove no link was opened.
        BluetoothGattSingleton.setGatt(null);
    }

    private DupMainActivity startMain() {
        // setup runs the activity through create, start and resume; the idle then lets its startup
        // work finish, such as showing the forced update dialog.
        DupMainActivity main = Robolectric.buildActivity(DupMainActivity.class).setup().get();
        HostRun.idle();
        return main;
    }

    private static Intent started(Activity from, Class<?> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Drains the queue of started intents, skipping those with no component or with another
        // class, so earlier starts by the same activity don't get in the way; if the queue runs
        // out, the assertion fails.
        while (intent != null && (intent.getComponent() == null || !screen.getName().equals(intent.getComponent().getClassName()))) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        assertTrue(intent != null);
        return intent;
    }

    private static void idleFor(int seconds) {
        // Advances the paused main looper's clock, running every post that falls due within that
        // many seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String dialogMessage() {
        // Reads only the newest dialog; shown searches all of them.
        return message(ShadowDialog.getLatestDialog());
    }

    private static String message(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        // A dialog without a message view gives an empty string, so comparisons fail instead of
        // throwing.
        return message == null ? "" : message.getText().toString();
    }

    // the bracelet reconnects after the update, so more dialogs may follow the result
    private static boolean shown(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (text.equals(message(dialog))) {
                return true;
            }
        }
        return false;
    }

    private static String text(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tvMessage)).getText().toString();
    }

    // the file as SUOTA sends it: its bytes, then their XOR
    private static byte[] withCheckByte(String path) throws Exception {
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        // The copy is one byte longer and that byte starts at 0, so the loop leaves the XOR of all
        // bytes there; for the bytes 0x0F and 0xF0, the extra byte becomes 0xFF.
        byte[] sent = Arrays.copyOf(bytes, bytes.length + 1);
        for (byte b : bytes) {
            sent[bytes.length] ^= b;
        }
        return sent;
    }

    // the bracelet in update mode: the link up (services found, transfer starts)
    private static SuotaBracelet connectUpdateMode(int blockStatus) throws Exception {
        // Waits for the screen under test to open its link and publish it in the singleton before
        // the peer is attached to it.
        assertTrue(HostRun.waitFor(() -> BluetoothGattSingleton.getGatt() != null));
        SuotaBracelet peer = new SuotaBracelet(BluetoothGattSingleton.getGatt());
        // The status is handed over unchanged: tests pass 0 on success, 0x06 in the failure test
        // and -1 in the disconnect test, which then sees only 240 bytes arrive.
        peer.blockStatus = blockStatus;
        peer.connect();
        HostRun.idle();
        return peer;
    }

    // Check: the bracelet's version, the server's update.json, the dialog asking to update
    private static void checkFindsNewVersion(OtaActivity ota) throws Exception {
        ota.findViewById(R.id.bCheck).performClick();
        TextView server = ota.findViewById(R.id.tvServerVersion);
        // Polls until the server version view shows RSWAVES1V102, the sign that Check has
        // finished.
        assertTrue(HostRun.waitFor(() -> "RSWAVES1V102".equals(server.getText().toString())));
    }

    // from Check to the transfer: dialog, download, update mode, scan
    private SuotaBracelet firmwareUpdate(OtaActivity ota, int blockStatus) throws Exception {
        checkFindsNewVersion(ota);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // deviceMode 1 is how the test sees that the bracelet was switched to update mode after
        // the download.
        assertTrue(HostRun.waitFor(() -> bracelet.deviceMode == 1));
        // download success comes at once; the screen waits 5 s on its looper, not asleep, to let go of the bracelet
        assertTrue(bracelet.connected);
        idleFor(5 + 20); // the scan 20 s after that
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName(MAC.replace(":", ""));
        // The scan result reaches the screen's single registered LE scan callback with RSSI -50
        // and the SuotaBracelet advertisement record, after the device has been named by its
        // address without colons.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(device, -50, SuotaBracelet.ADVERTISEMENT);
        return connectUpdateMode(blockStatus);
    }

    // OtaDialActivity: Check, the download, 2 s later the MD5 check
    private static void downloadDial(OtaDialActivity dial) throws Exception {
        dial.findViewById(R.id.bCheck).performClick();
        String downloaded = dial.getString(R.string.download_new_firmware_version_file_success);
        assertTrue(HostRun.waitFor(() -> downloaded.equals(text(dial))));
        idleFor(2);
    }

    @Test
    public void forcedUpdateDialogOpensFirmwareUpdateInAutomaticMode() throws Exception {
        // force 1 in the bracelet's OTA info makes the main screen open with a dialog whose
        // positive button starts OtaActivity with auto set.
        bracelet.otaInfo = "{\"versionCode\":\"RSWAVES1V102\",\"force\":1}";
        DupMainActivity main = startMain();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HostRun.idle();
        Intent intent = started(main, OtaActivity.class);
        assertTrue(intent.getBooleanExtra("auto", false));

        OtaActivity ota = Robolectric.buildActivity(OtaActivity.class, intent).setup().get();
        // In automatic mode the back arrow is hidden.
        assertEquals(View.INVISIBLE, ota.findViewById(R.id.ivBack).getVisibility());
        // straight on, no question asked: the download starts
        assertTrue(HostRun.waitFor(() -> bracelet.deviceMode == 1));
    }

    @Test
    public void firmwareUpdateTransfersTheNewVersion() throws Exception {
        startMain();
        OtaActivity ota = Robolectric.buildActivity(OtaActivity.class).setup().get();
        assertTrue(HostRun.receiversNotExported());
        SuotaBracelet peer = firmwareUpdate(ota, 0);

        assertTrue(HostRun.waitFor(() -> peer.rebooted));
        assertEquals(100, ((android.widget.ProgressBar) ota.findViewById(R.id.pbOta)).getProgress());
        assertTrue(shown(ota.getString(R.string.upgrade_new_firmware_version_success)));
        // The whole file arrived in order, with its XOR byte appended.
        assertArrayEquals(withCheckByte("stubs/data/fwupdater/RSWAVES1/RSWAVES1V102.bin"), peer.received.toByteArray());
        assertEquals(0x03000000, peer.memDev);
        // The expected values are memDev 0x03000000 and gpioMap 0x05060300, which puts 5, 6 and 3
        // in the top three bytes.
        assertEquals((5 << 24) | (6 << 16) | (3 << 8), peer.gpioMap);
        // After the reboot, the normal bracelet link is up again.
        assertTrue(bracelet.connected);
    }

    @Test
    public void firmwareAlreadyNewest() throws Exception {
        bracelet.firVersion = 102;
        startMain();
        OtaActivity ota = Robolectric.buildActivity(OtaActivity.class).setup().get();
        ota.findViewById(R.id.bCheck).performClick();
        String newest = ota.getString(R.string.cur_firmware_version_is_newest);
        assertTrue(HostRun.waitFor(() -> newest.equals(text(ota))));
        assertEquals(newest, dialogMessage());
    }

    @Test
    public void firmwareDownloadWithoutAnswerShowsTheError() throws Exception {
        startMain();
        OtaActivity ota = Robolectric.buildActivity(OtaActivity.class).setup().get();
        checkFindsNewVersion(ota);
        // The server is stopped only after Check has read the version, so just the download fails;
        // finally restarts it on ports 80 and 8081 even if an assertion fails, leaving it up for
        // later tests.
        HostRun.server().stop();
        try {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            String error = ota.getString(R.string.download_new_firmware_version_file_error);
            assertTrue(HostRun.waitFor(() -> error.equals(text(ota))));
            // deviceMode is still 0, so a failed download never switches the bracelet to update
            // mode.
            assertEquals(0, bracelet.deviceMode);
        } finally {
            HostRun.server().start(80, 8081);
        }
    }

    @Test
    public void failingStatusEndsInTheFailureDialog() throws Exception {
        startMain();
        OtaActivity ota = Robolectric.buildActivity(OtaActivity.class).setup().get();
        // With block status 0x06, the test expects the external memory write error dialog and
        // never the success one.
        firmwareUpdate(ota, 0x06);

        String error = ota.getString(R.string.suota_status_ext_mem_write_err);
        assertTrue(HostRun.waitFor(() -> shown(error)));
        assertTrue(!shown(ota.getString(R.string.upgrade_new_firmware_version_success)));
    }

    @Test
    public void watchFaceFromTheListIsInstalled() throws Exception {
        DupMainActivity main = startMain();
        FragmentTabHost tabHost = main.findViewById(android.R.id.tabhost);
        // Tab 2 is the one that holds the dial market entry.
        tabHost.setCurrentTab(2);
        HostRun.idle();
        main.findViewById(R.id.tvDialMarket).performClick();
        DialMarketActivity market = Robolectric.buildActivity(DialMarketActivity.class, started(main, DialMarketActivity.class)).setup().get();
        LinearLayout list = market.findViewById(R.id.llDialList);
        // Waits for all four rows and for the second row's picture to load, since the click below
        // uses that row.
        assertTrue(HostRun.waitFor(() -> list.getChildCount() == 4
                && ((ImageView) list.getChildAt(1).findViewById(R.id.ivDial)).getDrawable() != null));
        assertEquals("dial2", ((TextView) list.getChildAt(1).findViewById(R.id.tvDialName)).getText().toString());
        list.getChildAt(1).performClick();
        Intent intent = started(market, OtaDialActivity.class);
        assertEquals("dial2.png", intent.getStringExtra("imagefilename"));

        OtaDialActivity dial = Robolectric.buildActivity(OtaDialActivity.class, intent).setup().get();
        assertTrue(HostRun.receiversNotExported());
        downloadDial(dial);
        // dialState is 1 after the MD5 check; the transfer falls due 8 s later, which idleFor(8)
        // reaches.
        assertEquals(1, bracelet.dialState);
        idleFor(8);
        SuotaBracelet peer = connectUpdateMode(0);

        assertTrue(HostRun.waitFor(() -> peer.rebooted));
        assertEquals(dial.getString(R.string.upgrade_new_dial_success), dialogMessage());
        assertArrayEquals(withCheckByte("stubs/data/dialinfo/KF0101/dial2.bin"), peer.received.toByteArray());
    }

    private OtaDialActivity startDial1(String md5) throws Exception {
        startMain();
        // These are the extras a market row would pass, with md5 supplied by the caller so each
        // test decides whether the check passes.
        Intent intent = new Intent()
                .putExtra("domain", "http://download.vendor.example/apps/smartband/keepfit/dialinfo/KF0101/")
                .putExtra("filename", "dial1.bin").putExtra("imagefilename", "dial1.png")
                .putExtra("md5String", md5).putExtra("dialname", "dial1");
        OtaDialActivity dial = Robolectric.buildActivity(OtaDialActivity.class, intent).setup().get();
        downloadDial(dial);
        return dial;
    }

    @Test
    public void watchFaceWithoutConnectionEndsInTheFailureDialog() throws Exception {
        // Passes the real MD5 of dial1.bin, so the check succeeds and only the absent connection
        // can make the install fail.
        OtaDialActivity dial = startDial1(MD5Util.getFileMD5(new File("stubs/data/dialinfo/KF0101/dial1.bin")));
        idleFor(8 + 25); // the transfer starts 8 s later; the bracelet never answers
        assertEquals(dial.getString(R.string.upgrade_new_wallpaper_failure), dialogMessage());
    }

    @Test
    public void watchFaceWithWrongMd5SendsNothing() throws Exception {
        OtaDialActivity dial = startDial1("00000000000000000000000000000000");
        assertEquals(dial.getString(R.string.upgrade_new_wallpaper_failure), text(dial));
        assertEquals(dial.getString(R.string.download_new_firmware_version_file_error), dialogMessage());
        idleFor(10);
        assertEquals(0, bracelet.dialState);
        // Ten seconds on, dialState is still 0 and no link was opened, so nothing was sent.
        assertNull(BluetoothGattSingleton.getGatt());
    }

    private OtaWallpaperActivity startWallpaper(byte[] wallpaper) throws Exception {
        startMain();
        // wallpaper.bin is written before the screen starts, or deleted when null is passed, so
        // the missing-file case can be tested.
        File bin = new File(SysUtil.createSDCardDir("/RSWaveS/firmware"), "wallpaper.bin");
        if (wallpaper == null) {
            bin.delete();
        } else {
            Files.write(bin.toPath(), wallpaper);
        }
        // Sets time position 2 with content 1 above and 0 below; with these, the preview test
        // expects the top overlay visible and the bottom one hidden.
        Intent intent = new Intent()
                .putExtra("newFilename", new File("stubs/data/dialinfo/KF0101/dial3.png").getAbsolutePath())
                .putExtra("timePos", 2).putExtra("timeAboveContent", 1).putExtra("timeBelowContent", 0)
                .putExtra("fontColor", 0xFFFFEB3B);
        OtaWallpaperActivity activity = Robolectric.buildActivity(OtaWallpaperActivity.class, intent).setup().get();
        assertTrue(HostRun.receiversNotExported());
        // One second in, dialState must be 2; nine more seconds pass before the caller looks for
        // the link.
        idleFor(1);
        assertEquals(2, bracelet.dialState);
        idleFor(9);
        return activity;
    }

    @Test
    public void wallpaperIsPreviewedAndInstalled() throws Exception {
        byte[] wallpaper = new byte[700];
        // Seeded, so the same 700 bytes are sent on every run.
        new Random(7).nextBytes(wallpaper);
        OtaWallpaperActivity activity = startWallpaper(wallpaper);
        assertNotNull(((ImageView) activity.findViewById(R.id.civWallpaper)).getDrawable());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivWallpaperTop).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ivWallpaperBottom).getVisibility());
        SuotaBracelet peer = connectUpdateMode(0);

        assertTrue(HostRun.waitFor(() -> peer.rebooted));
        assertEquals(activity.getString(R.string.upgrade_new_wallpaper_success), dialogMessage());
        assertArrayEquals(withCheckByte(SysUtil.createSDCardDir("/RSWaveS/firmware") + "/wallpaper.bin"), peer.received.toByteArray());
    }

    @Test
    public void missingWallpaperFileEndsInTheFailureDialog() throws Exception {
        OtaWallpaperActivity activity = startWallpaper(null);
        assertEquals(activity.getString(R.string.upgrade_new_wallpaper_failure), dialogMessage());
    }

    @Test
    public void disconnectDuringWallpaperTransferEndsInTheFailureDialog() throws Exception {
        OtaWallpaperActivity activity = startWallpaper(new byte[700]);
        SuotaBracelet peer = connectUpdateMode(-1);
        // With block status -1, only the first 240 bytes have arrived when the link is dropped
        // below.
        assertEquals(240, peer.received.size());

        peer.disconnect();
        HostRun.idle();
        assertEquals(activity.getString(R.string.upgrade_new_wallpaper_failure), text(activity));
        // The screen text shows the wallpaper failure, and the dialog names the disconnect.
        assertEquals(activity.getString(R.string.suota_error_disconnected), dialogMessage());
    }
}
