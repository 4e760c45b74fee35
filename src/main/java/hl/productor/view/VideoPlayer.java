package hl.productor.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pribelio.starmagic.ClipStats;
import com.pribelio.starmagic.clip.FxMediaDatabase;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.tool.Logger;

import hl.productor.fxlib.FxConfig;
import hl.productor.fxlib.FxFrame;
import hl.productor.fxlib.FxRenderer;
import hl.productor.fxlib.HLGraphicsView;
import hl.productor.fxlib.MediaPin;
import hl.productor.fxlib.RenderMode;
import hl.productor.fxlib.RenderProcess;
import hl.productor.fxlib.VideoEncoder;
import hl.productor.fxlib.VideoTrack;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The preview and export player. It creates the engine's view, renderer and video track, drives
 * the renderer's clock and the video clips' decoder, and reports to the given Handler:
 * 3 time update (Bundle "cur_time", "total_time", seconds), 0 playback reached the end,
 * 26 video prepared (Bundle "state": playing), 27 video seek done (Bundle "cur_time_seek_complete",
 * ms), 22 export progress (Bundle "state" 0 = encoding, "progress" 0..100), 24 export ended
 * (cancelled exports too), 23 export failed.
 */
public class VideoPlayer {
    static final String TAG = "VideoPlayer";
    static final float EXPORT_FPS = 25f;

    /** Size used for effects when no screen size was given. */
    public static int defaultWidth = 1280;
    public static int defaultHeight = 720;
    /** While exporting, stickers are drawn scaled from the preview to the output size. */
    public static boolean isScaledRender = false;
    public static float renderScaleX = 1.0f;
    public static float renderScaleY = 1.0f;
    /** No preview is shown (export-only player). */
    public static boolean offscreen = false;
    /** The video player has shown its first frame after a seek. */
    public static boolean previewReady = true;
    public static int decoderMode = 0;
    /** Export state shared with MediaPin's output decoding. */
    public static int nextClipCount = 0;
    public static float outputDurDelayAdjust = 0;
    public static boolean outputReset = false;
    public static float outputVideoTime = 0;
    /** An export is under way; set by the player, cleared when it ends. */
    public static boolean outPutMode = false;
    /** The export's clips are prepared. */
    public static boolean outPutPrepared = false;
    /** Frames are being written; the screens refuse a second export meanwhile. */
    public static boolean beginOutPut = false;
    /** Cleared to stop the frames being encoded. */
    public static boolean encodeFrameIsNotEnded = true;
    /** The last export: seconds it took per second of video, seconds taken, size. */
    public static float exportRate = 0;
    public static float exportPassTime = 0;
    public static int outputWidth = 0;
    public static int outputHeight = 0;

    static int exportQuality = 1;
    /**
     * The newest player; the static callbacks from the video player report to it.
     */
    static VideoPlayer current = null;

    final Context context;
    final Handler handler;
    final boolean cameraMode;
    final HLGraphicsView view;
    final FxRenderer renderer;
    final VideoTrack track;

    int playMode = -1;
    boolean seeking = false;
    int playState = 0;
    boolean idle = true;
    int clipRangeStart = 0;
    int clipRangeEnd = 0;
    boolean endReported = false;
    long lastTimeUpdate = 0;

    String exportName = null;
    /**
     * Volatile because these are written by the render thread and read by the exporting thread,
     * and the other way round.
     */
    volatile boolean exporting = false;
    volatile boolean exportDone = false;
    ByteBuffer exportBuffer = null;
    int exportFrame = 0;
    int exportFrames = 0;
    int lastProgress = -1;
    IOException exportError = null;

    public VideoPlayer(Context context, Handler handler) {
        this(context, handler, false);
    }

    /** cameraMode: the clips show the camera's picture. */
    public VideoPlayer(Context context, Handler handler, boolean cameraMode) {
        this.context = context;
        this.handler = handler;
        this.cameraMode = cameraMode;
        view = new HLGraphicsView(context);
        renderer = new FxRenderer();
        track = new VideoTrack();
        renderer.setSurfaceListener(track);
        // beginFrame runs on the render thread before each frame, and both export steps and end of
        // playback are handled there.
        renderer.setRenderProcess(new RenderProcess() {
            @Override
            public void beginFrame(float time) {
                onFrame(time);
            }

            @Override
            public void endFrame(float time) {
            }

            @Override
            public void release() {
            }
        });
        view.setRenderer(renderer);
        // A new player takes over the static callbacks from any older one.
        current = this;
    }

