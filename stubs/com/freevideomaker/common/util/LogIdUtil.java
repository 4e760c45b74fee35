package com.freevideomaker.common.util;

import java.util.UUID;

/**
 * Stands for the maker's request library (com.freevideomaker): the id that ties a download task to
 * its log lines and reports.
 */
public class LogIdUtil {

    public static String newLogId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
