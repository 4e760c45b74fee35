/*
 * Decodes an image file at path into a Bitmap, choosing sample size and pixel format from type and
 * screen size, then uploads it once as a GLES 2.0 texture and frees the bitmap. loadBitmap must
 * run before uploadTexture, which needs a current GL context. release only queues the texture id
 * in the static pendingTextures list shared by all instances, and deletePendingTextures later
 * deletes every queued id in one call.
 */
package hl.productor.texture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.image.BitmapProcessor;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.util.DeviceUtil;
import com.pribelio.starmagic.util.SystemRuntimeInfo;
import hl.productor.fxlib.MediaPin;

import java.util.Vector;

public class BitmapTexture
{
    public int index = -1;
    public String path = "";
    /**
     * Used for both S and T wrap parameters, so set it before uploadTexture.
     */
    public int wrapMode = GLES20.GL_CLAMP_TO_EDGE;
    public Bitmap bitmap = null;
    /**
     * Stays -1 until uploadTexture generates a texture, and that test keeps a second upload from
     * happening.
     */
    int textureId = -1;

    static Vector pendingTextures = new Vector();
    static int liveBitmapCount = 0;
    static String logTag = "FxTexture";

    /**
     * Set by loadBitmap and read by release to decide whether liveBitmapCount is decremented.
     */
    int type = 0;

