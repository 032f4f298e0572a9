package com.mivivia.mytunes.host;

import android.app.ActivityGroup;
import org.robolectric.annotation.Implements;

/** Empty shadow: replaces Robolectric's stub of ActivityGroup so that the real framework code runs. */
@Implements(ActivityGroup.class)
public class RealActivityGroup extends RealActivityParent {
}
