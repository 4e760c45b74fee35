/*
 * Grades one input frame with three textures uploaded in onRender: an edge texture in slot 1, a
 * gradient texture in slot 2 and a metal texture in slot 3. The shader multiplies the frame by the
 * top half of the slot 1 texture, which can only keep or lower each channel. It then applies
 * per-channel curves and a brightness gradient from the slot 2 texture. Finally the colour goes
 * through two 2-D lookups in the lower half of the slot 1 texture, the second keyed by the metal
 * texture. Each bitmap has its own pending flag and is retried until updateFromBitmap succeeds,
 * and the loading block runs while any flag is set.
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

public class HefeFx extends GlFilter {
    ShaderProgram program = null;
    GlMesh quad = null;
    /**
     * Each texture is bound to the same slot on every frame, even before its upload has succeeded.
     */
    FxFrame edgeTexture = null;
    FxFrame gradientTexture = null;
    FxFrame metalTexture = null;
    Bitmap edgeBitmap = null;
    Bitmap gradientBitmap = null;
    Bitmap metalBitmap = null;

    /**
     * Independent flags let each of the three uploads finish on a different frame.
     */
    boolean loadEdgePending = true;
    boolean loadGradientPending = true;
    boolean loadMetalPending = true;

    public HefeFx() {
        objectId = 0;
        quad = new GlMesh(2f, 2f);
        String vs = "";
        // Sampling the edge texture at y = 0.4961 * uv.y confines the multiply to rows 0 to about
        // 0.5, stretched over the frame. Slot 2 bands at y 0.08333, 0.25 and 0.41666 are spaced
        // one sixth apart and give the red, green and blue curves; y 0.75 is indexed by
        // brightness. Later lookups use y = 0.5 + 0.5 * channel, which stays in the lower half of
        // slot 1. For example, a red of 0.2 reads row 0.6, with x from the gradient sample and
        // then from the metal texture at the same uv.
        String fs = "uniform sampler2D hltex1;\n"+
                "uniform sampler2D hltex2;\n"+
                "void main(){\n"+
                "vec2 uv=vec2(hlf_texcoord.x,hlf_texcoord.y);\n"+
                "vec4 textureColor = vec4(1, 1, 1, 1);\n"+
                "textureColor = texture2D(hl_images[0], uv);\n"+
                "vec3 texel = textureColor.rgb;\n"+
                "vec3 edge = texture2D(hl_images[1], vec2(uv.x,0.4961*uv.y)).rgb;\n"+
                "texel = texel * edge;\n"+
                "texel.r = texture2D(hl_images[2], vec2(texel.r, 0.08333)).r;\n"+
                "texel.g = texture2D(hl_images[2], vec2(texel.g, 0.25)).g;\n"+
                "texel.b = texture2D(hl_images[2], vec2(texel.b, 0.41666)).b;\n"+
                "vec3 luma = vec3(0.30, 0.59, 0.11);\n"+
                "vec3 gradSample = texture2D(hl_images[2], vec2(dot(luma, texel), 0.75)).rgb;\n"+
                "vec3 final = vec3(1.0,1.0,1.0);\n"+
                "final.r = texture2D(hl_images[1], vec2(gradSample.r, 0.5+0.5*texel.r)).r;\n"+
                "final.g = texture2D(hl_images[1], vec2(gradSample.g, 0.5+0.5*texel.g)).g;\n"+
                "final.b = texture2D(hl_images[1], vec2(gradSample.b, 0.5+0.5*texel.b)).b;\n"+
                "vec3 metal = texture2D(hl_images[3], uv).rgb;\n"+
                "vec3 metaled = vec3(1.0,1.0,1.0);\n"+
                "metaled.r = texture2D(hl_images[1], vec2(metal.r, 0.5+0.5*final.r)).r;\n"+
                "metaled.g = texture2D(hl_images[1], vec2(metal.g, 0.5+0.5*final.g)).g;\n"+
                "metaled.b = texture2D(hl_images[1], vec2(metal.b, 0.5+0.5*final.b)).b;\n"+
                "gl_FragColor = vec4(metaled, textureColor.a);\n"+
                "}\n";
        program = new ShaderProgram(vs, fs);
        edgeTexture = new FxFrame();
        gradientTexture = new FxFrame();
        metalTexture = new FxFrame();
        loadEdgePending = true;
        loadGradientPending = true;
        loadMetalPending = true;
    }

    @Override
    protected void onRender(float time) {
        program.activate();
        // Each section decodes only when its bitmap field is null and releases the bitmap after
        // its own successful upload.
        if(loadEdgePending || loadGradientPending || loadMetalPending) {
            if (edgeBitmap == null) {
                edgeBitmap = BitmapFactory.decodeResource(VideoEditorApplication.getInstance().getResources(), R.drawable.edge_burn_hefe_soft_light);
            }
            if(edgeTexture.updateFromBitmap(edgeBitmap, false)) {
                loadEdgePending = false;
                if(!edgeBitmap.isRecycled()) {
                    edgeBitmap.recycle();
                    edgeBitmap = null;
                }
            }

            if(gradientBitmap == null) {
                gradientBitmap = BitmapFactory.decodeResource(VideoEditorApplication.getInstance().getResources(), R.drawable.hefe_map_hefe_gradient_map);
            }
            if(gradientTexture.updateFromBitmap(gradientBitmap, false)) {
                loadGradientPending = false;
                if(!gradientBitmap.isRecycled()) {
                    gradientBitmap.recycle();
                    gradientBitmap = null;
                }
            }

            if(metalBitmap == null) {
                metalBitmap = BitmapFactory.decodeResource(VideoEditorApplication.getInstance().getResources(), R.drawable.hefe_metal);
            }
            if(metalTexture.updateFromBitmap(metalBitmap, false)) {
                loadMetalPending = false;
                if(!metalBitmap.isRecycled()) {
                    metalBitmap.recycle();
                    metalBitmap = null;
                }
            }
        }
        program.setDuration(duration);
        program.setTime(time);

        // Slots 0 to 3 are the hl_images indices the shader samples: frame, edge, gradient and
        // metal.
        program.bindTexture(3, metalTexture);
        program.bindTexture(2, gradientTexture);
        program.bindTexture(1, edgeTexture);
        program.bindTexture(0, inputFrames[0]);
        quad.draw();
        program.deactivate();
    }

    /**
     * No keys are handled; the look is fixed.
     */
    @Override
    public void setParameter(String key, String value) {

    }
}