    public HLGraphicsView getView() {
        return view;
    }

    public VideoTrack getTrack() {
        return track;
    }

    public boolean isCameraMode() {
        return cameraMode;
    }

    public void play() {
        // Lets the end be reported again on the next playback.
        endReported = false;
        renderer.resume();
    }

    public void pause() {
        renderer.pause();
    }

    public boolean isPlaying() {
        return renderer.isPlaying();
    }

    /** Seconds. */
    public void setRenderTime(float time) {
        endReported = false;
        renderer.setCurrentTime(time);
    }

    public float getRenderTime() {
        return renderer.getCurrentTime();
    }

    /** The project's length in milliseconds. */
    public int getDuration() {
        // Converts seconds to ms, truncated: 12.3456 s gives 12345.
        return (int) (getTotalTime() * 1000);
    }

    float getTotalTime() {
        // Never negative, so an empty track counts as 0 s.
        return Math.max(track.getMaxTime(), 0);
    }

    public void startVideo() {
        MediaPin.playVideoForceStatic();
    }

    public void pauseVideo() {
        MediaPin.pauseVideoStatic();
    }

    public void stopVideo() {
        MediaPin.stopVideoStatic();
    }

    /** Forgets the loaded video, so the next video clip loads afresh. */
    public void resetVideoFilePath() {
        MediaPin.resetVideoFilePath();
    }

    /** Milliseconds into the video file. */
    public void seekVideo(int msec) {
        // Stays false until onSeekDone reports that the seek finished.
        previewReady = false;
        MediaPin.seekVideoStatic(msec);
    }

    public int getVideoPosition() {
        return MediaPin.getVideoPosition();
    }

    /** The screen mutes the clips' own sound (for example while recording), or stops doing so. */
    public void setVideoMute(boolean mute, boolean force) {
        MediaPin.getInstance().setVideoMuteExt(mute, force);
    }

    /** Draws the clip under the playhead while paused. */
    public void renderImage() {
        view.resumeRendering();
    }

    /** Back to the start after playback ended: paused at time 0, the video stopped. */
    public void resetPlayback() {
        // The renderer is reset first; then the video is stopped and forgotten so the next clip
        // loads afresh.
        renderer.reset();
        endReported = false;
        MediaPin.stopVideoStatic();
        MediaPin.resetVideoFilePath();
    }

    /** The screen's pending-refresh mode: -1 none, 1 refresh at the next prepared frame. */
    public void setPlayMode(int mode) {
        playMode = mode;
    }

    public int getPlayMode() {
        return playMode;
    }

    /** The user is dragging the playhead. */
    public void setSeeking(boolean seeking) {
        this.seeking = seeking;
    }

    public boolean isSeeking() {
        return seeking;
    }

    /** The screen's own state (for example recording), kept with the player. */
    public void setPlayState(int state) {
        playState = state;
    }

    /** Whether the screen leaves the player idle (not recording over it). */
    public void setIdle(boolean idle) {
        this.idle = idle;
    }

    /** Drawing goes on only while the screen is active. */
    public void setActive(boolean active) {
        if (active) {
            view.resumeRendering();
        } else {
            view.pauseRendering();
        }
    }

    /** The clips (indexes, inclusive) a timeline prepares first. */
    public void setClipRange(int start, int end) {
        clipRangeStart = start;
        clipRangeEnd = end;
    }

    public int[] getClipRange() {
        return new int[]{clipRangeStart, clipRangeEnd};
    }

    public void release() {
        // Setting exportDone ends the wait loop in beginOutput, which then stops the encoder.
        exporting = false;
        exportDone = true;
        view.pauseRendering();
        view.release();
        MediaPin.stopVideoStatic();
        // Time updates of the last frames drawn are dropped: the screen may have a new player.
        if (handler != null) {
            handler.removeMessages(3);
        }
        // Cleared only if no newer player has taken over.
        if (current == this) {
            current = null;
        }
    }

    public void setExportName(String name) {
        exportName = name;
    }

