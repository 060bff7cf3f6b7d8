/*
 * Draws the Qibla compass on a 360-by-360 grid scaled to the view's width. The ring, cardinal
 * ticks and fixed top marker are drawn first. An optional north marker is rotated by northBearing,
 * and the needle by needleAngle. The centre cap goes last, unrotated.
 */
package app.prayer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import fr.garroria.tv.PrayerDayActivity;

public final class QiblaCompassView extends View {
    /**
     * Needle rotation in degrees around the centre; Canvas.rotate turns positive values clockwise,
     * so 90 points the needle right.
     */
    public double needleAngle;
    /**
     * NaN hides the north marker; any other value rotates it by that many degrees.
     */
    public double northBearing = Double.NaN;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    public QiblaCompassView(PrayerDayActivity activity) {
        super(activity);
    }

    @Override public final void onDraw(Canvas canvas) {
        // Only width sets the scale, so height is assumed to match; a 540-wide view gives scale
        // 1.5 and an outer radius of 240.
        float scale = getWidth() / 360f;
        canvas.save();
        canvas.scale(scale, scale);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(AppHelpers.themeActive);
        canvas.drawCircle(180, 180, 160, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(0x40EFE7D6);
        canvas.drawCircle(180, 180, 160, paint);
        paint.setStrokeWidth(1.5f);
        paint.setColor(0x1AEFE7D6);
        canvas.drawCircle(180, 180, 120, paint);
        paint.setStrokeWidth(3);
        paint.setColor(0x80EFE7D6);
        // Four ticks from radius 142 to 160 mark the top, bottom, left and right of the ring.
        canvas.drawLine(180, 20, 180, 38, paint);
        canvas.drawLine(180, 322, 180, 340, paint);
        canvas.drawLine(20, 180, 38, 180, paint);
        canvas.drawLine(322, 180, 340, 180, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFEFE7D6);
        path.reset();
        // This triangle is never rotated, marking the top of the dial as the fixed reference.
        path.moveTo(180, 34);
        path.lineTo(170, 56);
        path.lineTo(190, 56);
        path.close();
        canvas.drawPath(path, paint);
        if (!Double.isNaN(northBearing)) {
            canvas.save();
            canvas.rotate((float) northBearing, 180, 180);
            paint.setColor(AppHelpers.themeDark);
            path.reset();
            path.moveTo(180, 66);
            path.lineTo(173, 82);
            path.lineTo(187, 82);
            path.close();
            canvas.drawPath(path, paint);
            canvas.restore();
        }
        canvas.save();
        // The needle runs from the centre to y 30, with a 26-unit square head centred at y 27, all
        // turned by needleAngle.
        canvas.rotate((float) needleAngle, 180, 180);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(AppHelpers.themeLight);
        canvas.drawLine(180, 180, 180, 30, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(167, 14, 193, 40, 3, 3, paint);
        canvas.restore();
        // The centre cap is drawn after the needle's rotation is restored; the final restore
        // undoes the scale.
        paint.setColor(0xFFEFE7D6);
        canvas.drawCircle(180, 180, 10, paint);
        canvas.restore();
    }
}
