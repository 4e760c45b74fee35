/*
 * Draws a subtitle through a SubtitleTheme that setParameter loads from a u3dPath string via
 * FxManager. The other string parameters are parsed into position, rotation, scale, fade and
 * editor-time fields. onRender pushes these, together with a surface size that static fields share
 * across all instances, into the theme before rendering it. Nothing is drawn until a u3dPath has
 * produced a non-null theme.
 */
package hl.productor.fxlib.effects;

import android.graphics.Bitmap;

import com.pribelio.starmagic.filter.FxManager;
import com.pribelio.starmagic.slideshow.activity.ConfigFxActivity;
import com.pribelio.starmagic.tool.Logger;

import hl.productor.fxlib.FxFrame;
import hl.productor.fxlib.GlFilter;
import hl.productor.texture.SubtitleTheme;

public class SubtitleFx extends GlFilter {
    private SubtitleTheme theme = null;
    /**
     * Static, so each constructor call or setSurfaceSize call changes the size for every instance;
     * the latest call wins.
     */
    static int surfaceWidth;
    static int surfaceHeight;

    public String u3dPath;
    public float editorTime;


    Bitmap bitmap = null;
    /**
     * Bound to slot 0 of the theme on every rendered frame.
     */
    FxFrame texture = null;

    /**
     * Set by setParameter whenever a value actually changes, and cleared by onRender.
     */
    boolean dirty = false;
    float textPosX = 0;
    float textPosY = 0;
    float rotation = 0;
    float scale = 0;
    /**
     * Only the value 1 enables fade mode, and only while the overlay is shown; any other value
     * renders with fade off.
     */
    int fadeShow = 0;

    float startTime = 0;

    /**
     * The surface size passed here overwrites the shared static size for all existing instances.
     */
    public SubtitleFx(int w, int h) {
        SubtitleFx.setSurfaceSize(w, h);
        texture = new FxFrame();
    }

    public static void setSurfaceSize(int w, int h) {
        SubtitleFx.surfaceWidth = w;
        SubtitleFx.surfaceHeight = h;
    }

    void clearDirty() {
        dirty = false;
    }

    @Override
    protected void onRender(float time) {
        if(this.theme == null) {
            Logger.logInfo("SubtitleByStyle", "getSubtitleFxFromU3dPath() theme==null");
            return;
        }

        // Mode 3 matches the mode passed to FxManager.loadSubtitleFx when the theme is loaded.
        theme.setMode(3);

        theme.setSurfaceSize(SubtitleFx.surfaceWidth, SubtitleFx.surfaceHeight);
        theme.setDuration(duration);
        theme.setRotation(rotation);
        theme.setPosition(textPosX, textPosY);
        theme.setScale(scale);
        theme.bindTexture(0, texture);

        if (dirty) {
            clearDirty();
        }

        // While editing with fade enabled, the subtitle follows the editor's time instead of the render time
        if(ConfigFxActivity.showFxOverlay && fadeShow == 1) {
            theme.setFadeMode(true);
            theme.render(editorTime);
        }else{
            theme.setFadeMode(false);
            theme.render(time);
        }
    }

    @Override
    public void setParameter(String key, String value) {
        // Each numeric branch parses value and updates its field only when the result differs.
        // Float.parseFloat throws NumberFormatException for non-numeric text and
        // NullPointerException for null.
        if (key == "u3dPath") {
            if (u3dPath != value) {
                u3dPath = value;
                dirty = true;

                // The old theme is replaced. If this returns null, onRender logs and draws nothing
                // until another path is set.
                this.theme = FxManager.loadSubtitleFx(u3dPath, 3);
            }
        } else if (key == "editorTime") {
            if(editorTime != Float.parseFloat(value))
            {
                editorTime = Float.parseFloat(value);
                dirty = true;
            }
        } else if (key == "rotation") {
            if(rotation != Float.parseFloat(value))
            {
                rotation = Float.parseFloat(value);
                dirty = true;
            }
        } else if (key == "textPosX") {
            float nTemp = Float.parseFloat(value);
            if(textPosX != nTemp)
            {
                textPosX = nTemp;
                dirty = true;
            }
        } else if (key == "textPosY") {
            float nTemp = Float.parseFloat(value);
            if(textPosY != nTemp)
            {
                textPosY = nTemp;
                dirty = true;
            }
        } else if (key == "scale") {
            if(scale != Float.parseFloat(value))
            {
                scale = Float.parseFloat(value);
                dirty = true;
            }
        } else if (key == "isFadeShow") {
            // Integer.parseInt rejects decimal text such as "1.0", so this value must be sent as a
            // plain integer.
            if(fadeShow != Integer.parseInt(value))
            {
                fadeShow = Integer.parseInt(value);
                dirty = true;
            }
        }else if (key == "startTime") {
            if(startTime != Float.parseFloat(value))
            {
                startTime = Float.parseFloat(value);
                dirty = true;
            }
        }
    }
}