    /** false: the player only exports, nothing is shown. */
    public void setPreviewEnabled(boolean enabled) {
        offscreen = !enabled;
    }

    public void setExportEnabled(boolean enabled) {
        outPutMode = enabled;
    }

    /** Stops preview playback so the project can be exported. */
    public void prepareExport() {
        pause();
        MediaPin.pauseVideoStatic();
        MediaPin.stopVideoStatic();
        outPutMode = true;
        outPutPrepared = true;
        ClipStats.currentEntry = this;
    }

    public static void setExportQuality(int quality) {
        exportQuality = quality;
    }

    /**
     * The encode size for a view of width x height at the export quality (1 fast, 2 HD, 3 1080p):
     * the short side becomes 480, 720 or 1080, both sides even. data is the project's timeline.
     */
    public static int[] computeEncodeSize(FxMediaDatabase data, int width, int height) {
        // Any quality other than 2 or 3 gives 480. For example, 1920x1080 at quality 2 scales by
        // 0.667 to 1280x720, and 1000x562 at quality 1 gives 854x480.
        int shortSide = exportQuality == 3 ? 1080 : exportQuality == 2 ? 720 : 480;
        int w = Math.max(width, 1);
        int h = Math.max(height, 1);
        float scale = shortSide / (float) Math.min(w, h);
        // & ~1 clears the low bit, rounding odd sizes down to even.
        return new int[]{Math.round(w * scale) & ~1, Math.round(h * scale) & ~1};
    }

    /**
     * Exports the prepared project as an MP4 of width x height at 25 frames per second, on the
     * calling thread; the render thread draws the frames. Ends with message 24 (23 on failure).
     */
    public void beginOutput(int quality, int width, int height) {
        exportQuality = quality;
        outputWidth = width;
        outputHeight = height;
        String dir = StoragePaths.getOutputDir(3);
        new File(dir).mkdirs();
        String path = dir + StoragePaths.createFileName(context, ".mp4", exportName);
        ClipStats.exportPath = path;
        ClipStats.clipCount = 0;
        ClipStats.abortRequested = false;
        // Always at least one frame: 10.02 s gives 251 frames, and an empty project gives 1.
        exportFrames = Math.max(1, Math.round(getTotalTime() * EXPORT_FPS));
        exportFrame = 0;
        lastProgress = -1;
        exportError = null;
        exportDone = false;
        // Uses 4 bytes per pixel for pixel format 2 and 2 otherwise, so 1280x720 needs 3,686,400
        // or 1,843,200 bytes.
        int bytes = FxFrame.pixelFormat == 2 ? 4 : 2;
        exportBuffer = ByteBuffer.allocateDirect(width * height * bytes).order(ByteOrder.nativeOrder());
        view.setBuffer(exportBuffer);
        try {
            // If the encoder cannot start, message 23 is sent before any export flag is set, so
            // nothing needs undoing.
            VideoEncoder.StartEncode(path, width, height, (int) EXPORT_FPS);
        } catch (IOException e) {
            e.printStackTrace();
            send(23, null);
            return;
        }
        isScaledRender = true;
        // The ratio of output size to view size; it stays 1 while the view has no size yet.
        renderScaleX = view.getWidth() > 0 ? width / (float) view.getWidth() : 1.0f;
        renderScaleY = view.getHeight() > 0 ? height / (float) view.getHeight() : 1.0f;
        outputReset = true;
        nextClipCount = 0;
        outputDurDelayAdjust = 0;
        MediaPin.latestPicOutputCounter = 0;
        outPutMode = true;
        FxConfig.isExporting = true;
        beginOutPut = true;
        encodeFrameIsNotEnded = true;
        long start = System.currentTimeMillis();
        // The clock is paused and set to 0. From here exportStep moves it frame by frame rather
        // than in real time.
        renderer.pause();
        renderer.setCurrentTime(0);
        renderer.setOutputSize(width, height);
        FxRenderer.setRenderMode(RenderMode.Output);
        // Set last, after every shared value is ready, because the render thread starts exporting
        // as soon as it sees this flag.
        exporting = true;
        view.resumeRendering();
        // This thread blocks here, polling every 10 ms; an interrupt ends the wait early.
        while (!exportDone) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        exporting = false;
        isScaledRender = false;
        try {
            // The encoder is stopped on every path past the loop, including abort and release.
            VideoEncoder.StopEncode();
        } catch (IOException e) {
            exportError = e;
        }
        exportPassTime = (System.currentTimeMillis() - start) / 1000f;
        // The 0.04 s floor (one frame) keeps the division defined for an empty project.
        exportRate = exportPassTime / Math.max(getTotalTime(), 0.04f);
        beginOutPut = false;
        Logger.logInfo(TAG, "export done: " + path + " frames:" + exportFrame + " in " + exportPassTime + " s");
        // Message 24 also ends a cancelled export; only an encoder error gives 23.
        send(exportError == null ? 24 : 23, null);
    }

