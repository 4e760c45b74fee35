/*
 * Holds one track's video clips and its overlay canvases, and composes them into a frame for a
 * given clock. addClip keeps minTime and maxTime as the range covered by the clips added so far.
 * renderFrame clears six render targets, lets the first clip active at the clock draw into them,
 * and gets back the index of the front buffer that holds the result. It then draws the active
 * canvases over that buffer, and a type-9 canvas goes last into a separate outputBuffer.
 * getCurrentFrame hands the result's texture to callers. The mutators and renderFrame lock on this
 * object; addCanvas, getClip, sortCanvases and partitionClips do not. setSize gives every target
 * its size before frames are drawn.
 */
package hl.productor.fxlib;

import android.content.Context;
import android.opengl.GLES20;

import com.pribelio.starmagic.filter.FxManager;
import com.pribelio.starmagic.tool.Logger;

import hl.productor.fxlib.effects.MultiPassEffect;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * 视频轨道
 */
public class VideoTrack implements FxObject {

    public static String VIDEO_TRACK_TAG = "VideoTrack";
    // 画布
    Vector<FxNode> canvasNodes = new Vector<FxNode>();
    // 画布
    Vector<FxNode> canvases = new Vector<FxNode>();
    // 视频片段
    Vector<FxNode> clips = new Vector<FxNode>();

    // 当前视频帧
    RenderTarget currentFrame = null;

    // 前后两组缓存
    RenderTarget[] frontBuffers = new RenderTarget[3];
    /**
     * These six targets are passed in order to FxNode.renderClip; setSize resizes all of them and
     * renderFrame clears all of them on each frame.
     */
    RenderTarget[] backBuffers = new RenderTarget[3];

    // 输出目标
    RenderTarget outputBuffer = new RenderTarget();
    RenderTarget scaleBuffer = new RenderTarget();

    RenderTarget lastBuffer = null;
    // 目标缓存
    Vector<RenderTarget> buffers = new Vector<RenderTarget>();

    FxFrame effectLayer = new FxFrame();
    /**
     * The mesh that drawer draws to copy currentFrame's texture into outputBuffer before the
     * type-9 canvas renders on top.
     */
    GlMesh mvpMatrix = new GlMesh(2.0f, 2.0f);

    /**
     * Stored by setSize only; nothing in this class reads them.
     */
    int width = 0;
    int height = 0;

    // 轨道开始时间
    float minTime = (float) 10E3;
    // 轨道结束时间
    float maxTime = (float) 0;

    // 是否完成
    boolean finished = false;

    // 程序
    ShaderProgram drawer = new ShaderProgram();
    GlMesh texMatrix = new GlMesh(2.0f, 2.0f);

    // 按 refCount 排序
    ZOrderComparator zComparator = new ZOrderComparator();

    /**
     * 创建时的默认信息
     */
    public VideoTrack() {
        // The targets start without a size until setSize resizes them.
        frontBuffers[0] = new RenderTarget();
        frontBuffers[1] = new RenderTarget();
        frontBuffers[2] = new RenderTarget();
        backBuffers[0] = new RenderTarget();
        backBuffers[1] = new RenderTarget();
        backBuffers[2] = new RenderTarget();
    }

    /**
     * 清空素材图层集合
     */
    public void clearClips() {
        // Only the list is emptied; minTime and maxTime keep their values, and only clearAll
        // resets them.
        synchronized (this) {
            if (clips != null) {
                clips.clear();
            }
        }
    }

    /**
     * 通过类型删除素材图层集合
     *
     * @param gType
     */
    public void removeClipsByType(int gType) {
        // Works on canvasNodes, not on clips. Walking backwards means removing an entry does not
        // shift the indices still to be visited.
        synchronized (this) {
            if (canvasNodes != null) {
                int len = canvasNodes.size();
                int t = FxManager.getFxSlotIndex(gType);
                for (int ii = len - 1; ii >= 0; ii--) {
                    FxNode n = canvasNodes.get(ii);
                    if (n.slotIndex == t) {
                        canvasNodes.remove(ii);
                    }
                }
            }
        }
    }

    /**
     * 根据类型和id删除特定的素材图层
     *
     * @param gType
     * @param clipId
     */
    public void removeClip(final int gType, final int clipId) {
        // Removes at most one entry: the highest-index node whose slot and clipId both match.
        synchronized (this) {
            if (canvasNodes == null) {
                return;
            }
            int len = canvasNodes.size();
            int t = FxManager.getFxSlotIndex(gType);
            for (int ii = len - 1; ii >= 0; ii--) {
                FxNode n = canvasNodes.get(ii);
                if (n.slotIndex != t) {
                    continue;
                }

                if (n.clipId == clipId) {
                    canvasNodes.remove(ii);
                    break;
                }
            }
        }
    }

