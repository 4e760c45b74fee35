package org.stagex.danmaku.player;

/**
 * Stand-in for the native muxer that joined the encoded video with the project's sound. The
 * encoder stand-in writes the finished MP4 itself, so no muxing ever runs for an abort to stop.
 */
public class VideoMuxer {

    public static void nativeAbortTranscodingRunningInfo() {
    }
}
