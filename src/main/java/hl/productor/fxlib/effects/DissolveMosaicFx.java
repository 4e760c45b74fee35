/*
 * Transitions between two input frames using a grayscale mask: each pixel switches from the first
 * frame to the second once progress, time divided by duration, passes the mask value there. The
 * mask bitmap is decoded and uploaded in onRender and retried on each frame until updateFromBitmap
 * succeeds, then recycled. The shader crops the mask coordinates to the target's aspect ratio, so
 * the pattern keeps its proportions on non-square outputs. The two frames and the mask are bound
 * to slots 0, 1 and 2 before one quad is drawn.
 */
package hl.productor.fxlib.effects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.tool.Logger;

import hl.productor.fxlib.FxFrame;
import hl.productor.fxlib.GlFilter;
import hl.productor.fxlib.GlMesh;
import hl.productor.fxlib.ShaderProgram;

public class DissolveMosaicFx extends GlFilter {
    GlMesh quad;
    ShaderProgram program;
    FxFrame maskTexture;
    Bitmap maskBitmap;

    /**
     * True until the mask upload succeeds; set in the constructor and cleared only in onRender.
     */
    boolean loadPending;

    public DissolveMosaicFx() {
        quad = null;
        program = null;
        maskTexture = null;
        maskBitmap = null;
        loadPending = true;
        quad = new GlMesh(2f, 2f);
        String vs = "";
        // muv flips y before the aspect crop. For a 720x1280 target the ratio is 0.5625, so x from
        // 0 to 1 maps to 0.21875..0.78125 of the mask. For 1920x1080 the ratio 1.778 narrows y to
        // that same span, and a square target uses the whole mask. Only the mask's red channel is
        // read. At t = 0.5, pixels with a mask value below 0.5 show the second frame. A mask value
        // of 1.0 fails d < t while t is at most 1.
        String fs = "" +
                "varying vec2 screenPosition;\n"+
                "void main(){\n"+
                "float t=time;\n"+
                "t=t/duration;\n"+
                "vec2 uv1=hlf_texcoord;\n"+
                "vec2 muv=vec2(uv1.x,1.0-uv1.y);\n"+
                "float width_divide_height = hl_target_size.x / hl_target_size.y;\n"+
                "if(width_divide_height < 1.0){"+
                "muv.x = (muv.x - 0.5) * width_divide_height + 0.5; \n"+
                "}else if(width_divide_height > 1.0){ \n"+
                "muv.y = (muv.y - 0.5) / width_divide_height + 0.5; \n"+
                "}" +
                "vec4 color1=texture2D(hl_images[0],uv1);\n"+
                "vec4 color2=texture2D(hl_images[1],uv1);\n"+
                "float d=texture2D(hl_images[2],muv).x;\n"+
                "vec4 color=vec4(0,0,0,1);\n"+
                "if(d<t)\n"+
                "color=color2;\n"+
                "else\n"+
                "color=color1;\n"+
                "gl_FragColor=color;\n"+
                "}\n";
        program = new ShaderProgram(vs, fs);
        maskTexture = new FxFrame();
    }

    @Override
    protected void onRender(float time) {
        program.activate();
        Logger.logInfo("DissolveMosaic", "DissolveMosaicsEffect OnRender begin!");
        if(loadPending) {
            if (maskBitmap == null) {
                Logger.logInfo("DissolveMosaic", "DissolveMosaicsEffect load datamap begin!");
                maskBitmap = BitmapFactory.decodeResource(VideoEditorApplication.getInstance()
                        .getResources(), R.drawable.dissolve_mosaics_pic);

            }
            // A failed upload leaves the flag and the bitmap in place, so the next frame retries
            // without decoding again.
            if(maskTexture.updateFromBitmap(maskBitmap, false)) {
                Logger.logInfo("DissolveMosaic", "DissolveMosaicsEffect updateFromBitmap success!");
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
        // Slots 0 and 1 are the outgoing and incoming frames, and slot 2 is the mask sampled as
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
