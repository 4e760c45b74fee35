/*
 * Applies a colour grade to a single input frame in one full-screen pass: a fragment shader remaps
 * each pixel through several bands of a lookup texture, with a saturation matrix and a radial
 * blend in between. The lookup bitmap is decoded from resources and uploaded inside onRender, not
 * in the constructor. The upload is retried on each frame until updateFromBitmap reports success,
 * after which the bitmap is recycled. onRender then binds the input frame to slot 0 and the lookup
 * texture to slot 1, and draws one quad between activate and deactivate.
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

public class BrannanBlowoutFx extends GlFilter {
    ShaderProgram program = null;
    GlMesh quad = null;
    FxFrame lookupTexture = null;
    /**
     * Decoded bitmap held between frames only while the upload keeps failing, so a retry reuses it
     * instead of decoding again; nulled once recycled.
     */
    Bitmap lookupBitmap = null;

    /**
     * Stays true until the lookup texture has been filled; after that, onRender no longer touches
     * the bitmap or the resources.
     */
    boolean loadPending = true;

    public BrannanBlowoutFx() {
        objectId = 0;
        quad = new GlMesh(2.0f, 2.0f);
        String vs = "";
        // The y values 0.1, 0.3, 0.5, 0.7 and 0.9 are spaced 0.2 apart, so each pass reads its own
        // band, with the channel value in 0..1 as x. tc maps uv to -1..1, so d = dot(tc, tc) is 0
        // at the centre and 2 at the corners. smoothstep(0, 1, d) favours the band-0.3 result near
        // the centre and keeps the saturated texel once d reaches 1. For example, uv (0.75, 0.5)
        // gives d 0.25 and weight 0.15625. The band-0.7 pass is indexed by brightness and mixed
        // half and half. Alpha comes unchanged from the input.
        String fs = "" +
                "uniform sampler2D hltex1;\n"+
                "uniform sampler2D hltex2;\n"+
                "mat3 saturateMatrix = mat3(\n"+
                "1.105150,\n"+
                "-0.044850,\n"+
                "-0.046000,\n"+
                "-0.088050,\n"+
                "1.061950,\n"+
                "-0.089200,\n"+
                "-0.017100,\n"+
                "-0.017100,\n"+
                "1.132900);\n"+
                " \n"+
                "vec3 luma = vec3(0.3, 0.59, 0.11);\n"+
                "\n"+
                "void main(){\n"+
                "vec2 uv=vec2(hlf_texcoord.x,hlf_texcoord.y);\n"+
                "vec4 textureColor = vec4(1, 1, 1, 1);\n"+
                "textureColor = texture2D(hl_images[0], uv);\n"+
                "vec3 texel = textureColor.rgb;\n"+
                "vec2 lookup;\n"+
                "lookup.y = 0.1;\n"+
                "lookup.x = texel.r;\n"+
                "texel.r = texture2D(hl_images[1], lookup).r;\n"+
                "lookup.x = texel.g;\n"+
                "texel.g = texture2D(hl_images[1], lookup).g;\n"+
                "lookup.x = texel.b;\n"+
                "texel.b = texture2D(hl_images[1], lookup).b;\n"+
                "texel = saturateMatrix * texel;\n"+
                "\n"+
                "vec2 tc = (2.0 * uv) - 1.0;\n"+
                "float d = dot(tc, tc);\n"+
                "vec3 sampled= vec3(1.0, 1.0, 1.0);\n"+
                "lookup.y = 0.3;\n"+
                "lookup.x = texel.r;\n"+
                "sampled.r = texture2D(hl_images[1], lookup).r;\n"+
                "lookup.x = texel.g;\n"+
                "sampled.g = texture2D(hl_images[1], lookup).g;\n"+
                "lookup.x = texel.b;\n"+
                "sampled.b = texture2D(hl_images[1], lookup).b;\n"+
                "float value = smoothstep(0.0, 1.0, d);\n"+
                "texel = mix(sampled, texel, value);\n"+
                "\n"+
                "lookup.x = texel.r;\n"+
                "lookup.y = 0.5;\n"+
                "texel.r = texture2D(hl_images[1], lookup).r;\n"+
                "lookup.x = texel.g;\n"+
                "texel.g = texture2D(hl_images[1], lookup).g;\n"+
                "lookup.x = texel.b;\n"+
                "texel.b = texture2D(hl_images[1], lookup).b;\n"+
                "\n"+
                "lookup.x = dot(texel, luma);\n"+
                "lookup.y = 0.7;\n"+
                "texel.r = mix(texture2D(hl_images[1], lookup).r, texel.r, 0.5);\n"+
                "texel.g = mix(texture2D(hl_images[1], lookup).g, texel.g, 0.5);\n"+
                "texel.b = mix(texture2D(hl_images[1], lookup).b, texel.b, 0.5);\n"+
                "\n"+
                "lookup.x = texel.r;\n"+
                "lookup.y = 0.9;\n"+
                "texel.r = texture2D(hl_images[1], lookup).r;\n"+
                "lookup.x = texel.g;\n"+
                "texel.g = texture2D(hl_images[1], lookup).g;\n"+
                "lookup.x = texel.b;\n"+
                "texel.b = texture2D(hl_images[1], lookup).b;\n"+
                "gl_FragColor = vec4(texel, textureColor.a);\n"+
                "}\n";
        program = new ShaderProgram(vs, fs);
        lookupTexture = new FxFrame();
        loadPending = true;
    }

    @Override
    protected void onRender(float time) {
        program.activate();
        // The lookup texture upload is retried on every frame until it succeeds
        if (loadPending)
        {
            // Decode only when no bitmap is left over from an earlier failed attempt.
            if (lookupBitmap == null) {
                lookupBitmap = BitmapFactory.decodeResource(VideoEditorApplication.getInstance().getResources(), R.drawable.brannan_process_brannan_blowout_contrast_luma_screen);
            }

            // On success the flag drops and the CPU-side copy is released; on failure both stay,
            // so the next frame retries with the same bitmap.
            if (lookupTexture.updateFromBitmap(lookupBitmap, false))
            {
                loadPending = false;
                // If the bitmap is already recycled, the recycle call is skipped and the field
                // keeps its reference.
                if (!lookupBitmap.isRecycled()) {
                    lookupBitmap.recycle();
                    lookupBitmap = null;
                }
            }
        }

        program.setDuration(duration);
        program.setTime(time);

        // Slot numbers are the hl_images indices the shader reads. The lookup texture is bound
        // even on frames where its upload has not yet succeeded.
        program.bindTexture(1, lookupTexture);
        program.bindTexture(0, inputFrames[0]);

        quad.draw();
        program.deactivate();
    }

    /**
     * No keys are handled, so the grade cannot be tuned from outside.
     */
    @Override
    public void setParameter(String key, String value) {

    }
}
