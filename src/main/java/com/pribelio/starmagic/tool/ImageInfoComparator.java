/*
 * Orders ImageDetailInfo objects by duration, longest first: with durations 5 and 3 as o1 and o2,
 * compare returns -1, so 5 sorts ahead; equal durations return 0.
 */
package com.pribelio.starmagic.tool;

import java.util.Comparator;

public class ImageInfoComparator implements Comparator {
    public int compare(Object o1, Object o2) {
        ImageDetailInfo info1 = (ImageDetailInfo) o1;
        ImageDetailInfo info2 = (ImageDetailInfo) o2;
        return compareInfos(info1, info2);
    }

    public int compareInfos(ImageDetailInfo info1, ImageDetailInfo info2) {
        if (info2.duration < info1.duration) {
            return -1;
        }
        if (info2.duration == info1.duration) {
            return 0;
        }
        return 1;
    }
}
