/*
 * Reports the JVM heap figures from Runtime in megabytes, rounded by NumberUtil.roundDouble.
 * getMemoryInfo formats max, total and free into one line, getMaxHeapMb returns only the max, and
 * logMemoryInfo logs the line only when Logger.debugEnabled is set.
 */
package com.pribelio.starmagic.util;

import com.pribelio.starmagic.tool.Logger;

public class SystemRuntimeInfo {
  public static String getMemoryInfo() {
    String maxText = null;
    // Bytes are divided by 1024 twice, so 268435456 bytes gives 256.0 before rounding.
    double dataValue = Runtime.getRuntime().maxMemory() / 1024.0 / 1024.0;
    maxText = NumberUtil.roundDouble(dataValue, 4, 4) + "MB";
    String totalText = NumberUtil.roundDouble(Runtime.getRuntime()
        .totalMemory() / 1024.0 / 1024.0, 4, 4) + "MB";
    String freeText = NumberUtil.roundDouble(Runtime.getRuntime().freeMemory() / 1024.0 / 1024.0, 4, 4) + "MB";
    String result = "HeapMemory max:" + maxText + " total:" + totalText + " free:" + freeText;

    return result;
  }

  public static double getMaxHeapMb() {
    double result = NumberUtil.roundDouble(Runtime.getRuntime().maxMemory() / 1024.0 / 1024.0, 4, 4);

    return result;
  }

  public static void logMemoryInfo(String tag) {
    if (Logger.debugEnabled) {
      String log = getMemoryInfo();
      if (tag != null)
        log = tag + " " + log;
      Logger.logInfo("SystemRuntimeInfo", log);
    }

  }
}
