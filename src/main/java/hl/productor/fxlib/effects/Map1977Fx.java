/*
 * Applies per-channel tone curves to one input frame. The shader replaces red, green and blue with
 * values read from three bands of a map texture, at y 0.16666, 0.5 and 0.83333 (one third apart),
 * using each channel value as x. The map bitmap is decoded and uploaded in onRender, retried on
 * each frame until updateFromBitmap succeeds, and then recycled. The map is bound to slot 1 and
 * the input to slot 0 before one quad is drawn.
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

public class Map1977Fx extends GlFilter {
    ShaderProgram program = null;
    GlMesh quad = null;
    FxFrame mapTexture = null;
    Bitmap mapBitmap = null;

    /**
     * Cleared only after a successful upload; while it is true, each frame retries.
     */
    boolean loadPending = true;

    public Map1977Fx() {
        objectId = 0;
        quad = new GlMesh(2.0f, 2.0f);
        String vs = "";
        // For example, an input red of 0.4 becomes the red channel of the map pixel at (0.4,
        // 0.16666), and alpha passes through unchanged.
        String fs = "" +
                "uniform sampler2D hltex1;\n" +
                "uniform sampler2D hltex2;\n" +
                "void main(){\n" +
                "vec2 uv=vec2(hlf_texcoord.x,hlf_texcoord.y);\n" +
                "vec4 textureColor = vec4(1, 1, 1, 1);\n" +
                "textureColor = texture2D(hl_images[0], uv);\n" +
                "float rValue = texture2D(hl_images[1], vec2(textureColor.r, 0.16666)).r;\n" +
                "float gValue = texture2D(hl_images[1], vec2(textureColor.g, 0.5)).g;\n" +
                "float bValue = texture2D(hl_images[1], vec2(textureColor.b, 0.83333)).b;\n" +
                "gl_FragColor = vec4(rValue, gValue, bValue, textureColor.a);\n" +
                "}\n";
        program = new ShaderProgram(vs, fs);
        mapTexture = new FxFrame();
        loadPending = true;
    }

    @Override
    protected void onRender(float time) {
        program.activate();
        if (loadPending) {
            if (mapBitmap == null) {

                mapBitmap = BitmapFactory.decodeResource(
                        VideoEditorApplication.getInstance().getResources(),
                        R.drawable.map_1977);

            }
            // On failure the decoded bitmap stays in mapBitmap, so the next frame retries without
            // decoding again.
            if (mapTexture.updateFromBitmap(mapBitmap, false)) {
                loadPending = false;
                if (!mapBitmap.isRecycled()) {
                    mapBitmap.recycle();
                    mapBitmap = null;
                }
            }

        }

        program.setDuration(duration);
        program.setTime(time);

        program.bindTexture(1, mapTexture);
        program.bindTexture(0, inputFrames[0]);

        quad.draw();
        program.deactivate();
    }

    /**
     * No keys are handled.
     */
    @Override
    public void setParameter(String key, String value) {

    }
}
