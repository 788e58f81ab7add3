/*
 * Checks DupMainActivity's tab bar and first-start behaviour. The first test reads the title and
 * icon of each of the four tab views and the fragment in flMain, then switches tabs to watch the
 * highlight colour move. The second drains every activity launched at start and then sends a back
 * key.
 */
package com.lanratra.ibraceletplus.rswaves.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.lanratra.ibraceletplus.rswaves.HostRun;
import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.guide.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static String title(TabWidget tabs, int i) {
        // Each tab view holds a tvTitle label and an ivIcon image.
        return ((TextView) tabs.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString();
    }

    private static int colour(TabWidget tabs, int i) {
        return ((TextView) tabs.getChildAt(i).findViewById(R.id.tvTitle)).getCurrentTextColor();
    }

    @Test
    public void showsFourTabsAndColoursTheCurrentOne() throws Exception {
        DupMainActivity activity = HostRun.start().get();
        FragmentTabHost tabHost = activity.findViewById(android.R.id.tabhost);
        TabWidget tabs = tabHost.getTabWidget();
        assertEquals(4, tabs.getChildCount());
        assertEquals("Home", title(tabs, 0));
        assertEquals("Sport", title(tabs, 1));
        assertEquals("Device", title(tabs, 2));
        assertEquals("Me", title(tabs, 3));
        for (int i = 0; i < 4; i++) {
            assertTrue(((android.widget.ImageView) tabs.getChildAt(i).findViewById(R.id.ivIcon)).getDrawable() != null);
        }
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flMain) instanceof FragmentMain);
        // blue marks the current tab's title and grey_dark the others.
        int blue = activity.getResources().getColor(R.color.blue);
        int grey = activity.getResources().getColor(R.color.grey_dark);
        assertEquals(blue, colour(tabs, 0));

        tabHost.setCurrentTab(2);
        HostRun.idle();
        assertEquals(blue, colour(tabs, 2));
        assertEquals(grey, colour(tabs, 0));
        // Tab 2 shows FragmentSetting in flMain.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flMain) instanceof FragmentSetting);
    }

    @Test
    public void firstStartOpensTheGuideBackGoesToTheBackgroundAndMissingAccessOpensTheSetting() throws Exception {
        DupMainActivity activity = HostRun.start().get();
        // Collects action and component of every started intent, so the order of the launches does
        // not matter.
        String opened = "";
        for (Intent intent = shadowOf(activity).getNextStartedActivity(); intent != null;
             intent = shadowOf(activity).getNextStartedActivity()) {
            opened += intent.getAction() + " " + intent.getComponent() + ";";
        }
        // Both the notification listener settings screen and the guide must have been launched at
        // first start.
        assertTrue(opened.contains("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
        assertTrue(opened.contains(GuideActivity.class.getName()));

        // Back must move the task to the background instead of finishing the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
