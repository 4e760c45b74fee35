package org.xvideo.videoeditor.database;

import java.io.Serializable;

/**
 * A local theme read from its config.json: picture sequence, music, particles and the
 * transition, filter and movement it applies. The shared instance holds the current theme.
 */
public class FxTitleEntity implements Serializable {
    /**
     * Kept fixed so a theme saved in a draft stays readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    public enum Move {
        NONE, RANDOM, RANDOM_NOT_SQUARE
    }

    public enum Trans {
        NONE, FADE, SHANBAI
    }

    public enum Filter {
        NONE
    }

    /**
     * One shared instance holds the current theme; resetState clears it for the next one instead
     * of making a new object.
     */
    private static FxTitleEntity instance;

    public int fxThemeId;
    public int index;
    public int foldSize;
    public String themeFilePath;
    public String musicConfig;
    public String[] picSequence;
    /**
     * The particle strings start empty rather than null, and resetState restores that.
     */
    public String particle = "";
    public String particleVS = "";
    public String particleFS = "";
    public String particleConfigPath = "";

    private Move move = Move.NONE;
    private Trans trans = Trans.NONE;
    private Filter filter = Filter.NONE;

    /**
     * Synchronized, so two threads asking first cannot create two instances.
     */
    public static synchronized FxTitleEntity getFxTitleEntityInstance() {
        if (instance == null) {
            instance = new FxTitleEntity();
        }
        return instance;
    }

    /**
     * Puts every field back to its initial value.
     */
    public void resetState() {
        fxThemeId = 0;
        index = 0;
        foldSize = 0;
        themeFilePath = null;
        musicConfig = null;
        picSequence = null;
        particle = "";
        particleVS = "";
        particleFS = "";
        particleConfigPath = "";
        move = Move.NONE;
        trans = Trans.NONE;
        filter = Filter.NONE;
    }

    public Trans getTrans() {
        return trans;
    }

    public void setTrans(Trans trans) {
        this.trans = trans;
    }

    public void setMove(Move move) {
        this.move = move;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }
}
