package com.xinmei365.fontsdk.callback;

import com.xinmei365.fontsdk.bean.Font;

import java.util.List;

/**
 * Replacement for the Xinmei font SDK (not served): receives the fonts found in the local font
 * folder.
 */
public interface FontScanCallBack {
    void onSuccess(List<Font> fonts);

    void onFailure(String message);
}
