package com.mivivia.mytunes.host;

import android.app.TabActivity;
import org.robolectric.annotation.Implements;

/** Empty shadow: replaces Robolectric's stub of TabActivity so that the real framework code runs. */
@Implements(TabActivity.class)
public class RealTabActivity extends RealActivityGroup {
}
