/*
 * Orders VolumeEntity items by start time, then end time, ascending by default or descending when
 * built with sort order -1.
 */
package com.pribelio.starmagic.util;

import com.pribelio.starmagic.clip.VolumeEntity;

import java.util.Comparator;

public class TimeRangeComparator implements Comparator {

    private int sortOrder;

    @Override
    public int compare(Object lhs, Object rhs) {
        // Any argument that is not a VolumeEntity fails with ClassCastException.
        VolumeEntity aa = (VolumeEntity) lhs;
        VolumeEntity bb = (VolumeEntity) rhs;
        return compareWithOrder(aa, bb);
    }

    public TimeRangeComparator() {
    }

    public TimeRangeComparator(int sortOrder1) {
        sortOrder = sortOrder1;
    }

    public int compareByStart(VolumeEntity aa, VolumeEntity bb) {
        if (aa.startTime != bb.startTime) {
            // 按照开始时间升序排列
            return aa.startTime - bb.startTime;
        } else {
            // 开始时间相同按结束时间升序排
            return aa.endTime - bb.endTime;
        }
    }

    private int compareReversed(VolumeEntity aa, VolumeEntity bb) {
        // Swapping the arguments reverses both keys, so equal starts put the later end first.
        return compareByStart(bb, aa);
    }

    public int compareWithOrder(VolumeEntity aa, VolumeEntity bb) {
        // Any value other than -1, including the default 0, sorts ascending.
        return (sortOrder == -1) ? compareReversed(aa, bb) : compareByStart(aa, bb);
    }

}
