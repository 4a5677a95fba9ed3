/*
 * Loads the cloud drawing from raw resources and checks that the path lengths returned for a
 * viewport grow in proportion to its size. The larger viewport's first path should be five times
 * the smaller one's.
 */
package com.selrovik.ui.progresscloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SvgHelperTest {

    @Test
    public void cloudPathsScaleWithTheViewport() {
        SvgHelper svg = new SvgHelper(new Paint());
        svg.load(RuntimeEnvironment.getApplication(), R.raw.cloud);
        List<SvgHelper.SvgPath> small = svg.getPathsForViewport(64, 40);
        // A viewport yields at least one path, so get(0) is safe for both sizes.
        assertFalse(small.isEmpty());
        float smallLength = small.get(0).length;
        // 320 x 400 fits the 64 x 40 cloud five times over (the width decides).
        List<SvgHelper.SvgPath> large = svg.getPathsForViewport(320, 400);
        // A tolerance of 1% of the small length absorbs float rounding in measuring the paths.
        assertEquals(smallLength * 5, large.get(0).length, smallLength * 0.01);
    }
}
