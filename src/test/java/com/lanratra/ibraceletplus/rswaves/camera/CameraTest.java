/*
 * Checks bracelet key presses and the Device tab's entries against the camera and wallpaper
 * screens. The @Before step runs the host set-up, stores a bracelet and launches DupMainActivity.
 * It then empties the started-activity queue, so getNextStartedActivity returns only what the test
 * itself causes.
 */
package com.lanratra.ibraceletplus.rswaves.camera;

import static com.lanratra.ibraceletplus.rswaves.HostRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentTabHost;

import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.main.DupMainActivity;
import com.lanratra.ibraceletplus.rswaves.theme.dup.CustomWallpaperActivity;
import com.lanratra.ibraceletplus.rswaves.util.SysUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


import java.io.File;

/** The bracelet's camera keys; the Device tab's camera and custom wallpaper entries. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private DupMainActivity main;

    @Before
    public void start() throws Exception {
        host();
        // Function flag 31 is set and the bracelet stored before DupMainActivity is built, so its
        // first start-up already sees both.
        bracelet().functions[31] = true;
        bindBracelet("Band", "AA:BB:CC:00:00:07");
        main = Robolectric.buildActivity(DupMainActivity.class).setup().get();
        idle();
        // The loop has an empty body: each call removes one queued intent until none remain.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
    }

    /**
     * Clicks the view with this id, runs what the click posted, and returns the next started
     * intent, or null if nothing started.
     */
    private Intent started(int entry) {
        main.findViewById(entry).performClick();
        idle();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void braceletKeysOpenShootAndClose() {
        bracelet().pressKey(0x41);
        Intent opened = shadowOf(main).getNextStartedActivity();
        // The same key can start other activities, so intents are skipped until CameraActivity's.
        // An empty queue gives null, and the loop then throws.
        while (opened.getComponent() == null || !CameraActivity.class.getName().equals(opened.getComponent().getClassName())) {
            opened = shadowOf(main).getNextStartedActivity();
        }
        // Opened by the bracelet key, the intent carries notifyBle false, and phoneMode is still
        // false after the shot. Opened from the Device tab, phoneMode is true while the camera
        // lives.
        assertFalse(opened.getBooleanExtra("notifyBle", true));
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, opened).setup().get();
        assertTrue(receiversNotExported());
        bracelet().pressKey(2);
        idle();
        assertEquals(1, new File(SysUtil.createSDCardDir("/RSWaveS/imgs")).list().length);
        assertFalse(bracelet().phoneMode);
        bracelet().pressKey(0x42);
        idle();
        assertTrue(camera.isFinishing());
    }

    @Test
    public void deviceTabEntriesOpenCameraAndCustomWallpaper() {
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        idle();
        // Tab 2 holds tvCamera. The controller is kept so the camera can be destroyed, after which
        // phoneMode is false again.
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, started(R.id.tvCamera)).setup();
        assertTrue(bracelet().phoneMode);
        camera.pause().stop().destroy();
        assertFalse(bracelet().phoneMode);

        assertEquals(View.VISIBLE, main.findViewById(R.id.rlWallpaper).getVisibility());
        Intent wallpaper = started(R.id.tvDialCustom);
        assertEquals(CustomWallpaperActivity.class.getName(), wallpaper.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(CustomWallpaperActivity.class, wallpaper).setup().get().isFinishing());
    }
}
