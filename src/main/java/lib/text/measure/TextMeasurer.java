package lib.text.measure;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.io.File;

/**
 * Measures a text as the subtitle renderer draws it.
 */
public class TextMeasurer {
    /** The typeface of a font file path; the default for anything else. */
    public static Typeface typeface(String font) {
        // A missing file, or one the platform cannot load, falls back to the default typeface
        // instead of failing.
        if (font != null && new File(font).isFile()) {
            try {
                return Typeface.createFromFile(font);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return Typeface.DEFAULT;
    }

    public static Paint paint(float textSize, String font) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setTypeface(typeface(font));
        return paint;
    }

    /** {width, height} of the text's lines at this size and font. */
    public static int[] measureText(String text, float textSize, String font) {
        Paint paint = paint(textSize, font);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Splitting with limit -1 keeps trailing empty lines, so "a\n" counts as two lines of
        // height. A null text measures as one empty line.
        String[] lines = (text == null ? "" : text).split("\n", -1);
        float width = 0;
        for (String line : lines) {
            width = Math.max(width, paint.measureText(line));
        }
        // Ascent is negative, so descent minus ascent is one line's height, rounded up. For
        // example, ascent -37.1 and descent 9.8 give 47.
        int lineHeight = (int) Math.ceil(metrics.descent - metrics.ascent);
        // Both sizes are at least 1, so an empty text still gives a 1x1 box.
        return new int[]{Math.max(1, (int) Math.ceil(width)), Math.max(1, lineHeight * lines.length)};
    }
}
