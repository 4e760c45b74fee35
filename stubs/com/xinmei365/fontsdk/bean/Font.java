package com.xinmei365.fontsdk.bean;

import android.graphics.Typeface;

import com.xinmei365.fontsdk.FontCenter;
import com.xinmei365.fontsdk.callback.FontTypefaceCallBack;

import java.io.File;

/**
 * Replacement for the Xinmei font SDK (not served): one font file, offered in the font folder
 * (source) and, once downloaded, kept in the local font folder (local). Typefaces are loaded at
 * once, on the caller's thread.
 */
public class Font {
    private final String source;
    private final String local;

    public Font(File source, File local) {
        this.source = source == null ? null : source.getAbsolutePath();
        this.local = local.getAbsolutePath();
    }

    public String getFontIdNo() {
        String name = new File(local).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public String getFontName() {
        return getFontIdNo();
    }

    public String getFontLocalPath() {
        return local;
    }

    public boolean isLocalFont() {
        return new File(local).isFile();
    }

    public FontStatus getFontState() {
        return isLocalFont() ? FontStatus.LOCAL : FontCenter.getInstance().getDownloadState(this);
    }

    public void delete() {
        new File(local).delete();
    }

    public void getTypeface(FontTypefaceCallBack callback) {
        load(new File(local), callback);
    }

    public void getPreviewTypeface(FontTypefaceCallBack callback) {
        load(new File(isLocalFont() || source == null ? local : source), callback);
    }

    private void load(File file, FontTypefaceCallBack callback) {
        Typeface typeface = null;
        try {
            typeface = file.isFile() ? Typeface.createFromFile(file) : null;
        } catch (RuntimeException e) {
            typeface = null;
        }
        if (typeface == null) {
            callback.onFailure(new FailureInfo("cannot load " + file));
        } else {
            callback.onSuccess(getFontIdNo(), typeface);
        }
    }
}
