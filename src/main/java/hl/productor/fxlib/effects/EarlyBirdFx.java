/*
 * Grades one input frame through a chain of lookups: per-channel curves and a brightness-driven
 * tint from a map texture, a saturation matrix, a radial lookup in a vignette texture, and a final
 * curve. The map and vignette bitmaps are decoded and uploaded in onRender, each with its own
 * pending flag. The loading block runs while either flag is set. With the input in slot 0, the map
 * in slot 1 and the vignette in slot 2, a single quad is drawn.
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

public class EarlyBirdFx extends GlFilter {
    ShaderProgram program = null;
    GlMesh quad = null;
    /**
     * Map texture for slot 1; it holds every curve band the shader reads.
     */
    FxFrame mapTexture = null;
    /**
     * Vignette texture for slot 2, indexed by distance from the centre as x and by channel value
     * as y.
     */
    FxFrame vignetteTexture = null;
    /**
     * Both bitmaps are kept only between failed uploads and are nulled after being recycled.
     */
    Bitmap mapBitmap = null;
    Bitmap vignetteBitmap = null;

    /**
     * Separate flags let one texture finish uploading while the other is still being retried.
     */
    boolean loadMapPending = true;
    boolean loadVignettePending = true;

    public EarlyBirdFx() {
        objectId = 0;
        quad = new GlMesh(2f, 2f);
        String vs = "";
        // The map bands at y 0.125, 0.375, 0.625 and 0.875 are spaced 0.25 apart. Band 0.375 is
        // indexed by the 0.3/0.59/0.11 brightness and mixed half and half before the saturation
        // matrix. d = dot(tc, tc) runs from 0 at the centre to 2 at the corners and is the
        // vignette's x. value = smoothstep(0, 1.25, pow(d, 1.35) / 1.65) is 0 at the centre, where
        // the band-0.625 result wins. At a corner it is about 2.55 / 1.65 ≈ 1.55, clamped to 1,
        // which keeps the vignetted colour. Alpha comes from the input.
        String fs = "uniform sampler2D hltex1;\n"+
                "uniform sampler2D hltex2;\n"+
                "mat3 saturate = mat3(\n"+
                "1.210300,\n"+
                "-0.089700,\n"+
                "-0.091000,\n"+
                "-0.176100,\n"+
                "1.123900,\n"+
                "-0.177400,\n"+
                "-0.034200,\n"+
                "-0.034200,\n"+
                "1.265800);\n"+
                "vec3 rgbPrime = vec3(0.25098, 0.14640522, 0.0); \n"+
                "vec3 desaturate = vec3(0.3, 0.59, 0.11);\n"+
                " \n"+
                "void main(){\n"+
                "vec2 uv=vec2(hlf_texcoord.x,hlf_texcoord.y);\n"+
                "vec4 textureColor = vec4(1, 1, 1, 1);\n"+
                "textureColor = texture2D(hl_images[0], uv);\n"+
                "vec3 texel = textureColor.rgb;\n"+
                "vec2 lookup;\n"+
                "lookup.y = 0.125;\n"+
                "lookup.x = texel.r;\n"+
                "texel.r = texture2D(hl_images[1], lookup).r;\n"+
                "lookup.x = texel.g;\n"+
                "texel.g = texture2D(hl_images[1], lookup).g;\n"+
                "lookup.x = texel.b;\n"+
                "texel.b = texture2D(hl_images[1], lookup).b;\n"+
                "float desaturatedColor;\n"+
                "vec3 result = vec3(1.0,1.0,1.0);\n"+
                "desaturatedColor = dot(desaturate, texel);\n"+
                "\n"+
                "lookup.x = desaturatedColor;\n"+
                "lookup.y = 0.375;\n"+
                "result.r = texture2D(hl_images[1], lookup).r;\n"+
                "lookup.x = desaturatedColor;\n"+
                "result.g = texture2D(hl_images[1], lookup).g;\n"+
                "lookup.x = desaturatedColor;\n"+
                "result.b = texture2D(hl_images[1], lookup).b;\n"+
                "texel = saturate * mix(texel, result, 0.5);\n"+
                "vec2 tc = (2.0 * uv) - 1.0;\n"+
                "float d = dot(tc, tc);\n"+
                "vec3 sampled= vec3(1.0, 1.0, 1.0);\n"+
                "lookup.y = 0.5;\n"+
                "lookup = vec2(d, texel.r);\n"+
                "texel.r = texture2D(hl_images[2], lookup).r;\n"+
                "lookup.y = texel.g;\n"+
                "texel.g = texture2D(hl_images[2], lookup).g;\n"+
                "lookup.y = texel.b;\n"+
                "texel.b  = texture2D(hl_images[2], lookup).b;\n"+
                "float value = smoothstep(0.0, 1.25, pow(d, 1.35)/1.65);\n"+
                "lookup.x = texel.r;\n"+
                "lookup.y = 0.625;\n"+
                "sampled.r = texture2D(hl_images[1], lookup).r;\n"+
                "lookup.x = texel.g;\n"+
                "sampled.g = texture2D(hl_images[1], lookup).g;\n"+
                "lookup.x = texel.b;\n"+
                "sampled.b = texture2D(hl_images[1], lookup).b;\n"+
                "texel = mix(sampled, texel, value);\n"+
                "lookup.x = texel.r;\n"+
                "lookup.y = 0.875;\n"+
                "texel.r = texture2D(hl_images[1], lookup).r;\n"+
                "lookup.x = texel.g;\n"+
                "texel.g = texture2D(hl_images[1], lookup).g;\n"+
                "lookup.x = texel.b;\n"+
                "texel.b = texture2D(hl_images[1], lookup).b;\n"+
                "gl_FragColor = vec4(texel, textureColor.a);\n"+
                "}\n";
        program = new ShaderProgram(vs, fs);
        mapTexture = new FxFrame();
        vignetteTexture = new FxFrame();
        loadMapPending = true;
        loadVignettePending = true;
    }

    @Override
    protected void onRender(float time) {
        program.activate();
        // Both sections run whenever either upload is pending, and each one decodes again only
        // when its bitmap field is null.
        if(loadMapPending || loadVignettePending) {
            if (mapBitmap == null) {

                mapBitmap = BitmapFactory.decodeResource(VideoEditorApplication.getInstance().getResources(), R.drawable.early_bird_curves_overlay_map_blowout_earlybird_map);

            }
            // A successful map upload clears only its own flag, so the vignette retry below still
            // runs on later frames until it succeeds too.
            if(mapTexture.updateFromBitmap(mapBitmap, false)) {
                loadMapPending = false;
                if(!mapBitmap.isRecycled()) {
                    mapBitmap.recycle();
                    mapBitmap = null;
                }
            }

            if(vignetteBitmap == null) {
                vignetteBitmap = BitmapFactory.decodeResource(VideoEditorApplication.getInstance().getResources(),R.drawable.vignette_map);
            }
            if(vignetteTexture.updateFromBitmap(vignetteBitmap, false)) {
                loadVignettePending = false;
                if(!vignetteBitmap.isRecycled()) {
                    vignetteBitmap.recycle();
                    vignetteBitmap = null;
                }
            }
        }

        program.setDuration(duration);
        program.setTime(time);

        // These slot numbers are the hl_images indices the shader samples: 0 for the frame, 1 for
        // the map, 2 for the vignette.
        program.bindTexture(2, vignetteTexture);
        program.bindTexture(1, mapTexture);
        program.bindTexture(0, inputFrames[0]);

        quad.draw();
        program.deactivate();
    }

    /**
     * No keys are handled; every value in the grade is fixed in the shader.
     */
    @Override
    public void setParameter(String key, String value) {

    }
}
