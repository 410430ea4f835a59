package com.nordevik.views.zdy;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the real android.widget.TabHost and TabSpec run under Robolectric (named in
 * robolectric.properties): Robolectric's own ShadowTabHost keeps tab indicators out of the TabWidget
 * and selects no first tab.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

    /**
     * Empty body: Robolectric's own TabSpec shadow gives way to this one, so the real TabSpec
     * methods run.
     */
    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec {
    }
}
