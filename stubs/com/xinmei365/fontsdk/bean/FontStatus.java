package com.xinmei365.fontsdk.bean;

/**
 * Replacement for the Xinmei font SDK (not served): where a font stands between the font folder
 * it is offered from and the local folder it is downloaded to.
 */
public enum FontStatus {
    NONE, PREPARE, PROCESS, PAUSE, LOCAL
}