    /** Called by the renderer before each frame, on the render thread. */
    void onFrame(float time) {
        // While exporting, frames are driven only by exportStep, and no time or end messages are
        // sent.
        if (exporting) {
            exportStep();
            return;
        }
        if (!renderer.isPlaying()) {
            return;
        }
        float total = getTotalTime();
        // Requiring total > 0 means an empty project never reports an end.
        if (total > 0 && time >= total) {
            // The end is reported once, until play, setRenderTime or resetPlayback clears
            // endReported.
            if (!endReported) {
                endReported = true;
                renderer.pause();
                send(0, null);
            }
            return;
        }
        long now = System.currentTimeMillis();
        // Sends at most one time update per 40 ms, about 25 a second.
        if (now - lastTimeUpdate >= 40) {
            lastTimeUpdate = now;
            Bundle data = new Bundle();
            data.putFloat("cur_time", time);
            data.putFloat("total_time", total);
            send(3, data);
        }
    }

    /**
     * One export step on the render thread: encodes the frame drawn last time (read back into the
     * buffer by the graphics library) and moves the clock to the next frame's time.
     */
    void exportStep() {
        // The first call has nothing drawn yet. Each later call encodes the frame drawn for the
        // time set by the previous call, so exactly exportFrames frames are encoded.
        if (exportFrame > 0) {
            try {
                // A false result from the encoder ends the export.
                if (!VideoEncoder.EncodeFrame(exportBuffer, FxFrame.pixelFormat)) {
                    exportDone = true;
                }
            } catch (IOException e) {
                exportError = e;
                exportDone = true;
            }
        }
        // The export also ends on reaching the frame count, when encodeFrameIsNotEnded is cleared,
        // or on abortRequested.
        if (exportFrame >= exportFrames || !encodeFrameIsNotEnded || ClipStats.abortRequested) {
            exportDone = true;
        }
        if (exportDone) {
            exporting = false;
            return;
        }
        outputVideoTime = exportFrame / EXPORT_FPS;
        renderer.setCurrentTime(outputVideoTime);
        exportFrame++;
        // Integer percent, sent only when it changes. With 251 frames a message goes out every 2
        // or 3 frames, and 100 is sent before the last frame is encoded.
        int progress = exportFrame * 100 / exportFrames;
        if (progress != lastProgress) {
            lastProgress = progress;
            Bundle data = new Bundle();
            data.putInt("state", 0);
            data.putInt("progress", progress);
            send(22, data);
        }
    }

    void send(int what, Bundle data) {
        // Without a handler, messages are dropped.
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage(what);
        if (data != null) {
            msg.setData(data);
        }
        handler.sendMessage(msg);
    }

    /** MediaPin's output decoding has taken the reset. */
    public static void resetOutput() {
        outputReset = false;
    }

    /**
     * false: the video player is prepared and waits (message 26 to the current player's screen);
     * true: it is about to play.
     */
    public static void setPlayFlag(boolean playing) {
        VideoPlayer p = current;
        // A value of true sends nothing.
        if (!playing && p != null) {
            Bundle data = new Bundle();
            data.putBoolean("state", p.isPlaying());
            p.send(26, data);
        }
    }

    /** The video player finished a seek (message 27 to the current player's screen). */
    public static void onSeekDone(MediaPlayer mp) {
        previewReady = true;
        VideoPlayer p = current;
        if (p != null) {
            Bundle data = new Bundle();
            int position = 0;
            try {
                // getCurrentPosition throws IllegalStateException in some player states, and 0 is
                // reported in that case.
                position = mp.getCurrentPosition();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            data.putInt("cur_time_seek_complete", position);
            p.send(27, data);
        }
    }
}