    /**
     * Types 2 and 3 decode against screen size. Any other type, or an exception in that branch,
     * falls through to the generic path below, which samples by MediaPin.calcSampleSize and
     * retries a plain decode on failure.
     */
    public void loadBitmap(final int type)
    {
        this.type = type;
        try
        {
            if (type == 2||type == 3)
            {
                liveBitmapCount++;
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = false;

                // low-end devices: use a smaller pixel format
                if (type == 2&&(Math.min(VideoEditorApplication.screenWidth, VideoEditorApplication.screenHeight)< 720 || DeviceUtil.getTotalMemoryGb(VideoEditorApplication.getInstance()) < 1 || SystemRuntimeInfo.getMaxHeapMb() < 256))
                {
                    // Type 2 gets 16-bit pixels when the shorter screen side is under 720, total
                    // memory is under 1 GB or max heap is under 256 MB.
                    opt.inPreferredConfig = Bitmap.Config.ARGB_4444;
                }

                // Holds the sample size, which stays 1 for type 2, so type 2 decodes at full
                // resolution.
                int[] rect = new int[]{1};

                if(type== 3) {
                    opt.inPreferredConfig = Bitmap.Config.ARGB_4444;

                    int ViewW = Math.min(VideoEditorApplication.screenWidth, VideoEditorApplication.screenHeight);

                    try {
                        int imageWidth = 0;
                        int imageHeight = 0;
                        int[] wh = BitmapProcessor.getImageSize(path);
                        imageWidth = wh[0];
                        imageHeight = wh[1];
                        Logger.logInfo(logTag, "imageWidth:" + imageWidth + " | "+imageHeight+" * " + path);

                        // On screens whose short side exceeds 720, sample to roughly screen width
                        // and then scale exactly. For ViewW 1080 and a 4000 px wide image,
                        // round(3.7) gives inSampleSize 4, about 1000 px, which is then scaled to
                        // 1080 wide with height kept in proportion.
                        if (ViewW> 720){
                            rect[0] = Math.round((float) imageWidth / (float) ViewW);
                            opt.inSampleSize = rect[0];
                            bitmap = BitmapFactory.decodeFile(path, opt);

                            Logger.logInfo(logTag, "bitmap Width=" + bitmap.getWidth() + " | " + bitmap.getHeight()
                                    + " | opt.inSampleSize= " + opt.inSampleSize + " | bitmap.getByteCount= " + bitmap.getByteCount());

                            if (bitmap != null && bitmap.getWidth() != ViewW) {
                                // Height is computed in long so that height times ViewW cannot
                                // overflow int.
                                Bitmap tmap = Bitmap.createScaledBitmap(bitmap, ViewW, (int) ((long) bitmap.getHeight() * ViewW / bitmap.getWidth()), true);
                                if (!bitmap.isRecycled()) {
                                    bitmap.recycle();
                                }
                                bitmap = tmap;
                            }
                            return;
                        }else {
                            // Smaller screens target twice the short side, capped at 1024. For 720
                            // the target is 1024, so a 3000 px image gets sample size 2, and an
                            // 800 px image gets 0, which is raised to 1.
                            ViewW = ViewW*2;
                            if(ViewW>1024) { ViewW=1024; }
                            rect[0] = imageWidth / ViewW;
                            if (rect[0] == 0){rect[0] = 1;}
                        }
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                    }
                }

                opt.inSampleSize = rect[0];

                bitmap = BitmapFactory.decodeFile(path, opt);
                Logger.logInfo(logTag, "decodeFile bitmap Width=" + bitmap.getWidth() + " | " + bitmap.getHeight()
                        + " | opt.inSampleSize= " + opt.inSampleSize + " | bitmap.getByteCount= " + bitmap.getByteCount()
                        + " | opt.inPreferredConfig: " + opt.inPreferredConfig + " | " + liveBitmapCount);
                return;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        // If the size lookup fails, width and height stay 0 and are still passed to
        // calcSampleSize.
        int imageWidth = 0;
        int imageHeight = 0;
        try
        {
            int[] wh = BitmapProcessor.getImageSize(path);
            imageWidth = wh[0];
            imageHeight = wh[1];
            Logger.logInfo(logTag, "imageWidth:" + imageWidth + " | "+imageHeight+" * " + path);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        try
        {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = false;
            opt.inSampleSize = MediaPin.calcSampleSize(imageWidth, imageHeight, 1)[0];

            bitmap = BitmapFactory.decodeFile(path, opt);

            Logger.logInfo(logTag, "bitmap Width=" + bitmap.getWidth() + " | " + bitmap.getHeight()
                    + " | opt.inSampleSize= " + opt.inSampleSize + " | bitmap.getByteCount= " + bitmap.getByteCount());

        } catch (Exception ex)
        {
            ex.printStackTrace();
            try
            {
                // Retries with default options and no sampling.
                bitmap = BitmapFactory.decodeFile(path);
            } catch (Exception ex2)
            {
                ex2.printStackTrace();
            }
        }
    }

    public int getTextureId()
    {
        return textureId;
    }

    /**
     * Does nothing when bitmap is null or a texture already exists. After texImage2D the bitmap is
     * recycled and set to null, so the pixels then live only in the GL texture.
     */
    public void uploadTexture()
    {
        if (bitmap != null && textureId < 0)
        {
            int[] textureIds = new int[1];
            GLES20.glGenTextures(1, textureIds, 0);
            textureId = textureIds[0];

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_WRAP_S, wrapMode);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_WRAP_T, wrapMode);
            if (bitmap != null)
            {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            } else
            {
                Logger.logWarn(logTag, "The bitmap is null!!!");
            }

            if (bitmap != null && !bitmap.isRecycled())
            {
                bitmap.recycle();
                bitmap = null;
            }
        }
    }

    /**
     * Makes no GL calls, so the texture stays allocated until deletePendingTextures runs with the
     * GL context current.
     */
    public void release()
    {
        // the texture id is queued and deleted later by deletePendingTextures()
        if (textureId >= 0)
        {
            pendingTextures.add(Integer.valueOf(textureId));
        }
        if (type == 2)
        {
            liveBitmapCount--;
        }
    }

    /**
     * Copies the queued ids into an int array, deletes them with one glDeleteTextures call and
     * clears the queue. An empty queue does nothing.
     */
    public static void deletePendingTextures()
    {
        int size = pendingTextures.size();
        if (size > 0)
        {
            int[] texids = new int[size];
            Object[] objs = pendingTextures.toArray();
            for (int i = 0; i < size; ++i)
            {
                // The elements are Integer, so toString and parseInt recover each id.
                texids[i] = Integer.parseInt(objs[i].toString());
            }
            GLES20.glDeleteTextures(size, texids, 0);
            pendingTextures.clear();
        }
    }
}