    /**
     * 根据类型删除画布集合
     *
     * @param gType
     */
    public void removeCanvasesByType(int gType) {
        // Matches on the node's canvas slot rather than on slotIndex, the field the clip removals
        // use.
        synchronized (this) {
            if (canvases != null) {
                int len = canvases.size();
                int t = FxManager.getFxSlotIndex(gType);
                for (int ii = len - 1; ii >= 0; ii--) {
                    FxNode n = canvases.get(ii);
                    if (n.getCanvasSlot() == t) {
                        canvases.remove(ii);
                    }
                }
            }
        }
    }

    /**
     * 根据类型和id删除特定的画布
     *
     * @param gType
     * @param clipId
     */
    public void removeCanvas(final int gType, final int clipId) {
        // Like removeClip, this removes only the highest-index match in canvases.
        synchronized (this) {
            if (canvases == null) {
                return;
            }
            int len = canvases.size();
            int t = FxManager.getFxSlotIndex(gType);
            for (int ii = len - 1; ii >= 0; ii--) {
                FxNode n = canvases.get(ii);
                if (n.getCanvasSlot() != t) {
                    continue;
                }

                if (n.clipId == clipId) {
                    canvases.remove(ii);
                    break;
                }
            }
        }
    }

    /**
     * 删除所有
     */
    public void clearAll() {
        synchronized (this) {
            canvasNodes.clear();
            clips.clear();
            canvases.clear();
            // 10E3 is 10000, so the first addClip sets minTime to its start time whenever that
            // start is below 10000.
            minTime = (float) 10E3;
            maxTime = 0;
        }
    }

    /**
     * 得到最大时间
     *
     * @return
     */
    public float getMaxTime() {
        // The largest end time among the clips added since the last clearAll. Removing clips never
        // lowers it.
        return maxTime;
    }

    /**
     * 添加画布
     *
     * @param node
     * @return
     */
    public int addCanvas(FxNode node) {
        // Only fxType 8 nodes are checked for duplicates, by source id, start and end. The list
        // size is returned whether or not the node was added.
        for (int i = 0; i < canvases.size(); i++) {
            FxNode node2 = canvases.get(i);
            if (node.fxType == 8 &&
                    node2.sourceId == (node.sourceId)
                    && node2.sourceStart == node.sourceStart
                    && node2.sourceEnd == node.sourceEnd) {

                Logger.logDebug(VIDEO_TRACK_TAG, "AddCanvas FxNodeBase has existed~");
                int size = canvases.size();
                return size;
            }
        }

        canvases.add(node);
        int size = canvases.size();
        return size;
    }

    /**
     * add添加剪辑视频片段
     *
     * @param clip
     * @return
     */
    public int addClip(FxNode clip) {
        // Widens the track range. For example, clips of 0–3 and 2–5 give minTime 0 and maxTime 5.
        synchronized (this) {
            clips.add(clip);
            int count = clips.size();
            minTime = Math.min(clip.getStartTime(), minTime);
            maxTime = Math.max(clip.getEndTime(), maxTime);
            return count;
        }
    }

    /**
     * 设置片段特效
     *
     * @param context
     * @param index
     */
    public void applyClipSetting(Context context, int index) {
        // The lock keeps renderFrame from drawing while only some clips have their new effect.
        synchronized (this) {
            int size = clips.size();
            for (int ii = 0; ii < size; ii++) {
                FxNode clip = clips.get(ii);
                // Any index other than -1 assigns the effect at that index from FxManager.
                // -1 restores each clip's default effect. The index itself is stored as given.
                if (index != -1) {
                    clip.setFx(FxManager.getFx(context, index));
                } else {
                    clip.setFx(clip.getDefaultFx());
                }
                clip.setFxIndex(index);
            }
        }
    }

    /**
     * 返回片段的大小
     *
     * @return
     */
    public int getClipCount() {
        synchronized (this) {
            return clips.size();
        }
    }

    /**
     * 返回一个视频剪辑
     *
     * @param index
     * @return
     */
    public FxNode getClip(int index) {
        // This read takes no lock, and Vector.get throws for an index outside 0 to size-1.
        return clips.get(index);
    }

