package com.freevideomaker.http.request;

import android.content.Context;

import com.freevideomaker.common.bean.BaseBean;
import com.google.gson.Gson;

import org.xvideo.videoeditor.database.ConfigServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stands for the maker's request library (com.freevideomaker): sends a bean as a JSON POST to
 * ConfigServer.getZoneUrl() plus the bean's action path, on its own thread, and hands the reply to
 * the callback.
 */
public class RequestManager {

    private static RequestManager instance;
    private String requestUrl;

    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    public void sendRequest(final BaseBean bean, Context context, final RequestCallback callback) {
        final String path = bean.getActionPath();
        final String body = new Gson().toJson(bean);
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(ConfigServer.getZoneUrl() + path).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                    if (conn.getResponseCode() != 200) {
                        callback.onThemesResult(path, 0, "HTTP " + conn.getResponseCode());
                        return;
                    }
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        reply.write(buf, 0, n);
                    }
                    in.close();
                    callback.onThemesResult(path, 1, reply.toString("UTF-8"));
                } catch (Exception e) {
                    callback.onThemesResult(path, 0, e.toString());
                }
            }
        }.start();
    }

    /** The path of the request last sent. */
    public void setRequestUrl(String url) {
        requestUrl = url;
    }
}
