package com.symeria.SoundRacerFree.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets the real TabHost run, with its TabWidget and tab content. */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {
}
