/*
 * Inflates R.layout.updatable_grid_view with the application's inflater and checks that it holds a
 * GridView under the updatablelist library's gridView id. It also checks that the app's R
 * constants for that layout and for loading_more equal the ones in the updatablelist and
 * photoviewer R classes.
 */
package com.selrovik.wd2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcePipelineTest {
    @Test
    public void layoutInflatesWithTheIdsTheFirstCommitPinned() {
        View v = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.updatable_grid_view, null);
        assertTrue(v.findViewById(com.selrovik.android.updatablelist.R.id.gridView) instanceof GridView);
        assertEquals(com.selrovik.android.updatablelist.R.layout.updatable_grid_view, R.layout.updatable_grid_view);
        assertEquals(com.selrovik.wd2go.photoviewer.R.string.loading_more, R.string.loading_more);
    }
}
