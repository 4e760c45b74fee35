/*
 * Keeps one text image bitmap per effect and decodes it from the effect's text path only when
 * needed, storing the effect node and type alongside it.
 */
package hl.productor.texture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.pribelio.starmagic.clip.FxThemeU3DEffectEntity;
import hl.productor.fxlib.FxNode;

public class TextOverlay
{
    public boolean loaded;
    public Bitmap cachedBitmap;
    public Bitmap textBitmap;
    public FxNode fx;
    public int type;
    public String textPath;

    /**
     * Creates the overlay when it is null. The bitmap is reloaded only when textWhRatio is
     * positive and the current bitmap is missing, recycled or from another path, and the old
     * bitmap is recycled first. An empty path gives a 2x1 placeholder and stores "", so a later
     * call with "" keeps it. fx and type are refreshed on every call.
     */
    public static TextOverlay updateText(TextOverlay overlay, FxThemeU3DEffectEntity e, FxNode fx)
    {
        if (overlay == null)
        {
            overlay = new TextOverlay();
        }

        if (e.textWhRatio > 0.0f && (
                overlay.textBitmap == null ||
                        overlay.textBitmap.isRecycled() ||
                        overlay.textPath == null ||
                        !overlay.textPath.equals(e.textPath)))
        {
            if (overlay.textBitmap != null && !overlay.textBitmap.isRecycled())
            {
                overlay.textBitmap.recycle();
                overlay.textBitmap = null;
            }
            Bitmap b;
            if (!TextUtils.isEmpty(e.textPath))
            {
                b = BitmapFactory.decodeFile(e.textPath);
                overlay.textPath = e.textPath;
            } else
            {
                // no text image: use a tiny placeholder bitmap
                b = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
                overlay.textPath = "";
            }
            overlay.textBitmap = b;
        }
        overlay.fx = fx;
        overlay.type = e.type;
        return overlay;
    }

}
