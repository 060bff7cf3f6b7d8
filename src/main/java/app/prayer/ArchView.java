/*
 * Draws an arch-shaped tile background: a filled outline, an inner highlight line and an outer
 * border whose colour and width follow focusLevel. The paths are built in a 600-unit-wide design
 * space scaled to the view width, so the shape keeps its proportions at any size.
 */
package app.prayer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public final class ArchView extends View
{
    public final Paint fillPaint;
    public final Paint strokePaint;
    public final Paint highlightPaint;
    public final Path outlinePath;
    public final Path innerPath;

    /**
     * 0 is normal, and 1 and 2 give stronger borders; any other value draws like 0. Setting this
     * field does not redraw by itself, so the view needs invalidate().
     */
    public int focusLevel = 0;

    public ArchView(PrayerActivity context)
    {
        super(context);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePath = new Path();
        innerPath = new Path();

        fillPaint.setColor(AppHelpers.themeMid);
        strokePaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setColor(AppHelpers.themeLine);
        highlightPaint.setStrokeWidth(1.5f * DisplayScale.scale);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Example: w = 300 gives unit 0.5, so the apex sits at (150, 0) and the straight sides run
        // from y = 165 down to y = 450.
        float unit = w / 600f;

        outlinePath.reset();
        outlinePath.moveTo(0 * unit, 900 * unit);
        outlinePath.lineTo(0 * unit, 330 * unit);

        outlinePath.cubicTo(0 * unit, 170 * unit,
                140 * unit, 70 * unit,
                300 * unit, 0 * unit);

        outlinePath.cubicTo(460 * unit, 70 * unit,
                600 * unit, 170 * unit,
                600 * unit, 330 * unit);

        outlinePath.lineTo(600 * unit, 900 * unit);
        outlinePath.close();

        // The inner line runs 18 units inside the outline and is left open, so it draws as one
        // highlight curve, not a closed shape.
        innerPath.reset();
        innerPath.moveTo(18 * unit, 900 * unit);
        innerPath.lineTo(18 * unit, 334 * unit);

        innerPath.cubicTo(18 * unit, 184 * unit,
                150 * unit, 92 * unit,
                300 * unit, 22 * unit);

        innerPath.cubicTo(450 * unit, 92 * unit,
                582 * unit, 184 * unit,
                582 * unit, 334 * unit);

        innerPath.lineTo(582 * unit, 900 * unit);
    }

    @Override
    public final void onDraw(Canvas canvas)
    {
        // The stroke is set on every frame because one Paint serves all three focus levels.
        if(focusLevel == 2)
        {
            strokePaint.setColor(AppHelpers.themeSoft);
            strokePaint.setStrokeWidth(6f * DisplayScale.scale);
        } else if(focusLevel == 1)
        {
            strokePaint.setColor(0xFFEFE7D6);
            strokePaint.setStrokeWidth(5f * DisplayScale.scale);
        }
        else
        {
            strokePaint.setColor(AppHelpers.themeLight);
            strokePaint.setStrokeWidth(3f * DisplayScale.scale);
        }

        // The fill is drawn first, then the inner highlight, then the border on top so it covers
        // the fill's edge.
        canvas.drawPath(outlinePath, fillPaint);
        canvas.drawPath(innerPath, highlightPaint);
        canvas.drawPath(outlinePath, strokePaint);
    }
}
