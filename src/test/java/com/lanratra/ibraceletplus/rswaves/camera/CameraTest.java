package com.lanratra.ibraceletplus.rswaves.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentTabHost;

import com.lanratra.ibraceletplus.rswaves.HostRun;
import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.main.DupMainActivity;
import com.lanratra.ibraceletplus.rswaves.ota.FileImageDecoder;
import com.lanratra.ibraceletplus.rswaves.theme.dup.CustomWallpaperActivity;
import com.lanratra.ibraceletplus.rswaves.util.SysUtil;
import com.sxr.sdk.ble.keepfit.service.SimulatedBracelet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

/** J7 camera keys, J18 camera and custom wallpaper entries; same config as CustomWallpaperTest (one sandbox loads native-lib). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileImageDecoder.class)
public class CameraTest {
    private SimulatedBracelet bracelet;
    private DupMainActivity main;

    @Before
    public void start() throws Exception {
        HostRun.host();
        bracelet = HostRun.bracelet();
        bracelet.functions[31] = true;
        HostRun.bindBracelet("Band", "AA:BB:CC:00:00:07");
        main = Robolectric.buildActivity(DupMainActivity.class).setup().get();
        HostRun.idle();
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
    }

    @Test
    public void braceletKeysOpenShootAndClose() {
        bracelet.pressKey(0x41);
        Intent intent = shadowOf(main).getNextStartedActivity();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        bracelet.pressKey(2);
        HostRun.idle();
        assertEquals(1, new File(SysUtil.createSDCardDir("/RSWaveS/imgs")).list().length);
        assertFalse(bracelet.phoneMode);
        bracelet.pressKey(0x42);
        HostRun.idle();
        assertTrue(camera.isFinishing());
    }

    private Intent started(int entry) {
        main.findViewById(entry).performClick();
        HostRun.idle();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void deviceTabEntriesOpenCameraAndCustomWallpaper() {
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        HostRun.idle();
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, started(R.id.tvCamera)).setup();
        assertTrue(bracelet.phoneMode);
        camera.pause().stop().destroy();
        assertFalse(bracelet.phoneMode);

        assertEquals(View.VISIBLE, main.findViewById(R.id.rlWallpaper).getVisibility());
        Intent wallpaper = started(R.id.tvDialCustom);
        assertEquals(CustomWallpaperActivity.class.getName(), wallpaper.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(CustomWallpaperActivity.class, wallpaper).setup().get().isFinishing());
    }
}
