package com.pribelio.starmagic.paintviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A seek bar over a colour gradient: black, red, yellow, green, cyan, blue, magenta, white, 256
 * steps between two of them. The listener gets the colour at the progress.
 */
public class ColorPickerSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
    private static final int[] COLORS = {Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN,
            Color.CYAN, Color.BLUE, Color.MAGENTA, Color.WHITE};
    private static final int STEPS = 256;
    private ColorSeekbarChangeListener listener;

    public ColorPickerSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 7 segments of 256 steps, so progress runs from 0 to 1791.
        setMax((COLORS.length - 1) * STEPS - 1);
        setOnSeekBarChangeListener(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        ShapeDrawable track = new ShapeDrawable(new RectShape());
        // The gradient spreads the stops evenly across the width, matching the evenly sized
        // progress segments.
        track.getPaint().setShader(new LinearGradient(0, 0, w, 0, COLORS, null, Shader.TileMode.CLAMP));
        setProgressDrawable(track);
    }

    /** The colour at progress, blended between the two gradient stops around it. */
    private static int colorAt(int progress) {
        // The clamp keeps index + 1 inside COLORS.
        int index = Math.max(0, Math.min(COLORS.length - 2, progress / STEPS));
        // E.g. progress 300 gives index 1 (red to yellow) and t = 44/255, about 0.17. Progress 255
        // gives t = 1, the next stop exactly, and 1791 gives white.
        float t = Math.min(1f, (progress - index * STEPS) / (float) (STEPS - 1));
        int from = COLORS[index];
        int to = COLORS[index + 1];
        // The result is always fully opaque.
        return Color.rgb(mix(Color.red(from), Color.red(to), t), mix(Color.green(from), Color.green(to), t),
                mix(Color.blue(from), Color.blue(to), t));
    }

    private static int mix(int from, int to, float t) {
        return Math.round(from + (to - from) * t);
    }

    public void setOnColorSeekbarChangeListener(ColorSeekbarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (listener != null) {
            listener.onColorChanged(seekBar, colorAt(progress), fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.onTrackingStart(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.onTrackingStop(seekBar);
        }
    }

    public interface ColorSeekbarChangeListener {
        void onTrackingStop(SeekBar seekBar);

        void onTrackingStart(SeekBar seekBar);

        void onColorChanged(SeekBar seekBar, int color, boolean fromUser);
    }
}
