/*
 * Draws a pie chart as a Drawable: each value in the data array gets a filled wedge with a thin
 * black outline, sized by its share of the sum. The chart is a square as wide as the smaller side
 * of the given view, placed at the drawable's top-left origin. Wedges are laid out from the start
 * angle, clockwise or counterclockwise, and the colors cycle through the color array.
 */
package com.selrovik.wd2go.ui.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

public class PieChart extends Drawable  {

    /**
     * Only its current width and height are read, on every draw.
     */
    View _view;
    long[] _data_values;
    int[] _color_values;

    Paint _paint;
    /**
     * Degrees, measured as Canvas.drawArc measures them: zero at three o'clock, growing clockwise.
     */
    float _startAngle = 0.0f;
    boolean _clockwise = true;

    public PieChart(View view, long[] data, int[] colorArr, float startAngle,
            boolean clockwise) {
        _view = view;
        _data_values = data;
        _color_values = colorArr;
        _startAngle = startAngle;
        _clockwise = clockwise;

        _paint = new Paint();
    }

    public PieChart(View view, long[] data, int[] defaultColorArr) {
        this(view, data, defaultColorArr, 0.0f, true);
    }

    @Override
    public void draw(Canvas canvas) {
        int w = _view.getWidth();
        int h = _view.getHeight();
        // A 200x120 view gives r = 120, so the chart is a 120x120 square.
        int r = w > h ? h : w;

        RectF rect = new RectF(0, 0, r, r);

        // Get the total value
        long total = 0;
        // Example: {3, 0, 1} sums to 5, because the zero is counted as 1.
        for (long k : _data_values) {
            total += (k == 0) ? 1 : k;
        }

        int color;
        float startAngle = _startAngle;
        float currentAngle;
        float sweepAngle;

        int i = 0;
        // An empty data array draws nothing.
        for (long d : _data_values) {
            // Zero values still get a minimal slice
            if(d == 0){
            	// The total counts a zero value as 1 too, so the slices still sum to the full circle.
            	d = 1;
            }
        	
            // Calc the sweep angle
            sweepAngle = (total == 0) ? 0 : (float) (360 * (d / (double) total));
            if (!_clockwise) {
                // Counterclockwise charts use negative sweeps, so the wedges grow backward from
                // the start angle.
                sweepAngle = (float) (sweepAngle * -1.);
            }
            currentAngle = startAngle + sweepAngle;

            // Colors repeat when there are more values than colors: 5 values and 3 colors use
            // indexes 0, 1, 2, 0, 1. The color array must not be empty, or the modulo throws.
            color = _color_values[(i % _color_values.length)];
            _paint.setColor(color);
            _paint.setAntiAlias(true);
            _paint.setStyle(Style.FILL);
            _paint.setStrokeWidth(0.5f);
            canvas.drawArc(rect, startAngle, sweepAngle, true, _paint);

            // Draw the slice outline
            Paint _paintStroke = new Paint();
            _paintStroke.setAntiAlias(true);
            _paintStroke.setStyle(Style.STROKE);
            _paintStroke.setStrokeJoin(Paint.Join.ROUND);
            _paintStroke.setStrokeCap(Paint.Cap.ROUND);
            _paintStroke.setStrokeWidth(0.5f);
            _paintStroke.setColor(Color.BLACK);
            canvas.drawArc(rect, startAngle, sweepAngle, true, _paintStroke);

            i++;
            // The next wedge starts where this one ended.
            startAngle = currentAngle;
        }
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }
}
