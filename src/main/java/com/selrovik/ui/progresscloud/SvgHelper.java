package com.selrovik.ui.progresscloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.selrovik.wd2go.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads an SVG resource and collects its paths, scaled to a viewport, so they can be drawn in
 * segments.
 */
public class SvgHelper {
    private static final String TAG = Log.getTag(SvgHelper.class);

    private final List<SvgPath> mPaths = new ArrayList<SvgPath>();
    private final Paint mSourcePaint;
    private SVG mSvg;

    public SvgHelper(Paint sourcePaint) {
        mSourcePaint = sourcePaint;
    }

    public void load(Context context, int svgResource) {
        if (mSvg != null) {
            return;
        }
        try {
            mSvg = SVG.getFromResource(context, svgResource);
            mSvg.setDocumentPreserveAspectRatio(com.caverock.androidsvg.PreserveAspectRatio.UNSCALED);
        } catch (SVGParseException e) {
            Log.e(TAG, "Could not load the svg resource", e);
        }
    }

    /**
     * Renders the document into the given size and returns each path it draws, with its length.
     */
    public List<SvgPath> getPathsForViewport(final int width, final int height) {
        mPaths.clear();
        if (mSvg == null || width <= 0 || height <= 0) {
            return mPaths;
        }
        // The document is drawn unscaled; each path it draws is moved and scaled into the
        // viewport, centred, keeping its aspect.
        RectF viewBox = mSvg.getDocumentViewBox();
        float scale = Math.min(width / viewBox.width(), height / viewBox.height());
        final Matrix fit = new Matrix();
        fit.setTranslate(-viewBox.left, -viewBox.top);
        fit.postScale(scale, scale);
        fit.postTranslate((width - viewBox.width() * scale) / 2.0f, (height - viewBox.height() * scale) / 2.0f);
        final Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            private final Matrix mMatrix = new Matrix();

            @Override
            public int getWidth() {
                return width;
            }

            @Override
            public int getHeight() {
                return height;
            }

            @Override
            public void drawPath(Path path, Paint paint) {
                Path dst = new Path();
                getMatrix(mMatrix);
                mMatrix.postConcat(fit);
                path.transform(mMatrix, dst);
                mPaths.add(new SvgPath(dst, new Paint(mSourcePaint)));
            }
        };
        mSvg.renderToCanvas(canvas);
        return mPaths;
    }

    /**
     * One path of the document: the path itself, a path to draw a segment into, its paint, its
     * measure and length.
     */
    public static class SvgPath {
        public final Path path;
        public final Path renderPath = new Path();
        public final Paint paint;
        public final float length;
        public final PathMeasure measure;

        SvgPath(Path path, Paint paint) {
            this.path = path;
            this.paint = paint;
            measure = new PathMeasure(path, false);
            length = measure.getLength();
        }
    }
}
