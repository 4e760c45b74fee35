package hl.productor.fxlib;

import android.content.Context;

import hl.productor.fxlib.effects.RawShaderFx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Builds effects from the fragment shader scripts kept in res/raw. */
public class FxResourceLoader {

    public RawShaderFx load(Context context, int rawId) {
        try {
            InputStream in = context.getResources().openRawResource(rawId);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return new RawShaderFx(out.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
