package com.pribelio.starmagic.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Display options of the image loader for the material covers and icons.
 */
public class ImageOptionsFactory {
    /** Options showing {@code placeholderRes} while loading, for an empty uri and on failure. */
    public static DisplayImageOptions createOptions(int placeholderRes, boolean cacheInMemory,
                                                    boolean cacheOnDisk, boolean considerExif) {
        // One placeholder covers loading, empty uri and failure. considerExif makes the loader
        // honour the photo's EXIF rotation.
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(placeholderRes)
                .showImageForEmptyUri(placeholderRes)
                .showImageOnFail(placeholderRes)
                .cacheInMemory(cacheInMemory)
                .cacheOnDisk(cacheOnDisk)
                .considerExifParams(considerExif)
                .build();
    }
}
