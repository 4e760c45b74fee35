package com.xinmei365.fontsdk.bean;

/**
 * Replacement for the Xinmei font SDK (not served): why loading a font failed.
 */
public class FailureInfo {
    public final String message;

    public FailureInfo(String message) {
        this.message = message;
    }
}
