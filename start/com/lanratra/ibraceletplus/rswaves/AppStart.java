/*
 * Builds the whole start on the host and renders it for a person to look at; it asserts nothing.
 * The server, the bracelet service, a nearby bracelet and a fresh GPS position are all set up
 * before the activity is built, because setup() runs its start at once. The test then waits for
 * the weather to reach the bracelet. It lays out and draws the decor view at 1080 by 1920 pixels,
 * which is 360 by 640 dp at the 3× density of xxhdpi, and walks the view tree to print its texts.
 */
package com.lanratra.ibraceletplus.rswaves;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanratra.ibraceletplus.rswaves.main.DupMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the launcher DupMainActivity under Robolectric with the stand-ins of stubs/
 * (the bracelet service bound, the vendor server on this machine, a simulated bracelet nearby,
 * a position for the location service),
 * prints the texts the screen shows and saves a screenshot to target/start.png.
 * Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        HostRun.server();
        HostRun.host();
        HostRun.bracelet().addBracelet("RSWaveS", "C0:11:22:33:44:55", -55);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.55);
        here.setLongitude(114.05);
        // Stamped with the current time, so the location client, which keeps the newest last known
        // position by time, picks this one.
        here.setTime(System.currentTimeMillis());
        Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        DupMainActivity activity = org.robolectric.Robolectric.buildActivity(DupMainActivity.class).setup().get();
        HostRun.waitFor(() -> HostRun.bracelet().weather != null);
        // The message allows for the weather still being null after the wait.
        System.out.println("weather on the bracelet: " + (HostRun.bracelet().weather == null
                ? "none" : HostRun.bracelet().weather.size() + " days"));
        View root = activity.getWindow().getDecorView();
        // Measured and laid out by hand at the exact size before drawing, so every view has a size
        // when draw runs.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("=== screen texts ===");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
