/*
 * Checks which theme DranobexActivity.applyTheme returns for given screen sizes, and that it also
 * records its choice in the static mTheme.
 */
package com.dranobex.paclink.view.activity;

import static org.junit.Assert.assertEquals;

import com.dranobex.paclink.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** DranobexActivity.applyTheme picks the theme by the shorter screen side in dp. */
@RunWith(RobolectricTestRunner.class)
public class ThemeChoiceTest {

    private static void set(Object activity, String name, Object value) throws Exception {
        Field field = DranobexActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(activity, value);
    }

    /** The theme for a screen of the given pixels and density, as onCreate reads them. */
    private static int theme(int width, int height, float density) throws Exception {
        // The activity is only constructed, without onCreate, so its size fields are set by
        // reflection before applyTheme runs.
        DranobexActivity activity = Robolectric.buildActivity(DranobexActivity.class).get();
        set(activity, "mWidth", width);
        set(activity, "mHeight", height);
        set(activity, "mDensity", density);
        return activity.applyTheme();
    }

    @Test
    public void themeFollowsShorterSideInDp() throws Exception {
        // The shorter sides come to 300 dp for small, 1080/3 = 360 for normal, 600 for large and
        // 1600/2 = 800 for extra large.
        assertEquals(R.style.Theme_Small, theme(300, 600, 1));
        assertEquals(R.style.Theme_Normal, theme(1080, 1920, 3));
        assertEquals(DranobexActivity.Themes.normal, DranobexActivity.mTheme);
        assertEquals(R.style.Theme_Large, theme(1280, 600, 1));
        assertEquals(DranobexActivity.Themes.large, DranobexActivity.mTheme);
        assertEquals(R.style.Theme_XLarge, theme(1600, 2560, 2));
        assertEquals(DranobexActivity.Themes.xlarge, DranobexActivity.mTheme);
    }
}
