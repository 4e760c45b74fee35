package materialserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import lib.crypto.core.util.ByteEncryptor;
import lib.crypto.core.util.KeyEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

/**
 * Stands for the material server behind ConfigServer.getZoneUrl()/getMaterialUrl() and for the GIF
 * search API (the Giphy URLs of MaterialGiphyFragment): a small working replacement on Java's
 * built-in HTTP server that lists and serves the material files of the folder it is given.
 *
 * Folder layout:
 *   TYPE/ID-NAME.zip          a material of that type (1 sticker, 4 sound effect, 5 theme, 7 music,
 *                             8 text style, 10 FX); ID is a number, unique over the folder
 *   TYPE/ID-NAME.png|.jpg     its icon (optional)
 *   TYPE/ID-NAME.pro          an empty file that marks the material Pro (optional)
 *   TYPE/CID-CATEGORY/...     a category of that type (listed by the FX, music and sound category
 *                             requests) holding materials the same way; the material list request
 *                             with categoryId=CID lists that category's materials
 *   gif/NAME.gif              the GIFs, found by the GIF search from their file names
 *   download/playlist.txt     the recommended apps, {"applist":[{title, imageurl, apkurl, info}]}
 *                             (any file under download/ is served at /download/...)
 * A material's version is its zip's modification time in seconds; its size is the zip's length.
 *
 * Run: java -cp target/classes:GSON_JAR materialserver.MaterialServer FOLDER [PORT]
 * It prints its base URL; the app is pointed at it by the system property "starmagic.server".
 */
public class MaterialServer {

    /** HttpPoster's key for the encrypted request bodies (application/octet-stream). */
    private static final String BODY_KEY = "ENCRYPTION_KEY_PLACEHOLDER";
    private static final Pattern MATERIAL = Pattern.compile("(\\d+)-(.+)\\.zip");
    private static final Pattern FOLDER = Pattern.compile("(\\d+)-(.+)");
    private static final int PAGE = 20;
    private static final Map<String, Integer> CATEGORY_TYPES = new HashMap<>();

    static {
        CATEGORY_TYPES.put("getFxTypeList.htm", 10);
        CATEGORY_TYPES.put("getMusicTypeList.htm", 7);
        CATEGORY_TYPES.put("getSoundTypeList.htm", 4);
    }

    private final File root;
    private final HttpServer server;

