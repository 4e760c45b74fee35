package com.xinmei365.fontsdk.callback;

import android.graphics.Typeface;

import com.xinmei365.fontsdk.bean.FailureInfo;

/**
 * Replacement for the Xinmei font SDK (not served): receives a loaded typeface with the id of
 * its font.
 */
public interface FontTypefaceCallBack {
    void onSuccess(String fontId, Typeface typeface);

    void onFailure(FailureInfo info);
}
