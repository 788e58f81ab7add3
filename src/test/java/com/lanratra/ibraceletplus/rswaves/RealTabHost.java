/*
 * Registered as a shadow, it supplies no methods of its own, so TabHost calls run the real
 * framework code.
 */
package com.lanratra.ibraceletplus.rswaves;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps its tabs apart from the real TabWidget, so a phone's
 * FragmentTabHost behaviour (indicators, current tab view) is lost; this shadow lets the real
 * TabHost code run, as on the phone.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * An empty TabSpec shadow, so TabSpec also runs its real code.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
