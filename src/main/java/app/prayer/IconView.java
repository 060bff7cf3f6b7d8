/*
 * Draws a stroked outline icon from one reused Path, scaled to the view's width, with the kind
 * fixed by the constructor. The AfnonDream constructor gives kind 0, an arch outline in the accent
 * color. The SettingsActivity constructor gives kind 1, a round-capped chevron in the supplied
 * color that mirrors in right-to-left layouts.
 */
package app.prayer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import fr.garroria.tv.AfnonDream;
import fr.garroria.tv.SettingsActivity;

public final class IconView extends View {
    public final int kind;
    public final Paint paint;
    public final Path path;

    public IconView(AfnonDream afnonDream) {
        super(afnonDream);
        this.kind = 0;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint = paint;
        this.path = new Path();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(AfnonDream.accentColor);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        switch (this.kind) {
            case 0:
                // Kind 0 uses a 440-unit grid scaled by width, and y scales by width too. The
                // shape reaches y 580, so a 440 px wide view needs 580 px of height to show it
                // whole.
                float width = getWidth() / 440.0f;
                float f = 2.0f * width;
                Paint paint = this.paint;
                paint.setStrokeWidth(f);
                Path path = this.path;
                path.reset();
                path.moveTo(f, 580.0f * width);
                path.lineTo(f, 230.0f * width);
                // Edges at x = f and the apex at y = f keep the 2-unit stroke, which spreads 1
                // unit each way, inside the view.
                path.cubicTo(f, 120.0f * width, 100.0f * width, 52.0f * width, 220.0f * width, f);
                path.cubicTo(340.0f * width, 52.0f * width, 438.0f * width, 120.0f * width, 438.0f * width, 230.0f * width);
                path.lineTo(438.0f * width, 580.0f * width);
                canvas.drawPath(path, paint);
                return;
            default:
                // Other kinds use a 24-unit grid with a 2.2-unit stroke: points (9,5), (16,12) and
                // (9,19) form a chevron pointing right.
                float width2 = getWidth() / 24.0f;
                Paint paint2 = this.paint;
                paint2.setStrokeWidth(2.2f * width2);
                // In right-to-left layouts the canvas is flipped around the horizontal center, so
                // the chevron points left.
                if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    canvas.scale(-1.0f, 1.0f, getWidth() / 2.0f, 0.0f);
                }
                Path path2 = this.path;
                path2.reset();
                path2.moveTo(width2 * 9.0f, width2 * 5.0f);
                path2.lineTo(16.0f * width2, 12.0f * width2);
                path2.lineTo(width2 * 9.0f, 19.0f * width2);
                canvas.drawPath(path2, paint2);
                return;
        }
    }

    public IconView(SettingsActivity settingsActivity, int i) {
        super(settingsActivity);
        this.kind = 1;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint = paint;
        this.path = new Path();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(i);
    }
}
