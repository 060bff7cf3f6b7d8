package app.prayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

/**
 * Small glyph by iconType: 0 network, 1 settings, 2 "Horaires et Qibla" mark, 3 bell, 4 home,
 * 5 favourite star, 6 mosque, 7 radio, 8 play, 9 stop, 10 screen off. The glyphs have no art yet:
 * each type is one solid shape in the view's colour, and the types whose buttons have no text
 * label carry a short word inside. The caller invalidates after changing iconType.
 */
public final class GlyphView extends View {
    /** Word drawn inside the shape, null where the button has its own label. */
    public static final String[] WORDS = {"Wi-Fi", "R\u00e9gl.", null, "Adhan", "Accueil", "Fav", null, null, null, null, null};
    /** Round shape for these types, rounded square for the others. */
    public static final boolean[] ROUND = {false, false, true, false, false, false, false, true, true, false, false};

    /**
     * Index into WORDS and ROUND, so it must stay within 0 to 10, or onDraw throws.
     */
    public int iconType;
    /** Line width on a 24-unit grid; the shape is inset by half of it. */
    public final float stroke;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every draw so that onDraw allocates nothing for the shape.
     */
    public final RectF shape = new RectF();

    public GlyphView(Context context, int iconType, float stroke) {
        super(context);
        this.iconType = iconType;
        this.stroke = stroke;
        paint.setColor(0xFFEFE7D6);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        // stroke is in 24-unit grid units scaled to the shorter side. For example, stroke 2 on a
        // 48 px view gives an inset of 2 / 2 × 48 / 24 = 2 px.
        float inset = stroke / 2f * Math.min(width, height) / 24f;
        shape.set(inset, inset, width - inset, height - inset);
        if (ROUND[iconType]) {
            // The circle is centred on the view, and its diameter is the shorter side of the inset
            // box.
            float side = Math.min(shape.width(), shape.height());
            canvas.drawCircle(width / 2f, height / 2f, side / 2f, paint);
        } else {
            // The corner radius is a quarter of the shorter side, so a 40 px shape has 10 px
            // corners.
            float radius = Math.min(shape.width(), shape.height()) / 4f;
            canvas.drawRoundRect(shape, radius, radius, paint);
        }
        String word = WORDS[iconType];
        if (word != null) {
            // The word takes the light or dark end of the palette, whichever reads on the shape.
            textPaint.setColor(Color.luminance(paint.getColor()) > 0.25f ? AppHelpers.themeActive : 0xFFEFE7D6);
            // The text starts at 45% of the shape height, then shrinks in proportion until it fits
            // 90% of the width.
            textPaint.setTextSize(shape.height() * 0.45f);
            float textWidth = textPaint.measureText(word);
            float room = shape.width() * 0.9f;
            if (textWidth > room) {
                textPaint.setTextSize(textPaint.getTextSize() * room / textWidth);
            }
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // Moving the baseline by half of ascent plus descent centres the glyphs vertically on
            // the view, not just their baseline.
            canvas.drawText(word, width / 2f, height / 2f - (metrics.ascent + metrics.descent) / 2f, textPaint);
        }
    }
}