    /**
     * 排序
     */
    public void sortCanvases() {
        // The sort is ascending by fxType and stable, so canvases of equal type keep their
        // insertion order. renderFrame draws canvases in list order, so higher types are drawn
        // later.
        if (canvases != null && canvases.size() > 1) {
            try {
                Collections.sort(canvases, sortComparator);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置视频的宽高
     *
     * @param w
     * @param h
     */
    public void setSize(final int w, final int h) {
        width = w;
        height = h;

        for (int i = 0; i < frontBuffers.length; i++) {
            frontBuffers[i].resize(w, h);
        }

        for (int i = 0; i < backBuffers.length; i++) {
            backBuffers[i].resize(w, h);
        }
    }

    /**
     * 分割剪辑
     *
     * @param clock
     * @param vClips
     * @param uClips
     */
    public void partitionClips(final float clock, Vector<FxNode> vClips, Vector<FxNode> uClips) {
        // Appends to the caller's vectors without clearing them first. An exception stops the
        // split, and any clips already placed stay where they are.
        try {
            for (int ii = 0; ii < clips.size(); ii++) {
                FxNode clip = clips.get(ii);

                if (clip.isActive(clock)) {
                    vClips.add(clip);
                } else {
                    uClips.add(clip);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo("xxw3", "java.lang.ArrayIndexOutOfBoundsException: 挂掉了");
        }

    }

    /**
     * Orders canvases by ascending fxType; equal types compare as 0.
     */
    private Comparator<FxNode> sortComparator = new Comparator() {

        @Override
        public int compare(Object o2, Object o3) {
            return compareNodes((FxNode) o2, (FxNode) o3);
        }

        public int compareNodes(FxNode n1, FxNode n2) {
            return n1.fxType < n2.fxType ? -1 : (n1.fxType == n2.fxType ? 0 : 1);
        }
    };

    /**
     * Orders render targets by ascending refCount, using the difference of the two counts.
     */
    class ZOrderComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareByZ((RenderTarget) o1, (RenderTarget) o2);
        }

        public int compareByZ(RenderTarget t1, RenderTarget t2) {
            return t1.refCount - t2.refCount;
        }
    }

    @Override
    public boolean equals(Object obj1) {
        return super.equals(obj1);
    }

    /**
     * 渲染每一帧
     *
     * @param clock
     */
    public void renderFrame(final float clock) {
        // The whole frame runs under the lock, so the synchronized mutators cannot change the clip
        // or canvas lists part way through.
        synchronized (this) {
            //前3个buffer
            frontBuffers[0].applyViewport(false);
            // Each target is bound and cleared so nothing from the previous frame shows through in
            // this one.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            frontBuffers[0].unbind();
            frontBuffers[1].applyViewport(false);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            frontBuffers[1].unbind();
            frontBuffers[2].applyViewport(false);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            frontBuffers[2].unbind();
            //后3个buffer
            backBuffers[0].applyViewport(false);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            backBuffers[0].unbind();
            backBuffers[1].applyViewport(false);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            backBuffers[1].unbind();
            backBuffers[2].applyViewport(false);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            backBuffers[2].unbind();

            // Stays -1 when no clip is active; the method then returns and currentFrame still
            // points to the previous result.
            int transitionIndex = -1;

            //遍历剪辑列表，找到当前片段，渲染转场与素材
            for (int ii = 0; ii < clips.size(); ii++) {
                // Only the first active clip in list order renders. It draws the clip and any
                // transition using the six buffers and returns the front buffer that holds the
                // result.
                FxNode clip = clips.get(ii);
                if (!clip.isActive(clock)) {
                    continue;
                }
                if (ii == 1) {
                    Logger.logInfo("", "TRANSITION--IN VIDEOTRACK");
                }
                transitionIndex = clip.renderClip(clock, frontBuffers[0], frontBuffers[1], frontBuffers[2], backBuffers[0], backBuffers[1], backBuffers[2]);
                if (clip.isImage()) {
                    Logger.logInfo("", "Image--trans+++++++++++++++++++++++++++");
                }
                break;
            }

            if (transitionIndex < 0) {
                return;
            }

            //当前的渲染target
            frontBuffers[transitionIndex].applyViewport(false);
            // When several type-9 canvases are active, the last one in list order is the one
            // drawn.
            FxNode lastCanvas = null;
            for (int ii = 0; ii < canvases.size(); ii++) {
                FxNode canvas = canvases.get(ii);
                //渲染画布前先判断其时间范围
                if (canvas.isActive(clock)) {
                    // Type-9 canvases are held back for the final pass. With enableAnimation on,
                    // types 3, 4, 5, 7 and 11 are also skipped; with it off, every other active
                    // canvas renders.
                    if (canvas.fxType != 9) {
                        if (FxConfig.enableAnimation) {//当前动画开关打开
                            if (canvas.fxType != 7 && canvas.fxType != 4 && canvas.fxType != 5 && canvas.fxType != 3) {
                                if (canvas.fxType != 11) {
                                    canvas.render(clock);
                                }
                            }
                        } else {
                            canvas.render(clock);
                        }
                    } else if (canvas.fxType == 9) {
                        lastCanvas = canvas;
                    }
                }
            }
            frontBuffers[transitionIndex].unbind();
            // The composed front buffer becomes the result unless a type-9 canvas replaces it
            // below.
            currentFrame = frontBuffers[transitionIndex];

            boolean flag4 = false;
            if (flag4 && clips.get(0).getEffect() instanceof MultiPassEffect) {
                int viewportWidth = OpenGLEnvVariables.viewportWidth;
                int viewportHeight = OpenGLEnvVariables.viewportHeight;
                MultiPassEffect filter = (MultiPassEffect) clips.get(0).getEffect();
                filter.setPass(0);
                int len = 2;
                GLES20.glViewport(0, 0, viewportWidth / len, viewportHeight / len);
                OpenGLEnvVariables.queryViewport();
                scaleBuffer.resize(viewportWidth / len, viewportHeight / len);
                scaleBuffer.applyViewport(false);
                drawer.activate();
                drawer.bindTexture(0, currentFrame.getTextureWrapper());
                mvpMatrix.draw();
                drawer.deactivate();
                clips.get(0).render(clock);
                scaleBuffer.unbind();

                currentFrame = scaleBuffer;
                currentFrame = frontBuffers[transitionIndex];
                GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
                OpenGLEnvVariables.queryViewport();
                currentFrame.applyViewport(false);
                drawer.activate();
                drawer.bindTexture(0, scaleBuffer.getTextureWrapper());
                mvpMatrix.draw();
                drawer.deactivate();
                filter.setPass(1);
                clips.get(0).render(clock);
                currentFrame.unbind();
            }

            if (lastCanvas != null) {
                int viewportWidth = OpenGLEnvVariables.viewportWidth;
                int viewportHeight = OpenGLEnvVariables.viewportHeight;
                int finalHeight, finalWidth;

                // When the shorter side is under 512, the longer side becomes 512 and the shorter
                // side is scaled to keep the aspect ratio; otherwise the viewport size is kept.
                // For example, 1280x360 gives 512x144, 400x300 gives 512x384, and 720x1280 stays
                // 720x1280.
                if (viewportWidth >= viewportHeight) {
                    if (viewportHeight < 512) {
                        finalWidth = 512;
                        finalHeight = (int) ((float) viewportHeight / viewportWidth * finalWidth);
                    } else {
                        finalWidth = viewportWidth;
                        finalHeight = viewportHeight;
                    }
                } else {
                    if (viewportWidth < 512) {
                        finalHeight = 512;
                        finalWidth = (int) ((float) viewportWidth / viewportHeight * finalHeight);
                    } else {
                        finalWidth = viewportWidth;
                        finalHeight = viewportHeight;
                    }
                }
                // The frame is copied into outputBuffer at that size, the canvas is rendered over
                // it, and outputBuffer then becomes the current frame.
                outputBuffer.resize(finalWidth, finalHeight);
                outputBuffer.applyViewport(false);
                drawer.activate();
                drawer.bindTexture(0, currentFrame.getTextureWrapper());
                mvpMatrix.draw();
                drawer.deactivate();
                lastCanvas.render(clock);
                outputBuffer.unbind();

                currentFrame = outputBuffer;
            }
        }
    }


    /**
     * 当前视频帧的纹理
     *
     * @return 返回当前RenderTarget的纹理
     */
    public FxFrame getCurrentFrame() {

        // Before any frame has rendered, callers get frontBuffers[0].
        if (currentFrame == null) {
            currentFrame = frontBuffers[0];
        }

        return currentFrame.getTextureWrapper();
    }


    /**
     * 设置为渲染完成
     */
    @Override
    public void setFinished() {
        // Nothing here clears the flag again once it is set.
        finished = true;
    }

    /**
     * 判断是否完成了
     *
     * @return
     */
    @Override
    public boolean isFinished() {
        return finished;
    }
}
