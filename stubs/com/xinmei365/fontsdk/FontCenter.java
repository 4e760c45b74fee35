package com.xinmei365.fontsdk;

import android.os.Handler;
import android.os.Looper;

import com.xinmei365.fontsdk.bean.Font;
import com.xinmei365.fontsdk.bean.FontStatus;
import com.xinmei365.fontsdk.callback.FontScanCallBack;
import com.xinmei365.fontsdk.callback.FontTypefaceCallBack;
import com.xinmei365.fontsdk.download.DownloadInfo;
import com.xinmei365.fontsdk.download.DownloadListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Replacement for the Xinmei font SDK and its font server (neither is served). Fonts are offered
 * from a local folder (system property "fontsdk.source") and downloaded by copying them, in
 * steps, into the local font folder (system property "fontsdk.local"); an unfinished copy waits
 * in a ".part" file until the download goes on. Listeners hear each step on the main thread.
 */
public class FontCenter {
    private static FontCenter instance;

    private final Map<String, FontStatus> states = new HashMap<String, FontStatus>();
    private final Map<String, Set<DownloadListener>> listeners = new HashMap<String, Set<DownloadListener>>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized FontCenter getInstance() {
        if (instance == null) {
            instance = new FontCenter();
        }
        return instance;
    }

    private static File folder(String key, String name) {
        return new File(System.getProperty(key, System.getProperty("java.io.tmpdir") + "/fontsdk/" + name));
    }

    private static List<Font> list(File dir, boolean offered) {
        List<Font> fonts = new ArrayList<Font>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName().toLowerCase();
                if (f.isFile() && (name.endsWith(".ttf") || name.endsWith(".otf"))) {
                    File local = new File(folder("fontsdk.local", "fonts"), f.getName());
                    fonts.add(new Font(offered ? f : null, local));
                }
            }
        }
        return fonts;
    }

    /** The fonts offered for download. */
    public List<Font> getFonts() {
        return list(folder("fontsdk.source", "source"), true);
    }

    /** The fonts in the local font folder. */
    public void scanFonts(FontScanCallBack callback) {
        File dir = folder("fontsdk.local", "fonts");
        if (dir.isDirectory()) {
            callback.onSuccess(list(dir, false));
        } else {
            callback.onFailure("no font folder " + dir);
        }
    }

    public synchronized FontStatus getDownloadState(Font font) {
        FontStatus state = states.get(font.getFontIdNo());
        return state != null ? state : FontStatus.NONE;
    }

    public synchronized void addDownloadFontListener(Font font, DownloadListener listener) {
        Set<DownloadListener> set = listeners.get(font.getFontIdNo());
        if (set == null) {
            set = new LinkedHashSet<DownloadListener>();
            listeners.put(font.getFontIdNo(), set);
        }
        set.add(listener);
    }

    public synchronized void removeDownloadFontListener(Font font, DownloadListener listener) {
        Set<DownloadListener> set = listeners.get(font.getFontIdNo());
        if (set != null) {
            set.remove(listener);
        }
    }

    public void getPreviewTypeface(Font font, FontTypefaceCallBack callback) {
        font.getPreviewTypeface(callback);
    }

    public void pauseDownloadFont(Font font) {
        synchronized (this) {
            FontStatus state = states.get(font.getFontIdNo());
            if (state != FontStatus.PREPARE && state != FontStatus.PROCESS) {
                return;
            }
            states.put(font.getFontIdNo(), FontStatus.PAUSE);
        }
    }

    public void downloadFont(final Font font, DownloadListener listener) {
        if (listener != null) {
            addDownloadFontListener(font, listener);
        }
        synchronized (this) {
            states.put(font.getFontIdNo(), FontStatus.PREPARE);
        }
        post(font, 0, new DownloadInfo(font.getFontIdNo(), 0, 0), 0);
        worker.execute(new Runnable() {
            public void run() {
                copy(font);
            }
        });
    }

    private void copy(Font font) {
        String id = font.getFontIdNo();
        File source = new File(folder("fontsdk.source", "source"), new File(font.getFontLocalPath()).getName());
        File local = new File(font.getFontLocalPath());
        File part = new File(local.getPath() + ".part");
        long total = source.length();
        long done = part.length();
        int percent = -1;
        try {
            local.getParentFile().mkdirs();
            InputStream in = new FileInputStream(source);
            OutputStream out = new FileOutputStream(part, true);
            try {
                in.skip(done);
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    synchronized (this) {
                        if (states.get(id) == FontStatus.PAUSE) {
                            post(font, 3, new DownloadInfo(id, done, total), 0);
                            return;
                        }
                        states.put(id, FontStatus.PROCESS);
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    DownloadInfo info = new DownloadInfo(id, done, total);
                    if (info.getPercent() != percent) {
                        percent = info.getPercent();
                        post(font, 2, info, 0);
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            if (done < total || !part.renameTo(local)) {
                throw new IOException("incomplete " + part);
            }
            synchronized (this) {
                states.remove(id);
            }
            post(font, 5, new DownloadInfo(id, done, total), 0);
        } catch (IOException e) {
            synchronized (this) {
                states.remove(id);
            }
            post(font, 6, new DownloadInfo(id, done, total), -1);
        }
    }

    /** Steps: 0 prepared, 2 processing, 3 paused, 5 successed, 6 failed. */
    private void post(Font font, final int step, final DownloadInfo info, final int code) {
        final List<DownloadListener> targets;
        synchronized (this) {
            Set<DownloadListener> set = listeners.get(font.getFontIdNo());
            targets = set == null ? new ArrayList<DownloadListener>() : new ArrayList<DownloadListener>(set);
        }
        mainHandler.post(new Runnable() {
            public void run() {
                for (DownloadListener l : targets) {
                    switch (step) {
                        case 0: l.prepared(info); break;
                        case 2: l.processing(info); break;
                        case 3: l.paused(info); break;
                        case 5: l.successed(info); break;
                        default: l.failed(info, code); break;
                    }
                }
            }
        });
    }
}
