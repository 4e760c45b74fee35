/*
 * Draws one sticker image as a textured quad over the video in an OpenGL filter. Callers configure
 * it through setParameter string pairs, and the "end" parameter triggers decoding of still images.
 * Still images are decoded from a resource id or a file path, and file images get their edges
 * softened. Each onRender call works in three stages. First it picks the current gif frame from
 * the elapsed time. Then it uploads the bitmap to the FxFrame texture when dirty is set. Last it
 * computes position and size and draws with blending. Decoded bitmaps and gif frames stay cached
 * until release() recycles them.
 */
package hl.productor.fxlib.effects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.gifdecoder.GifFrame;
import com.pribelio.starmagic.p.GifFrameData;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.util.GifLoader;

import hl.productor.view.VideoPlayer;
import hl.productor.fxlib.FxConfig;
import hl.productor.fxlib.FxFrame;
import hl.productor.fxlib.GlFilter;
import hl.productor.fxlib.GlMesh;
import hl.productor.fxlib.ShaderProgram;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StickerFx extends GlFilter
{
    private static String TAG = "StickerFx";

    Bitmap bitmap = null;

    Canvas canvas = null;

    Rect rect = null;

    float extraFloat = 0;

    String label = "";
    /**
     * Static, so every StickerFx shares these. Each constructor call or setViewSize call changes
     * the view size that all instances render with.
     */
    static int viewWidth, viewHeight;

    FxFrame frame = null;

    GlMesh mesh = null;

    ShaderProgram program = null;

    ShaderProgram maskProgram = null;

    /**
     * Set by any setParameter change and on every gif loadBitmap call. uploadIfDirty clears it
     * only after the bitmap reaches the texture.
     */
    boolean dirty = false;

    Path clipPath = null;
    // 贴纸资源类型，如gif
    String type = null;
    String name;
    String moveStr;
    int resId;
    String path;
    float anchorX = 0.5f;// 锚点，目前还没用处//
    float posX = 0;  //x坐标
    float rotation = 0; //旋转角度
    float posY = 0;     //y坐标
    float[][] moveKeys = null; //贴纸移动属性；若moveKeys != null，表示moveStr不为空; float[][]: { startTime | duration | posX  | posY }
    float spriteWidth = 0; //贴纸的宽
    float spriteHeight = 0; //贴纸的高
    float startTime = 0;    //贴纸的渲染起始时间
    float endTime = 0;      //贴纸的渲染结束时间
    int fadeShow = 0; //贴纸的渐显属性，默认为0,不需要渐显；为1时，贴纸需要渐显
    int doodle = 0;   //贴纸的涂鸦（类似于马赛克效果），默认为0,不需要进行涂鸦；当为1时，需要进行涂鸦
    float speedX = 0; //贴纸的移动速度
    float speedY = 0; //贴纸的移动速度

    /**
     * Caches of decoded still images, keyed by resource id or by file path. Once decoded, an image
     * is reused for later loads and kept until release().
     */
    HashMap<Integer, Bitmap> bitmapByResId = new HashMap<Integer, Bitmap>();
    HashMap<String, Bitmap> bitmapByPath = new HashMap<String, Bitmap>();
    HashMap<String, Bitmap> bitmapByName = new HashMap<String, Bitmap>();
    
    /**
     * Gif frame caches. An entry is stored as soon as loading starts, so later loadBitmap calls
     * take the cached branch and only pick a frame.
     */
    HashMap<Integer, GifFrameData> gifByResId = new HashMap<Integer, GifFrameData>();
    HashMap<String, GifFrameData> gifByPath = new HashMap<String, GifFrameData>();
    
    /**
     * Last time passed to onRender, in seconds. loadBitmap turns it into milliseconds to choose a
     * gif frame.
     */
    float time = 0;

    /**
     * Empties the resId gif cache. Each frame bitmap below frameCount that is not already recycled
     * gets recycled, and then the entry is removed.
     */
    private void recycleGifByResId() {
        if (gifByResId != null) {
            if (gifByResId.size() > 0) {
                Iterator<Map.Entry<Integer, GifFrameData>> iterator = gifByResId.entrySet().iterator();
                while (iterator.hasNext()) {
                    GifFrameData tmp = iterator.next().getValue();
                    if(tmp != null) {
                        if(tmp.frames != null) {
                            int size = tmp.frames.size();
                            for (int i = 0; i < size ; i++) {
                                // Only frames whose index is below the entry's frameCount are
                                // recycled. Every entry is still removed from the map, so the
                                // frames at or past that index are no longer reachable through
                                // this object.
                                if(i < tmp.frameCount) {
                                    Bitmap bitmap = tmp.frames.get(i).bitmap;
                                    if (bitmap != null && !bitmap.isRecycled()) {
                                        bitmap.recycle();
                                    }
                                }
                            }
                        }
                    }
                    iterator.remove();
                }
            }
        }
    }

    private void recycleGifByPath() {
        if (gifByPath != null) {
            if (gifByPath.size() > 0) {
                Iterator<Map.Entry<String, GifFrameData>> iterator = gifByPath.entrySet().iterator();
                while (iterator.hasNext()) {
                    GifFrameData tmp = iterator.next().getValue();
                    if(tmp != null) {
                        if(tmp.frames != null) {
                            int size = tmp.frames.size();
                            for (int i = 0; i < size; i++) {
                                // Same rule as the resId cache: only indices below the entry's
                                // frameCount are recycled before the entry is removed.
                                if(i < tmp.frameCount) {
                                    Bitmap bitmap = tmp.frames.get(i).bitmap;
                                    if (bitmap != null && !bitmap.isRecycled()) {
                                        bitmap.recycle();
                                    }
                                }
                            }
                        }
                    }
                    iterator.remove();
                }
            }
        }
    }
    /**
     * Recycles every cached resource bitmap not already recycled and removes each entry, so the
     * map is empty afterwards.
     */
    private void recycleResBitmaps() {
        if (bitmapByResId != null) {
            if (bitmapByResId.size() > 0) {
                Iterator<Map.Entry<Integer, Bitmap>> iterator = bitmapByResId.entrySet().iterator();
                while (iterator.hasNext()) {
                    Bitmap bitmap = iterator.next().getValue();
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Same walk as recycleResBitmaps, over the bitmaps cached by file path.
     */
    private void recyclePathBitmaps() {
        if (bitmapByPath != null) {
            if (bitmapByPath.size() > 0) {
                Iterator<Map.Entry<String, Bitmap>> iterator = bitmapByPath.entrySet().iterator();
                while (iterator.hasNext()) {
                    Bitmap bitmap = iterator.next().getValue();
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Frees all four recycling caches. After this, the next load decodes again.
     */
    public void release() {
        recycleResBitmaps();
        recyclePathBitmaps();
        recycleGifByResId();
        recycleGifByPath();
        // System.gc only asks the runtime to collect and does not wait for it.
        System.gc();

    }

    /**
     * Builds the quad mesh and the sprite shader, and registers the texture frame as an input of
     * the filter.
     */
    public StickerFx(int viewWidth, int viewHeight)
    {
        // The size given here replaces the shared static view size for all instances.
        setViewSize(viewWidth, viewHeight);

        mesh = new GlMesh(2.0f, 2.0f);

        // The vertex shader scales the mesh position by half the sprite size, rotates it, and
        // offsets it by move with y flipped (view_size.y - move.y). It then maps the result to
        // clip space and adds speed times time. The fragment shader samples the sticker. When
        // doodleOrNot is 1, it replaces alpha with a contrast-stretched average of the 24
        // neighbouring alphas, then multiplies by fadeAlpha.
        program = new ShaderProgram(
                "uniform float speedx;\nuniform float speedy;\nuniform vec2 move;\n" + "uniform vec2 size;\n" + "uniform vec2 view_size;\nuniform float rotation;" +
                        "vec2 rotate(vec2 pos,float r){\n" +
                        "vec2 tuv=vec2(0,0);\n" +
                        "float cs=cos(r);\n" +
                        "float si=sin(r);\n" +
                        "\ttuv.x=pos.x*cs-pos.y*si;\n" +
                        "\ttuv.y=pos.x*si+pos.y*cs;\n" +
                        "return tuv;\n" +
                        "}\n" +
                        "uniform int isFadeEnable;\n" +
                        "varying float fadeAlpha;\n" +
                        "uniform float fade_time;\n" +
                        "void main(){\n" +
                        "fadeAlpha = 1.0;\n" +
                        "if(isFadeEnable != 0){\n" +
                        "   if(time < fade_time){\n" +
                        "       fadeAlpha = time / fade_time;\n" +
                        "   }else if(time > duration - fade_time){\n" +
                        "       fadeAlpha = (duration - time) / fade_time;\n" +
                        "   }\n" +
                        "}\n" +
                        "vec4 pos=vec4(hlv_position.xyz,1);\n" +
                        "pos.z*=0.001;\n" +
                        "pos.x*=size.x*0.5;\n" +
                        "pos.y*=size.y*0.5;\n" +
                        "pos.xy=rotate(pos.xy,rotation);\n" +
                        "pos.xy+=vec2(move.x,(view_size.y-move.y));\n" +
                        "pos.x=((pos.x/view_size.x)-0.5)*2.0;\n" +
                        "pos.y=((pos.y/view_size.y)-0.5)*2.0;\n" +
                        "float uvx=hlv_texcoord.x;\n" +
                        "float uvy=hlv_texcoord.y;\n" +

                        "gl_Position=pos + vec4(speedx * time, speedy * time, 0.0, 0.0);\n" +

                        "hlf_texcoord=vec2(uvx,1.0-uvy);\n" +
                        "}\n",

                "// WaterMarkEffect;\n" +
                        "varying float fadeAlpha;\n" +
                        "uniform int doodleOrNot;\n" +
                        " \t\tfloat gauss_fuzzy(int Rank, sampler2D s1, vec2 tex, float dis_offset_x, float dis_offset_y){\n" +
                        "\t\t  float resultAlpha = 0.0;\n" +
                        "\n" +
                        "\t\t  for(int i = -2; i <= 2; i++){\n" +
                        "\t\t  \tfor(int j = -2; j <= 2; j++){\n" +
                        "\t\t  \t\tif(i==0&&j==0)continue;\n" +
                        "\t\t  \t\n" +
                        "\t\t  \t\tvec2 texOffset;\n" +
                        "\t\t  \t\ttexOffset.x = tex.x + float(i)*dis_offset_x;\n" +
                        "\t\t  \t\ttexOffset.y = tex.y + float(j)*dis_offset_y;\n" +
                        "\t\t  \t\t\n" +
                        "\t\t  \t\tresultAlpha += texture2D(s1, texOffset).w;\n" +
                        "\t\t  \t}\n" +
                        "\t\t  }\n" +
                        "\t\t  \n" +
                        "\t\t  float R2= float((2*2+1)*(2*2+1));\n" +
                        "\t\t  resultAlpha/=(R2 - 1.0);\n" +
                        "\t\t  float s=0.9;\n" +
                        "\t\t  resultAlpha=(resultAlpha-s)*2.0+s;\n" +
                        "\t\t  if(resultAlpha>1.0)resultAlpha=1.0;\n" +
                        "\t\t  if(resultAlpha<0.0)resultAlpha=0.0;\n" +
                        "\n" +
                        "\t\t  return resultAlpha;\n" +
                        "\t\t}\n" +
                        "\t\tvoid main(){\n" +
                        "\t\t\tvec4 c2 = texture2D(hl_images[0], hlf_texcoord);\n" +
                        "\t\t\t\n" +
                        "\t\t\tif(doodleOrNot == 1){\n" +
                        "\t\t\t\tfloat alp = gauss_fuzzy(1, hl_images[0], hlf_texcoord, 0.001, 0.001);\n" +
                        "\t\t\t\tc2.w = alp;\n" +
                        "\t\t\t}\n" +
                        "\t\t\t\n" +
                        "\t\t\tc2.w *= fadeAlpha;\n" +
                        "\t\t\tgl_FragColor = c2;\n" +
                        "\t\t}\n"
        );
        maskProgram = new ShaderProgram();

        frame = new FxFrame();

        // The frame at input slot 1 is the texture that onRender binds to unit 0.
        inputFrames[1] = frame;
    }

    /**
     * set view size
     * 
     * @param viewWidth
     * @param viewHeight
     */
    public static void setViewSize(int viewWidth, int viewHeight)
    {
        // Writes the static fields, so this takes effect for every instance at once.
        StickerFx.viewWidth = viewWidth;
        StickerFx.viewHeight = viewHeight;
    }

    /**
     * if dirty, upload the bitmap to the frame; stays dirty until the upload succeeds
     */
    void uploadIfDirty()
    {
        if (dirty)
        {
            if (frame.updateFromBitmap(bitmap, false))
            {
                dirty = false;
            }
        }
    }
    /**
     * Handles gif stickers only. A positive resId takes priority, and a path is used only when
     * resId <= 0. The first call starts the loader and shows frame 0. Later calls pick the frame
     * matching this.time.
     */
    void loadBitmap() {
        if  (resId > 0) {
            if ((type != null && type.equals("gif"))) {
                if (gifByResId != null) {
                    if (gifByResId.containsKey(resId)) {
                        GifFrameData gifImage = gifByResId.get(resId);
                        if (gifImage != null) {
                            ArrayList<GifFrame> frames = gifImage.frames;
                            boolean flag = true;
                            int i =0;
                            int curRenderIndex = 0;
                            // The cast truncates toward zero, for example time 1.2345 s gives 1234
                            // ms.
                            int millis = (int) (1000 * time) ;	//时间单位：毫秒
                            int duration = gifImage.loopDurationMs;
                            // The cached entry's loopDurationMs is the total loop length in
                            // milliseconds. When it is zero the time is used unwrapped, so past
                            // the last frame the last frame stays shown. Example: a loop of 1200 and
                            // time 2.5 s gives 2500 % 1200 = 100 ms.
                            millis = (duration != 0 ? millis % duration : millis);
                            int sumDelay = 0;
                            int size = frames.size();
                            // 按累计延时选出当前帧；超出时停在最后一帧
                            for (i = 0; i < size && flag; i++) {
                                // Example with delays 100, 100, 100 and millis 150. Index 0 sums
                                // to 100, which is not above 150. Index 1 sums to 200, which is
                                // above 150, so frame 1 is chosen.
                                int delay = frames.get(i).delay;
                                sumDelay += delay;
                                curRenderIndex = i;
                                // The comparison is strict. At millis 100 with a first delay of
                                // 100, frame 0 is passed over and frame 1 is shown.
                                if (sumDelay > millis) {
                                    flag = false;
                                }
                            }
                            // Only this.bitmap changes here, never dirty. The dirty = true after
                            // this branch makes every onRender upload the current gif frame
                            // again.
                            Bitmap tmp = gifImage.frames.get(curRenderIndex).bitmap;
                            Logger.logInfo(null, "stickerFX size:" + size + " duration:" + duration + " curRenderIndex:" + curRenderIndex + " delay:" + frames.get(curRenderIndex).delay);
                            if (tmp != null) {

                                Logger.logInfo(null, "stickerFX tmp is not null~");
                                this.bitmap = tmp;
                            } else {
                                Logger.logInfo(null, "stickerFX tmp is null~");
                            }

                        }
                    } else {
                        // First request for this resource: a fresh GifFrameData gets an empty
                        // frame list and the sticker's start and end times before loading.
                        GifFrameData gifImage = new GifFrameData();
                        gifImage.frames = new ArrayList<GifFrame>();
                        gifImage.startTime = startTime;
                        gifImage.endTime = endTime;
                        GifLoader gifLoader = new GifLoader(
                                VideoEditorApplication.getInstance(), gifImage);
                        gifLoader.loadFromResource(resId);
                        // Caching before any frame exists makes later calls take the cached
                        // branch.
                        gifByResId.put(resId, gifImage);
                        // 等待首帧解码完成
                        while (gifImage.frames.size() == 0) {
                            // The calling thread sleeps in 20 ms steps until at least one frame is
                            // in the list. It does not return while the list stays empty.
                            try {
                                Thread.sleep(20);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The first load shows frame 0 whatever the current time.
                        this.bitmap = gifImage.frames.get(0).bitmap;
                    }
                }
                // Set on every call for a resId gif. uploadIfDirty then uploads the selected frame
                // on each onRender.
                dirty = true;

            }
        } else {
            // Path-based gif loading runs only when resId <= 0 and a path is set. Apart from the
            // key, it matches the resId branch.
            if (path != null && (type != null && type.equals("gif"))) {
                if (gifByPath != null) {
                    if (gifByPath.containsKey(path)) {
                        GifFrameData gifImage = gifByPath.get(path);
                        if (gifImage != null) {
                            ArrayList<GifFrame> frames = gifImage.frames;
                            boolean flag = true;
                            int i =0;
                            int curRenderIndex = 0;
                            int millis = (int) (1000 * time) ;	//时间单位：毫秒
                            int duration = gifImage.loopDurationMs;
                            // Same wrap as the resId branch. A zero loop length leaves millis
                            // unwrapped.
                            millis = (duration != 0 ? millis % duration : millis);
                            int sumDelay = 0;
                            int size = frames.size();
                            // 按累计延时选出当前帧；超出时停在最后一帧
                            for (i = 0; i < size && flag; i++) {
                                int delay = frames.get(i).delay;
                                sumDelay += delay;
                                curRenderIndex = i;
                                if (sumDelay > millis) {
                                    flag = false;
                                }
                            }
                            Bitmap tmp = gifImage.frames.get(curRenderIndex).bitmap;
                            Logger.logInfo(null, "stickerFX size:" + size + " duration:" + duration + " curRenderIndex:" + curRenderIndex + " delay:" + frames.get(curRenderIndex).delay);
                            if (tmp != null) {

                                Logger.logInfo(null, "stickerFX tmp is not null~");
                                this.bitmap = tmp;
                            } else {
                                Logger.logInfo(null, "stickerFX tmp is null~");
                            }

                        }
                    } else {
                        // Unlike the resId branch, this entry does not get the sticker's start and
                        // end times.
                        GifFrameData gifImage = new GifFrameData();
                        gifImage.frames = new ArrayList<GifFrame>();
                        GifLoader gifLoader = new GifLoader(
                                VideoEditorApplication.getInstance(), gifImage);
                        gifLoader.loadFromPath(path);
                        // Cached before decoding finishes, so the next call selects frames from
                        // this entry.
                        gifByPath.put(path, gifImage);
                        // 等待首帧解码完成
                        while (gifImage.frames.size() == 0) {
                            // Polls every 20 ms until the loader adds the first frame.
                            try {
                                Thread.sleep(20);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The first load shows frame 0 whatever the time.
                        this.bitmap = gifImage.frames.get(0).bitmap;
                    }
                }
                // Path gifs are marked dirty on every call, so each selected frame is uploaded.
                dirty = true;
            }
        }
    }
    /**
     * load sticker bitmap
     */
    void loadBitmapFromPath(){
        // Loads still images only; the gif branch is empty because loadBitmap handles gifs. Called
        // from setParameter("end") while dirty is set. It assigns this.bitmap but leaves dirty
        // set, so the next onRender uploads it.
        if  (resId > 0) {
            if ((type != null && type.equals("gif"))) {

            }
            //非gif资源：原生资源加载到bitmapByResId；path路径则加载到bitmapByPath
            else {
                if (bitmapByResId != null) {

                    if (bitmapByResId.containsKey(resId)) {
                        // A cached entry is reused as is, including a null one stored from a
                        // failed decode.
                        bitmap = bitmapByResId.get(resId);
                    } else {
                        // decodeResource returns null when the resource cannot be decoded. That
                        // null is still cached, and later calls reuse it.
                        this.bitmap = BitmapFactory
                                .decodeResource(VideoEditorApplication.getInstance().getResources(),
                                        this.resId);
                        bitmapByResId.put(resId, bitmap);
                    }
                }
            }
        } else {
            // File images are used when resId <= 0 and the type is absent or not "gif".
            if (path != null && (type == null || !type.equals("gif"))) {
                if (bitmapByPath != null) {
                    Bitmap loaded;
                    boolean cached;
                    // The cached flag keeps the edge pass below to one run per path, because it
                    // edits the cached bitmap in place.
                    if (bitmapByPath.containsKey(path)) {
                        loaded = bitmapByPath.get(path);
                        cached = true;
                    } else {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // inMutable lets the edge pass call setPixel on the decoded bitmap.
                        options.inMutable = true;
                        Bitmap decoded = BitmapFactory
                                .decodeFile(this.path, options);
                        if (decoded == null)
                        {
                            // On a failed decode, nothing is cached and this.bitmap keeps its
                            // previous value, so a later "end" tries the file again.
                            return;
                        }

                        int w1 = decoded.getWidth();
                        // Odd widths are cut by one column through scaling, for example 301×200
                        // becomes 300×200. Even widths are used as decoded.
                        if (w1 % 2 != 0) {
                            int h1 = decoded.getHeight();
                            loaded = Bitmap.createScaledBitmap(decoded, w1 - 1, h1, false);
                            // Only the scaled copy is kept, so the original decode is recycled at
                            // once.
                            if (!decoded.isRecycled()) {
                                decoded.recycle();
                            }
                            if (loaded != null) {
                                int w2 = loaded.getWidth();
                                int h2 = loaded.getHeight();
                                Logger.logInfo(null, "StickerFx.DrawContent " + "w:" + w1 + " h:" + h1 + " w2:" + w2 + " h2:" + h2);

                            }
                        } else {
                            loaded = decoded;
                        }

                        // The result is cached under the path before the edge pass. The pass then
                        // edits the cached bitmap itself.
                        bitmapByPath.put(path, loaded);
                        cached = false;
                    }
                    bitmap = loaded;

                    // 仅对新加载的位图处理边缘
                    if (bitmap != null && !cached) {

                        // The edge pass sets the outermost ring to transparent wherever a pixel is
                        // non-zero. It then rewrites the alpha byte of the next two rings with
                        // lower values toward the border.
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();


                        // Any exception from getPixel or setPixel, such as a coordinate off the
                        // bitmap, is caught and printed. Pixels already changed stay changed.
                        try {
                            for (int i = 0; i < width; i++) {
                                //每个像素为ARGB：前两位为alpha，其后依次为红、绿、蓝
                                if (bitmap.getPixel(i, 1) != 0) {
                                    // Row 0 is tested through the pixel below it in row 1. This
                                    // test runs before row 1's alpha is rewritten a few lines
                                    // down.
                                    bitmap.setPixel(i, 0, Color.TRANSPARENT);  //最外层黑边去除
                                }
                                // Unlike the top row, the bottom row is tested on its own pixel.
                                if (bitmap.getPixel(i, height - 1) != 0) {
                                    bitmap.setPixel(i, height - 1, Color.TRANSPARENT);  //最底层黑边去除
                                }
                                // For each edited pixel, the mask 0x00ffffff keeps red, green and
                                // blue, and OR puts in the new alpha byte. For example 0xFF102030
                                // becomes 0x54102030.
                                int cur;
                                //从外层到内层的透明度递增
                                if ((cur = bitmap.getPixel(i, 1)) != 0)
                                    bitmap.setPixel(i, 1, ((0x00ffffff & cur) | 0x54000000));

                                // Second row from the bottom gets the same alpha byte as row 1.
                                if ((cur = bitmap.getPixel(i, height - 2)) != 0)
                                    bitmap.setPixel(i, height - 2, (0x00ffffff & cur | 0x54000000));

                                // The third rows in from top and bottom get alpha byte 0xA8, which
                                // is higher than the 0x54 of the rows outside them.
                                if ((cur = bitmap.getPixel(i, 2)) != 0)
                                    bitmap.setPixel(i, 2, (0x00ffffff & cur | 0xA8000000));

                                if ((cur = bitmap.getPixel(i, height - 3)) != 0)
                                    bitmap.setPixel(i, height - 3, (0x00ffffff & cur | 0xA8000000));

                            }
                            // Columns 0 and width-1 are cleared where non-zero, for rows 1 to
                            // height-2. Rows 0 and height-1 were already handled above.
                            for (int j = 1; j < height - 1; j++) {
                                if (bitmap.getPixel(0, j) != 0)
                                    bitmap.setPixel(0, j, Color.TRANSPARENT);  //最左侧黑边去除

                                if (bitmap.getPixel(width - 1, j) != 0)
                                    bitmap.setPixel(width - 1, j, Color.TRANSPARENT);  //最右侧黑边去除
                            }
                            int cur;
                            // Second columns from each side get alpha 0x54, for rows 2 to
                            // height-3.
                            for (int j = 2; j < height - 2; j++) {
                                if ((cur = bitmap.getPixel(1, j)) != 0)
                                    bitmap.setPixel(1, j, ((0x00ffffff & cur) | 0x54000000));
                                if ((cur = bitmap.getPixel(width - 2, j)) != 0)
                                    bitmap.setPixel(width - 2, j, ((0x00ffffff & cur) | 0x54000000));
                            }
                            // Third columns from each side get alpha 0xA8, for rows 3 to height-4.
                            for (int j = 3; j < height - 3; j++) {
                                if ((cur = bitmap.getPixel(2, j)) != 0)
                                    bitmap.setPixel(2, j, ((0x00ffffff & cur) | 0xA8000000));

                                if ((cur = bitmap.getPixel(width - 3, j)) != 0)
                                    bitmap.setPixel(width - 3, j, ((0x00ffffff & cur) | 0xA8000000));
                            }

                        } catch (IllegalStateException e) {
                            // The three catch blocks only print the stack trace. The bitmap keeps
                            // whatever edits were made before the failure.
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        }
    }

    /**
     * Picks the move key row for a time. Before the first key's time it returns the first row.
     * From the last row's second column onward it returns the last row. Otherwise it returns the
     * first row whose second column is above the time, so that column acts as an end time.
     * Example: rows {0,2,10,20} and {2,5,30,40} at time 3 return the second row.
     */
    private float[] findKeyFrame(float time)
    {
        float[] tmp = null;
        if( moveKeys != null )
        {
            int count = moveKeys.length;
            if( count > 0 )
            {
                tmp = moveKeys[0];
                // Times at or before the first key's start hold the first position.
                if( time <= tmp[0] )
                {
                    return tmp;
                }
                // 起始时间取第一个关键帧的
                float startTime = tmp[0];
                float duration = 0;
                // The second column of the last row is the end of the keyed span.
                duration = moveKeys[ count-1 ][1];

                if( time >= duration )
                {
                    tmp = moveKeys[ count-1 ];
                    return tmp;
                }
                for( float[] row : moveKeys )
                {
                    tmp = row;
                    duration = tmp[1];
                    // Every row is tested against the first key's start rather than its own first
                    // column. The first row whose end exceeds the time wins.
                    if( time >= startTime && time < duration )
                    {
                        return tmp;
                    }
                }

            }
        }
        // Null means no move keys, so onRender falls back to posX and posY.
        return null;
    }

    @Override
    protected void onRender(float time)
    {
        // Stored before loadBitmap, which reads this.time to choose the gif frame.
        this.time = time;
        // The frame is selected before the upload, so a newly chosen gif frame reaches the texture
        // in the same call.
        loadBitmap();
        uploadIfDirty();

        // Blending is switched on only around this draw and off again at the end.
        GLES20.glEnable(GLES20.GL_BLEND);

        program.activate();

        // position is center.
        float posx = posX;
        float posy = posY;
        // Key times are compared with the sticker's startTime plus the render time, not with the
        // render time alone.
        float[] pos = findKeyFrame(startTime + time);
        if( pos != null )
        {
            posx = pos[2];
            posy = pos[3];
        }

        float swidth = spriteWidth; 
        float sheight = spriteHeight;
        int view_width = viewWidth;
        int view_height = viewHeight;
        // In scaled rendering, size, position and view size are all multiplied by the player's
        // scale factors. Otherwise they are divided by the cache level.
        if( VideoPlayer.isScaledRender)
        {
                float beishu = 1;
                // A sticker named "WaterMark" is drawn 1.5 times larger unless the application
                // reports the default watermark size.
                if(name != null && name.equalsIgnoreCase("WaterMark")){
                    if(!VideoEditorApplication.isWatermarkDefaultSize()){
                        beishu = 1.5f;
                    }else{
                        beishu = 1.0f;
                    }
                }
                swidth = spriteWidth * VideoPlayer.renderScaleX * beishu;
                sheight = spriteHeight * VideoPlayer.renderScaleY * beishu;
            posx = posx * VideoPlayer.renderScaleX;
            posy = posy * VideoPlayer.renderScaleY;
            // This shift keeps the enlarged watermark centred. Example: width 100, scale 2, factor
            // 1.5 gives swidth 300 against 200, so posx moves left by 50.
            posx = posx - (swidth - spriteWidth * VideoPlayer.renderScaleX)/2;
            posy = posy - (sheight - spriteHeight * VideoPlayer.renderScaleY)/2;

            view_width = (int) (view_width * VideoPlayer.renderScaleX);
            view_height = (int) (view_height * VideoPlayer.renderScaleY);
        }
        else{
        	// Example: at level 2, a 1280-wide view becomes 640, and position and size halve with
        	// it. Level 1 leaves everything unchanged.
        	int level = FxConfig.getCacheLevel();
        	if (level != 1){
        		swidth /= level;
        		sheight /= level;
        		posx /= level;
        		posy /= level;
        		view_width /= level;
        		view_height /=level;
        	}
        }
        // move is in view pixels measured from the top. The shader flips y against view_size
        // before converting to clip space.
        program.setVec2Uniform("move", posx, posy);
        program.setVec2Uniform("view_size", view_width, view_height);
        
        program.setVec2Uniform("size", swidth, sheight);
        // The angle is multiplied by 0.017477 before the shader's cos and sin use it.
        program.setFloatUniform("rotation", 0.017477f * rotation);
        // With fading off, fadeAlpha stays 1.0, so fadeShow never affects the output here.
        program.setIntUniform("isFadeEnable", 0); //关闭渐显
        // The shaders read this as time, and the vertex shader multiplies speedx and speedy by it.
        program.setTime(time);
        // Speed is added to gl_Position after the clip-space conversion, so it is in clip units
        // per second, not pixels.
        program.setFloatUniform("speedx", speedX);
        program.setFloatUniform("speedy", speedY);
        // When doodleOrNot is 1, alpha becomes (average of 24 neighbours - 0.9) × 2 + 0.9, clamped
        // to 0..1. For example, an average of 0.8 gives 0.7, and 1.0 clamps to 1.
        program.setIntUniform("doodleOrNot", doodle);
        // Unit 0 carries the frame that uploadIfDirty filled. hl_images[0] in the fragment shader
        // samples it.
        program.bindTexture(0, frame);
        mesh.draw();

        program.deactivate();
        GLES20.glDisable(GLES20.GL_BLEND);

    }

    @Override
    public void setParameter(String name, String value)
    {

        // Each branch updates its field and sets dirty only when the value differs.
        // Integer.parseInt and Float.parseFloat throw NumberFormatException on bad text, which
        // propagates to the caller.
        if  (name == "stickerName")
        {
            if (this.name == null || !(this.name.equals(value))) {
                this.name = value;
                dirty = true;
            }

        }else if (name == "stickerPath") {
            if (this.path == null
                    || !this.path.equals(value)) {
                this.path = value;
                dirty = true;
            }
        }
        else if  (name == "stickerResId")
        {
            // A positive resId makes both load methods use the resource instead of the path.
            if (this.resId != Integer.parseInt(value)) {
                this.resId = Integer.parseInt(value);
                dirty = true;
            }

        }else if (name == "stickerRotation") {
            if (this.rotation != Float.parseFloat(value)) {
                this.rotation = Float.parseFloat(value);
                dirty = true;
            }

        }else if (name == "stickerPosX") {
            if (this.posX != Float.parseFloat(value)) {
                this.posX = Float.parseFloat(value);
                dirty = true;
            }
        }
        else if  (name == "stickerPosY") {
            if (this.posY != Float.parseFloat(value)) {
                this.posY = Float.parseFloat(value);
                dirty = true;
            }
        }
        else if (name == "stickerMoveStr") {
            // An empty or null string clears moveKeys, and onRender then uses posX and posY.
            if (this.moveStr == null
                    || !this.moveStr.equals(value)) {
                this.moveStr = value;
                if(TextUtils.isEmpty(moveStr))
                {
                    moveKeys = null;
                }else{
                    // startTime_duration_posX_posY,startTime_duration_posX_posY,...
                    String[] list = moveStr.split(",");
                    // Each row holds four floats. A row with fewer fields leaves the rest at 0,
                    // and a row with more than four throws ArrayIndexOutOfBoundsException.
                    // Example: "0_2_10_20,2_5_30_40" gives two rows.
                    moveKeys = new float[list.length][4];
                    for( int row=0,count=list.length; row<count; row++ )
                    {
                        String[] rowStr = list[row].split("_");
                        for( int col=0,colCount=rowStr.length; col<colCount; col++ )
                        {
                            moveKeys[row][col] = Float.parseFloat(rowStr[col]);
                        }
                    }
                }                       
                
                dirty = true;
            }
        }
        else if  (name == "stickerWidth") {
            if (this.spriteWidth != Float.parseFloat(value)) {
                this.spriteWidth = Float.parseFloat(value);
                dirty = true;
            }
        }
        else if  (name == "stickerHeight") {
            if (this.spriteHeight != Float.parseFloat(value)) {
                this.spriteHeight = Float.parseFloat(value);
                dirty = true;
            }
        }
        else if  (name == "stickerStartTime") {
            if (this.startTime != Float.parseFloat(value)) {
                this.startTime = Float.parseFloat(value);
                dirty = true;
            }
        }
        else if  (name == "stickerEndTime") {
            if (this.endTime != Float.parseFloat(value)) {
                this.endTime = Float.parseFloat(value);
                dirty = true;
            }
        }
        else if  (name == "stickerType") {
            if (this.type == null ||
                    !this.type.equals(value)) {
                this.type = value;
                dirty = true;
            }
        }
        else if  (name == "isFadeShow") {
            if (this.fadeShow != Integer.parseInt(value)) {
                this.fadeShow = Integer.parseInt(value);
                dirty = true;
            }
        }
        else if  (name == "doodleOrNot") {
            if (this.doodle != Integer.parseInt(value)) {
                this.doodle = Integer.parseInt(value);
                dirty = true;
            }
        }
        else if (name == "end")
        {
            // Still images are decoded only here, once the other parameters are set. Gif frames
            // are loaded during onRender.
            if(dirty) loadBitmapFromPath();
        }
    }
}
