package com.mivivia.mytunes.host;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;

/** Empty shadow: replaces Robolectric's stub of TabHost.TabSpec so that the real framework code runs. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
