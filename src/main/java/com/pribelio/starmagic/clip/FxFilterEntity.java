/*
 * Serializable record of one filter over a time span. index and filterId both start at -1, which
 * lies outside the 0,1,2,... range noted for index.
 */
package com.pribelio.starmagic.clip;

import java.io.Serializable;

public class FxFilterEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    public int index = -1;//filter index:0,1,2,...
    public int filterId = -1;
    public float startTime;
    public float endTime;
    public boolean isTheme = false; // judge the filter is theme special effects or not

    public FxFilterEntity() {
    }

    @Override
    public String toString() {
        // Prints filterId and the two times; index and isTheme are left out.
        String retStr = "FxFilterEntity Object Info:\n";
        retStr += "filterId:" + filterId + "\n";
        retStr += "startTime:" + startTime + "\n";
        retStr += "endTime:" + endTime + "\n";
        return retStr;
    }
}
