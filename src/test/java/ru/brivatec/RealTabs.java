package ru.brivatec;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric fakes TabHost's tabs (no indicators in the TabWidget); the app's screens hide and badge
 * those indicators. Tests of TabHost screens name these shadows in @Config so that the real TabHost runs.
 */
public final class RealTabs {
    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {}

    @Implements(TabHost.TabSpec.class)
    public static class Spec {}
}
