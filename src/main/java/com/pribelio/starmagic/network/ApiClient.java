package com.pribelio.starmagic.network;

import com.pribelio.starmagic.data.AudioRepository;

import org.xvideo.videoeditor.database.ConfigServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The app's requests to the material server (JSON bodies POSTed through HttpPoster's encrypted
 * form to ConfigServer.getZoneUrl() plus a path) and to the GIF search API.
 */
public class ApiClient {

    /** The GIF search API's host; with the "starmagic.server" setting its requests go to that server. */
    private static final String GIF_API_HOST = "http://api.giphy.com";

    /** POSTs the JSON body to the server path and returns the reply, or null on failure. */
    public static String request(String path, String json) {
        // readText turns a null stream into a null reply.
        return readText(HttpPoster.postEncryptedRequest(ConfigServer.getZoneUrl() + path, json));
    }

    /** GETs the URL on its own thread and hands the reply text to the callback. */
    public static void fetch(final String url, final AudioRepository.DataCallback callback) {
        // Each call gets a new thread, and the callback runs on that thread, not on the main
        // thread.
        new Thread() {
            @Override
            public void run() {
                String server = System.getProperty("starmagic.server");
                // With the setting, a plain text replace swaps the host; URLs for other hosts pass
                // unchanged.
                String target = server != null ? url.replace(GIF_API_HOST, server) : url;
                String result = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    // Any status other than 200 counts as a failure, and its body is not read.
                    if (conn.getResponseCode() == 200) {
                        result = readText(conn.getInputStream());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Exactly one of the two callbacks runs for each request.
                if (result != null) {
                    callback.onSuccess(result);
                } else {
                    // The message names the URL as given, not the rewritten one.
                    callback.onFailed("request failed: " + url);
                }
            }
        }.start();
    }

    /** The translate API is not available here (plain stand-in): the caller keeps its own words. */
    public static void fetchTranslation(String url, AudioRepository.DataCallback callback) {
        // Fails at once, on the caller's thread.
        callback.onFailed("no translation service");
    }

    /** Reports a finished download of a material of the given type to the server. */
    public static void reportMaterialDownload(int type, String materialName, String json, AudioRepository.DataCallback callback) {
        // The callback runs on the calling thread once the request returns. materialName is used
        // only in the failure message.
        String result = request("/materialClient/reportDownload.htm?materialType=" + type, json);
        if (result != null) {
            callback.onSuccess(result);
        } else {
            callback.onFailed("report failed: " + materialName);
        }
    }

    private static String readText(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            // The reply is decoded as UTF-8, whatever charset the server names.
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
