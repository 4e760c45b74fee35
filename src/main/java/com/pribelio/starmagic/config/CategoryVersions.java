package com.pribelio.starmagic.config;

/**
 * The newest material version of each store category, as last heard from the material server;
 * the store marks a category as new while its version is above the one the user has seen.
 */
public class CategoryVersions {
    /**
     * These are static fields, so they start at 0 in every new process.
     */
    public static int themeVersion;
    public static int musicVersion;
    public static int fxVersion;
    public static int textEffectVersion;
    public static int stickerVersion;
    public static int audioVersion;
}
