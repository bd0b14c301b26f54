// Stand-in for the rewarded-video ad server (a server that can't be had here): a small HTTP
// server on 127.0.0.1 that answers the API ApiService describes from a data folder (System property
// "adserver.data", default "stubs/adserver"), serves its media files with Range requests and
// records every request. start() points the SDK at it through the System property "wudi.base.url".
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class AdServer {

    /** One recorded request: method, path, decoded query and form parameters, Range header. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final String range;

        Request(String method, String path, Map<String, String> params, String range) {
            this.method = method;
            this.path = path;
            this.params = Collections.unmodifiableMap(params);
            this.range = range;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params + (range != null ? " Range: " + range : "");
        }
    }

    private static AdServer sInstance;

    private final HttpServer mServer;
    private final String mBase;
    private final List<Request> mRequests = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> mStatus = new ConcurrentHashMap<>();
    private volatile String mVideos;
    private volatile String mEcpm;
    private volatile long mTime;

    private AdServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "adserver");
            t.setDaemon(true);
            return t;
        }));
        mServer.createContext("/", this::handle);
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /** Starts the server once per class loader and returns the running one. */
    public static synchronized AdServer start() {
        if (sInstance == null) {
            try {
                AdServer server = new AdServer();
                // The dispatcher thread takes its daemon flag from the thread that starts it.
                Thread starter = new Thread(server.mServer::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                sInstance = server;
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("ad server did not start", e);
            }
        }
        System.setProperty("wudi.base.url", sInstance.mBase + "api/");
        return sInstance;
    }

    /** "http://127.0.0.1:<port>/" */
    public String baseUrl() {
        return mBase;
    }

    public List<Request> requests() {
        return new ArrayList<>(mRequests);
    }

    public List<Request> requests(String path) {
        return mRequests.stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
    }

    public void clear() {
        mRequests.clear();
    }

    /** A JSON array of campaigns served instead of videos.json ("{base}" is replaced); null = the file. */
    public void setVideos(String videosJsonArray) {
        mVideos = videosJsonArray;
    }

    /** The data object served instead of ecpm.json; null = the file. */
    public void setEcpm(String dataJson) {
        mEcpm = dataJson;
    }

    /** Server time in seconds to answer with; 0 = now. */
    public void setTime(long seconds) {
        mTime = seconds;
    }

    /** Makes a path (e.g. "/api/reward_video/list") answer with this HTTP status; 0 = normal. */
    public void setStatus(String path, int httpStatus) {
        if (httpStatus == 0) {
            mStatus.remove(path);
        } else {
            mStatus.put(path, httpStatus);
        }
    }

    public void reset() {
        mVideos = null;
        mEcpm = null;
        mTime = 0;
        mStatus.clear();
        mRequests.clear();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
            String range = ex.getRequestHeaders().getFirst("Range");
            mRequests.add(new Request(ex.getRequestMethod(), path, params, range));
            Integer status = mStatus.get(path);
            if (status != null) {
                sendText(ex, status, "status " + status);
            } else if (path.startsWith("/media/")) {
                serveMedia(ex, path.substring("/media/".length()), range);
            } else if (path.equals("/api/reward_video/list")) {
                String videos = mVideos != null ? mVideos : readData("videos.json");
                sendModel(ex, "{\"videos\":" + videos.replace("{base}", mBase) + "}");
            } else if (path.equals("/api/reward_video/ecpm/list")) {
                sendModel(ex, mEcpm != null ? mEcpm : readData("ecpm.json"));
            } else if (path.equals("/api/reward_video/report/impression")
                    || path.equals("/api/reward_video/dislike") || path.equals("/api/log")) {
                sendModel(ex, "\"ok\"");
            } else {
                sendText(ex, 404, "not found");
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            sendText(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void sendModel(HttpExchange ex, String dataJson) throws IOException {
        long time = mTime != 0 ? mTime : Instant.now().getEpochSecond();
        send(ex, 200, "application/json; charset=utf-8", ("{\"code\":0,\"time\":" + time
                + ",\"country\":\"US\",\"message\":\"ok\",\"data\":" + dataJson + "}")
                .getBytes(StandardCharsets.UTF_8));
    }

    private void serveMedia(HttpExchange ex, String name, String range) throws IOException {
        Path file = dataDir().resolve("media").resolve(name);
        if (name.isEmpty() || name.contains("..") || !Files.isRegularFile(file)) {
            sendText(ex, 404, "not found");
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        long size = Files.size(file);
        if (range == null || !range.startsWith("bytes=") || range.indexOf('-') < 0) {
            send(ex, 200, type, Files.readAllBytes(file));
            return;
        }
        // "bytes=N-": from N to the last byte; N at or past the end answers 416.
        long start = Long.parseLong(range.substring("bytes=".length(), range.indexOf('-')).trim());
        if (start >= size) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
            sendText(ex, 416, "");
            return;
        }
        // The range's end is never read, so "bytes=0-99" still gets every byte from 0 to the last,
        // where HTTP range rules send only bytes 0 to 99; a suffix range such as "bytes=-500" has
        // an empty start, so the parse above throws and the request answers 500 instead of the
        // file's last 500 bytes.
        byte[] part = new byte[(int) (size - start)];
        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
            raf.seek(start);
            raf.readFully(part);
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
        send(ex, 206, type, part);
    }

    private static void sendText(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static Path dataDir() {
        return Paths.get(System.getProperty("adserver.data", "stubs/adserver"));
    }

    private static String readData(String name) throws IOException {
        return new String(Files.readAllBytes(dataDir().resolve(name)), StandardCharsets.UTF_8);
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }
}
