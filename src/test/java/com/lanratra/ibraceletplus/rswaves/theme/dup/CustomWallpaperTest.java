/*
 * Exercises CustomWallpaperActivity: picking a cropped picture, choosing from list dialogs the
 * time position, the contents above and below the time and the font colour, and starting
 * OtaWallpaperActivity. Choices are read back through saved from running-data keys stored per
 * bracelet address. The update button is expected to write wallpaper.bin before it starts the
 * transfer screen. Refusals are checked through toasts, dialogs and the absence of a started
 * activity.
 */
package com.lanratra.ibraceletplus.rswaves.theme.dup;

import static com.lanratra.ibraceletplus.rswaves.HostRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.ota.FileImageDecoder;
import com.lanratra.ibraceletplus.rswaves.ota.OtaWallpaperActivity;
import com.lanratra.ibraceletplus.rswaves.pictureselector.GlideEngine;
import com.lanratra.ibraceletplus.rswaves.util.SysUtil;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** The custom wallpaper screen; FileImageDecoder lets setImageURI show the cropped file. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileImageDecoder.class)
public class CustomWallpaperTest {
    private static final String MAC = "AA:BB:CC:00:00:06";
    /**
     * Rebuilt for each test after a bracelet is bound under MAC, whose address ends every saved
     * key.
     */
    private CustomWallpaperActivity screen;

    @Before
    public void open() throws Exception {
        host();
        bindBracelet("Band", MAC);
        screen = Robolectric.buildActivity(CustomWallpaperActivity.class).setup().get();
    }

    /** PictureSelector's result: a width x 240 crop. */
    private Intent cropped(int width) throws Exception {
        File png = new File(screen.getCacheDir(), width + ".png");
        // The width picks the case: 240 is accepted and 200 is refused.
        ImageIO.write(new BufferedImage(width, 240, BufferedImage.TYPE_INT_RGB), "png", png);
        LocalMedia media = new LocalMedia();
        media.setCutPath(png.getPath());
        return PictureSelector.putIntentResult(new ArrayList<>(Arrays.asList(media)));
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Idles after the click so that posted work and dialogs are in place.
        idle();
    }

    private void pick(int row, int item) {
        // Opens the row's list dialog, then clicks the given entry in it.
        click(row);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String saved(String key) {
        // Returns an empty string when the key was never stored.
        return db().getRunningData("WALLPAPER_WATCH_" + key + "-" + MAC, "");
    }

    @Test
    public void chosenPictureIsConvertedAndInstalled() throws Exception {
        click(R.id.civWallpaper);
        IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PictureConfig.CHOOSE_REQUEST, picker.requestCode);
        // Returns a 240-wide crop to the screen as the picker's result.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, cropped(240));
        ImageView grid = new ImageView(screen);
        grid.setLayoutParams(new ViewGroup.LayoutParams(60, 60));
        // Loading the saved file through GlideEngine into a 60 by 60 view proves that the stored
        // path is a readable image.
        GlideEngine.createGlideEngine().loadGridImage(screen, saved("IMG_FILENAME"), grid);
        assertTrue(waitFor(() -> grid.getDrawable() != null));
        pick(R.id.tvTimePos, 0);
        pick(R.id.tvTimeUp, 1);
        pick(R.id.tvTimeBottom, 3);
        pick(R.id.tvFontColor, 6);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) screen.findViewById(R.id.rlWallpaperPanel).getLayoutParams();
        // Time position 0 aligns the panel's bottom with the wallpaper view.
        assertEquals(R.id.civWallpaper, lp.getRules()[RelativeLayout.ALIGN_BOTTOM]);
        assertEquals("Date Heart rate Blue", text(R.id.tvTimeUp) + " " + text(R.id.tvTimeBottom) + " " + text(R.id.tvFontColor));
        // Colour entry 6, shown as Blue, tints the time image opaque blue with SRC_ATOP.
        assertEquals(new PorterDuffColorFilter(0xFF0000FF, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) screen.findViewById(R.id.ivWallpaperTime)).getColorFilter());
        // The list indexes, not the labels, are what gets stored.
        assertEquals("0 1 3 6", saved("TIME_POS") + " " + saved("TIME_ABOVE_CONTENT") + " "
                + saved("TIME_BELOW_CONTENT") + " " + saved("FONT_COLOR_POS"));

        click(R.id.btUpdate);
        // The update starts the transfer screen with the saved picture, below content 3 and the
        // chosen colour as extras.
        Intent ota = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(OtaWallpaperActivity.class.getName(), ota.getComponent().getClassName());
        assertEquals(saved("IMG_FILENAME"), ota.getStringExtra("newFilename"));
        assertEquals(3, ota.getIntExtra("timeBelowContent", 0));
        assertEquals(0xFF0000FF, ota.getIntExtra("fontColor", 0));
        byte[] bin = Files.readAllBytes(new File(SysUtil.createSDCardDir("/RSWaveS/firmware"), "wallpaper.bin").toPath());
        // 240 by 240 pixels at 2 bytes each is 115200 bytes; with 26 more bytes the file is 115226
        // bytes.
        assertEquals(26 + 240 * 240 * 2, bin.length);
        assertEquals(1, bin[16]);
    }

    @Test
    public void cropSmallerThanTheWatchIsRefused() throws Exception {
        screen.onActivityResult(PictureConfig.CHOOSE_REQUEST, Activity.RESULT_OK, cropped(200));
        // A 200-wide crop is refused with a toast, and nothing is stored.
        assertEquals(screen.getString(R.string.Image_Frame_Error), ShadowToast.getTextOfLatestToast());
        assertEquals("", saved("IMG_FILENAME"));
        screen.onActivityResult(PictureConfig.CHOOSE_REQUEST, Activity.RESULT_OK, cropped(240));
        screen.onActivityResult(PictureConfig.CHOOSE_REQUEST, Activity.RESULT_OK, cropped(200));
        // A later refused crop leaves the accepted 240 picture in place, and the update still
        // sends it.
        assertTrue(saved("IMG_FILENAME").endsWith("240.png"));
        click(R.id.btUpdate);
        assertEquals(saved("IMG_FILENAME"), shadowOf(screen).getNextStartedActivityForResult().intent.getStringExtra("newFilename"));
    }

    @Test
    public void sameContentAboveAndBelowIsRefused() {
        pick(R.id.tvTimeUp, 2);
        // The same entry 2 is chosen above and below, so the second choice is refused with a
        // dialog.
        pick(R.id.tvTimeBottom, 2);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(screen.getString(R.string.Show_Same_Error), message.getText().toString());
        // Above keeps 2, and below stays 0 instead of taking the refused value.
        assertEquals("2 0", saved("TIME_ABOVE_CONTENT") + " " + saved("TIME_BELOW_CONTENT"));
    }

    @Test
    public void updateDuringASyncOrWithThePictureGoneIsRefused() throws Exception {
        screen.onActivityResult(PictureConfig.CHOOSE_REQUEST, Activity.RESULT_OK, cropped(240));
        // With the sync flag set to 1, the update is refused with a busy toast and no screen
        // starts.
        db().addRunningData("com.lanratra.ibraceletplus.rswaves.SYNC_PROCESSING", "1");
        click(R.id.btUpdate);
        assertEquals("Device busy", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        db().addRunningData("com.lanratra.ibraceletplus.rswaves.SYNC_PROCESSING", "0");
        // With sync cleared but the stored picture deleted, the update is refused with the
        // wallpaper failure toast.
        new File(saved("IMG_FILENAME")).delete();
        click(R.id.btUpdate);
        assertEquals(screen.getString(R.string.upgrade_new_wallpaper_failure), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }
}