    public MaterialServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: MaterialServer FOLDER [PORT]");
            System.exit(2);
        }
        MaterialServer server = new MaterialServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(server.getUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // The action is the "method" parameter (getMaterialUrl() + "getMaterialList&..."), or
            // else the last part of the path ("/themeClient/getThemes.htm").
            URI uri = ex.getRequestURI();
            String target = uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
            String path = uri.getRawPath();
            Map<String, String> params = new HashMap<>();
            for (String part : uri.getRawQuery() != null ? uri.getRawQuery().split("&") : new String[0]) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    params.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
                }
            }
            String action = params.containsKey("method") ? params.get("method") : path.substring(path.lastIndexOf('/') + 1);

            if (path.startsWith("/files/")) {
                sendFile(ex, new File(root, URLDecoder.decode(path.substring(7), "UTF-8")));
            } else if (path.startsWith("/download/")) {
                sendFile(ex, new File(root, URLDecoder.decode(path.substring(1), "UTF-8")));
            } else if (path.startsWith("/v1/stickers/")) {
                sendJson(ex, gifs("search".equals(action) ? params.get("q") : null,
                        intParam(params, "offset", 0), intParam(params, "limit", 25)));
            } else if (action.equals("getMaterialList")) {
                int page = Math.max(1, intParam(params, "page", 1));
                int size = intParam(params, "item", PAGE);
                sendJson(ex, materialList(intParam(params, "materialType", 0), intParam(params, "categoryId", -1), (page - 1) * size, size));
            } else if (action.equals("downMaterialItem") || action.equals("downloadMaterial.htm")) {
                File zip = findMaterial(intParam(params, "materialId", -1));
                if (zip == null) {
                    send(ex, 404, "no such material".getBytes("UTF-8"));
                } else {
                    sendFile(ex, zip);
                }
            } else if (action.equals("getThemes.htm") || action.equals("getSubtitles.htm")) {
                // The request bean: position = start index, coverUrl = material type.
                JsonObject body = readBody(ex);
                sendJson(ex, materialList(Integer.parseInt(body.get("coverUrl").getAsString()), -1,
                        body.has("position") ? body.get("position").getAsInt() : 0, PAGE));
            } else if (CATEGORY_TYPES.containsKey(action)) {
                JsonObject body = readBody(ex);
                sendJson(ex, categoryList(CATEGORY_TYPES.get(action), body.has("startId") ? body.get("startId").getAsInt() : 0));
            } else if (action.equals("reportDownload.htm")) {
                readBody(ex);
                Map<String, Object> reply = new LinkedHashMap<>();
                reply.put("retCode", 1);
                sendJson(ex, reply);
            } else {
                send(ex, 404, ("unknown request " + target).getBytes("UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 400, String.valueOf(e).getBytes("UTF-8"));
        } finally {
            ex.close();
        }
    }

    /**
     * One page of the materials of a type, or of its category with that id (category >= 0), as
     * MusicCategory{title, musics[MusicMaterial]}.
     */
    private Map<String, Object> materialList(int type, int category, int start, int size) throws IOException {
        List<File> all = new ArrayList<>();
        File[] dirs = category < 0 ? new File[]{new File(root, String.valueOf(type))}
                : new File(root, String.valueOf(type)).listFiles(f -> f.isDirectory() && materialId(f) == category);
        for (File dir : dirs != null ? dirs : new File[0]) {
            collectMaterials(dir, all);
        }
        all.sort((a, b) -> Long.compare(materialId(a), materialId(b)));
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = Math.max(0, start); i < all.size() && items.size() < size; i++) {
            File zip = all.get(i);
            Matcher m = MATERIAL.matcher(zip.getName());
            m.matches();
            String icon = icon(zip);
            Map<String, Object> item = new LinkedHashMap<>();
            // MusicMaterial's field names, in the meaning the download code gives them.
            item.put("status", Integer.parseInt(m.group(1)));
            item.put("music_id", 0);
            item.put("type", (int) (zip.lastModified() / 1000));
            item.put("duration", type);
            item.put("name", m.group(2));
            item.put("genre", icon);
            // A music or sound effect names its audio file (the zip's entry), whose extension the app reads.
            item.put("fileName", type == 4 || type == 7 ? firstEntry(zip) : icon);
            item.put("price", 0);
            item.put("quality", new File(zip.getPath().substring(0, zip.getPath().length() - 4) + ".pro").isFile() ? 1 : 0);
            item.put("artist", "");
            item.put("album", "");
            item.put("url", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(zip.lastModified())));
            item.put("count", System.currentTimeMillis() - zip.lastModified() < 7 * 24 * 3600 * 1000L ? 1 : 0);
            item.put("playCount", Integer.parseInt(m.group(1)));
            item.put("likeCount", (int) zip.length());
            item.put("tags", new ArrayList<>());
            items.add(item);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("ret", 1);
        reply.put("retCode", 1);
        reply.put("nextStartId", Math.max(0, start) + items.size());
        reply.put("title", getUrl() + "/files/");
        reply.put("musics", items);
        return reply;
    }

    /** The categories (sub-folders) of a type from a start index, as {items[ResourceItem]}. */
    private Map<String, Object> categoryList(int type, int start) {
        File[] dirs = new File(root, String.valueOf(type)).listFiles(f -> f.isDirectory() && FOLDER.matcher(f.getName()).matches());
        if (dirs == null) dirs = new File[0];
        Arrays.sort(dirs, (a, b) -> Long.compare(materialId(a), materialId(b)));
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = Math.max(0, start); i < dirs.length && items.size() < PAGE; i++) {
            Matcher m = FOLDER.matcher(dirs[i].getName());
            m.matches();
            List<File> materials = new ArrayList<>();
            collectMaterials(dirs[i], materials);
            String icon = icon(dirs[i]);
            Map<String, Object> item = new LinkedHashMap<>();
            // ResourceItem: itemId = category id, name = cover URL, thumbnail = title,
            // width = version (the number of materials in it; height is the client's own).
            item.put("itemId", Integer.parseInt(m.group(1)));
            item.put("name", icon.isEmpty() ? "" : getUrl() + "/files/" + icon);
            item.put("thumbnail", m.group(2));
            item.put("width", materials.size());
            items.add(item);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("retCode", 1);
        reply.put("nextStartId", Math.max(0, start) + items.size());
        reply.put("items", items);
        return reply;
    }

    /** GIFs whose file name holds the words (all GIFs without words), as GiphyResult{data[GiphyItem]}. */
    private Map<String, Object> gifs(String words, int offset, int limit) {
        File[] files = new File(root, "gif").listFiles(f -> f.getName().toLowerCase(Locale.US).endsWith(".gif"));
        if (files == null) files = new File[0];
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        List<Map<String, Object>> data = new ArrayList<>();
        int matched = 0;
        for (File gif : files) {
            String title = gif.getName().substring(0, gif.getName().length() - 4);
            if (words != null && !title.toLowerCase(Locale.US).contains(words.trim().toLowerCase(Locale.US))) continue;
            if (matched++ < offset || data.size() >= limit) continue;
            String url = getUrl() + "/files/" + relative(gif);
            Map<String, Object> original = new LinkedHashMap<>();
            original.put("url", url);
            original.put("size", String.valueOf(gif.length()));
            Map<String, Object> media = new LinkedHashMap<>();
            media.put("source", map("url", url));
            media.put("urls", map("original", url, "preview", url));
            media.put("original", original);
            media.put("preview", map("url", url));
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("title", title);
            item.put("media", media);
            data.add(item);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("data", data);
        return reply;
    }

    private void collectMaterials(File dir, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                collectMaterials(f, out);
            } else if (MATERIAL.matcher(f.getName()).matches()) {
                out.add(f);
            }
        }
    }

    private static String firstEntry(File zip) throws IOException {
        try (ZipFile z = new ZipFile(zip)) {
            return z.entries().hasMoreElements() ? z.entries().nextElement().getName() : "";
        }
    }

    private File findMaterial(int id) {
        List<File> all = new ArrayList<>();
        File[] types = root.listFiles(File::isDirectory);
        for (File type : types != null ? types : new File[0]) {
            collectMaterials(type, all);
        }
        for (File zip : all) {
            if (materialId(zip) == id) return zip;
        }
        return null;
    }

    private static long materialId(File f) {
        Matcher m = FOLDER.matcher(f.getName());
        return m.matches() ? Long.parseLong(m.group(1)) : Long.MAX_VALUE;
    }

    /** The path (under /files/) of the .png or .jpg beside a material zip or category folder, or "". */
    private String icon(File f) {
        String base = f.isDirectory() ? f.getPath() : f.getPath().substring(0, f.getPath().length() - 4);
        for (String ext : new String[]{".png", ".jpg"}) {
            File icon = new File(base + ext);
            if (icon.isFile()) return relative(icon);
        }
        return "";
    }

    private String relative(File f) {
        try {
            return new URI(null, null, root.toURI().relativize(f.toURI()).getPath(), null).toASCIIString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> map(String... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    private static int intParam(Map<String, String> params, String name, int fallback) {
        String v = params.get(name);
        return v == null || v.isEmpty() ? fallback : Integer.parseInt(v.trim());
    }

    /** The JSON body; an application/octet-stream body is HttpPoster's encrypted form. */
    private JsonObject readBody(HttpExchange ex) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        byte[] body = out.toByteArray();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/octet-stream")) {
            body = ByteEncryptor.decrypt(KeyEncoder.encode(BODY_KEY, 3, "UTF-8").getBytes("UTF-8"), body);
        }
        return new Gson().fromJson(new String(body, "UTF-8"), JsonObject.class);
    }

    /** Sends a file whole, or the byte range asked for; ContentLengths always gives the full size. */
    private void sendFile(HttpExchange ex, File file) throws IOException {
        if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
            send(ex, 404, "not found".getBytes("UTF-8"));
            return;
        }
        long size = file.length();
        long start = 0;
        long end = size - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range != null ? Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim()) : null;
        boolean partial = m != null && m.matches();
        if (partial) {
            start = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
            if (start >= size) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                send(ex, 416, new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        ex.getResponseHeaders().set("ContentLengths", String.valueOf(size));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", file.getName().endsWith(".zip") ? "application/zip" : "application/octet-stream");
        long length = end - start + 1;
        ex.sendResponseHeaders(partial ? 206 : 200, length);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buf = new byte[8192];
            while (length > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, length));
                if (n < 0) break;
                out.write(buf, 0, n);
                length -= n;
            }
        } catch (IOException clientGone) {
            // The client hung up early (the size probe reads only the headers).
        }
    }

    private void sendJson(HttpExchange ex, Object reply) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(ex, 200, new Gson().toJson(reply).getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
