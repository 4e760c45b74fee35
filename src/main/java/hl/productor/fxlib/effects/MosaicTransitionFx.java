/*
 * Switches from the first input frame to the second pixel by pixel, as progress, time divided by
 * duration, passes the red value of a mask texture at that pixel. The mask is sampled with y
 * flipped and no aspect adjustment, so it stretches to the target's shape. Its bitmap is decoded
 * and uploaded in onRender, retried on each frame until updateFromBitmap succeeds, and then
 * recycled.
 */
package hl.productor.fxlib.effects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;

import hl.productor.fxlib.FxFrame;
import hl.productor.fxlib.GlFilter;
import hl.productor.fxlib.GlMesh;
import hl.productor.fxlib.ShaderProgram;

public class MosaicTransitionFx extends GlFilter {
    GlMesh quad;
    ShaderProgram program;
    FxFrame maskTexture;
    Bitmap maskBitmap;

    /**
     * True until the mask reaches the GPU; the constructor sets it and only onRender clears it.
     */
    boolean loadPending;

    public MosaicTransitionFx() {
        quad = null;
        program = null;
        maskTexture = null;
        maskBitmap = null;
        loadPending = true;
        quad = new GlMesh(2.0f, 2.0f);
        String vs = "";
        // At progress 0.25, pixels whose mask value is below 0.25 already show the second frame.
        // At progress 0, d < 0 fails for every non-negative mask value, so the first frame shows
        // everywhere.
        String fs = "void main(){\n" +
                "float t=time;\n" +
                "t=t/duration;\n" +
                "vec2 uv1=hlf_texcoord;\n" +
                "vec2 muv=vec2(uv1.x,1.0-uv1.y);\n" +
                "vec4 color1=texture2D(hl_images[0],uv1);\n" +
                "vec4 color2=texture2D(hl_images[1],uv1);\n" +
                "float d=texture2D(hl_images[2],muv).x;\n" +
                "vec4 color=vec4(0,0,0,1);\n" +
                "if(d<t)\n" +
                "color=color2;\n" +
                "else\n" +
                "color=color1;\n" +
                "gl_FragColor=color;\n" +
                "}\n";
        program = new ShaderProgram(vs, fs);
        maskTexture = new FxFrame();
    }

    @Override
    protected void onRender(float time) {
        program.activate();
        if(loadPending) {
            if (maskBitmap == null) {

                maskBitmap = BitmapFactory.decodeResource(
                        VideoEditorApplication.getInstance().getResources(),
                        R.drawable.mosaics_baiyechuang);

            }
            // If the upload fails, the bitmap is kept so the next frame can retry with it.
            if(maskTexture.updateFromBitmap(maskBitmap, false)) {
                loadPending = false;
                if(!maskBitmap.isRecycled()) {
                    maskBitmap.recycle();
                    maskBitmap = null;
                }
            }

        }
        program.activate();

        program.setDuration(duration);
        program.setTime(time);
        // Slots 0 and 1 are the outgoing and incoming frames, and slot 2 is the mask read as
        // hl_images[2].
        program.bindTexture(0, inputFrames[0]);
        program.bindTexture(1, inputFrames[1]);
        program.bindTexture(2, maskTexture);

        quad.draw();

        program.deactivate();
    }

    @Override
    public void setParameter(String key, String value) {

    }
}
