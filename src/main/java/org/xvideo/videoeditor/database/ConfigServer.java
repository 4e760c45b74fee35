package org.xvideo.videoeditor.database;

/**
 * Addresses of the material server. The base URL is the system property "starmagic.server"
 * (for example http://127.0.0.1:8090/), read when each address is built.
 */
public class ConfigServer {
    private static final String DEFAULT_SERVER = "http://127.0.0.1:8090/";

    private static String getServer() {
        String server = System.getProperty("starmagic.server", DEFAULT_SERVER);
        return server.endsWith("/") ? server : server + "/";
    }

    /** The base URL without its closing slash. */
    public static String getZoneUrl() {
        String server = getServer();
        return server.substring(0, server.length() - 1);
    }

    /** Material list requests; the caller appends the method name and its parameters. */
    public static String getMaterialUrl() {
        return getServer() + "api/material?method=";
    }

    public static String getZoneFileUrl() {
        return getServer() + "files/";
    }

    public static String getEditGifUrl() {
        return getServer() + "editgif/";
    }
}
