package com.pribelio.starmagic.util2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.pribelio.starmagic.clip.FxThemeU3DEffectEntity;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.util.FileUtil;

import org.xvideo.videoeditor.database.TextEntity;

import java.io.File;

import lib.text.measure.TextMeasurer;

/**
 * Renders texts into the PNG files the engine draws: a subtitle's text, a theme's title and tail.
 */
public class BitmapSaver {
    /**
     * Text size used for theme titles and tails.
     */
    private static final float TITLE_HEIGHT = 120f;

    /** Draws the text's lines centred into a transparent bitmap of their measured size. */
    private static Bitmap render(String text, float textSize, String font, int color) {
        int[] size = TextMeasurer.measureText(text, textSize, font);
        Bitmap bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
        Paint paint = TextMeasurer.paint(textSize, font);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent;
        // A split limit of -1 keeps trailing empty lines, so a final newline still counts as a
        // line. A null text draws nothing.
        String[] lines = (text == null ? "" : text).split("\n", -1);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < lines.length; i++) {
            // Baselines sit one line height apart below the ascent: ascent -30 and descent 8 put
            // them at 30, 68, 106.
            canvas.drawText(lines[i], size[0] / 2f, i * lineHeight - metrics.ascent, paint);
        }
        return bitmap;
    }

    /**
     * Renders a subtitle at its size, made smaller if it would be wider than the preview, and
     * records the file in {@code subtitleTextPath}.
     */
    public static void saveSubtitle(TextEntity text, int previewWidth) {
        // A size of zero or less falls back to 40.
        float textSize = text.size > 0 ? text.size : 40f;
        int width = TextMeasurer.measureText(text.title, textSize, text.font_type)[0];
        if (previewWidth > 0 && width > previewWidth) {
            // The size is scaled by the width ratio: size 40, width 800 and preview 600 give 30.
            textSize = textSize * previewWidth / width;
        }
        Bitmap bitmap = render(text.title, textSize, text.font_type, text.color);
        // Names are made from the millisecond clock, so two saves in the same millisecond share a
        // path.
        String path = StoragePaths.getSubtitleCacheDir() + "subtitle_" + System.currentTimeMillis() + ".png";
        // If saving fails, the subtitle fields keep their earlier values.
        if (FileUtil.savePngBitmap(bitmap, path, 100, 0)) {
            text.subtitleTextPath = path;
            text.subtitleTextWidth = bitmap.getWidth();
            text.subtitleTextHeight = bitmap.getHeight();
        }
        // The bitmap is recycled either way; only the file is kept.
        bitmap.recycle();
    }

    /** Renders a theme's title (or tail) text in its colour into the theme folder. */
    public static void saveTitleImage(String themePath, FxThemeU3DEffectEntity effect) {
        Bitmap bitmap = render(effect.textTitle, TITLE_HEIGHT, null, effect.textColor);
        // One file per effect type, rewritten on each save.
        String path = themePath + File.separator + "title_" + effect.type + ".png";
        if (FileUtil.savePngBitmap(bitmap, path, 100, 0)) {
            effect.textPath = path;
        }
        bitmap.recycle();
    }
}
