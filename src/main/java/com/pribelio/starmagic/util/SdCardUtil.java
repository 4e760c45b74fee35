/*
 * Tests whether the output directory can be written by creating it, creating a file named by the
 * current time in milliseconds with a ".test" suffix, and deleting that file at once. The result
 * is what createNewFile returned; a null directory gives false, and an exception gives false and,
 * when a list is passed, adds its message. Calls are synchronized on the class.
 */
package com.pribelio.starmagic.util;

import java.io.File;
import java.util.ArrayList;

import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.tool.Logger;

public class SdCardUtil {
  private static String lastPath = "";
  private static String lastName = "";

  public synchronized static boolean isSdCardAvailable(ArrayList<String> errors) {
    boolean result = false;

    try {
      String outPutPath = StoragePaths.getOutputDir(3);
      Logger.logInfo("SdCardUtil", "detectSDCardAvailability outPutPath:" + outPutPath);
      if (outPutPath != null) {
        FileUtil.createDirs(outPutPath);
        String testFileName = outPutPath + TimeUtil.currentMillis() + ".test";
        File testFile = new File(testFileName);
        result = testFile.createNewFile();
        testFile.delete();
      }
    }
    catch (Exception e) {
      if (errors != null)
        errors.add(e.getMessage());
      e.printStackTrace();
      Logger.logInfoWithThrowable("SdCardUtil", "detectSDCardAvailability", e);
    }

    return result;
  }

}
