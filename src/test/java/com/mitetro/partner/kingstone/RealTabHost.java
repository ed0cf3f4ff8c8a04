package com.mitetro.partner.kingstone;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

// Host configuration: replaces Robolectric's TabHost shadow, which never adds tab indicators,
// so that the framework's real TabHost runs.
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
