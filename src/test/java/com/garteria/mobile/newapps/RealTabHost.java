package com.garteria.mobile.newapps;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow calls the tab listener for any index, where the framework
 * ignores an index outside the tabs (AppMainTabActivity calls setCurrentTab(-3) before adding its
 * tab). AppTestBase declares these in @Config(shadows): they replace Robolectric's TabHost and TabSpec
 * shadows and let the framework's own classes run.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
