package hl.productor.fxlib;

/** What a clip's pixels come from. */
public enum MediaType {
    Unknown, Image, Video, Camera
}
