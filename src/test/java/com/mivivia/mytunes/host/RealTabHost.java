package com.mivivia.mytunes.host;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Empty shadow: replaces Robolectric's stub of TabHost so that the real framework code runs. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
