/*
 * Serves the offline English course to a WebView from a fixed local origin. Days 1–30 come from
 * bundled app assets, and later days come from a cache directory holding one subdirectory per
 * 30-day block. The constructor reads the bundle revision, runs refreshDays to build the day list,
 * and routes paths under /offline/ to response through a WebViewAssetLoader, which intercept calls
 * for each request. install writes a downloaded block into a temporary directory, renames it into
 * place and rescans. A block counts as available only when its meta.json revision matches and all
 * of its files are present and non-empty.
 */
package app.trace.reader;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class OfflineEnglishAssets {
    static final String ORIGIN = "https://appassets.androidplatform.net";
    static final String HOME = ORIGIN + "/offline/index.html";
    private static final String PREFIX = "courses/speaking-vocab/";
    /**
     * Exactly one of the three groups is set, and its three digits are the day. Group 1 matches
     * day-course/day-NNN.json (lesson), group 2 matches vocabulary-month/days/day-NNN.json
     * (vocab), and group 3 matches day-NNN/ or day-NNN/index.html (story). For example,
     * "courses/speaking-vocab/day-045/" sets group 3 to "045".
     */
    private static final Pattern LESSON = Pattern.compile(
            "^courses/speaking-vocab/(?:day-course/day-(\\d{3})\\.json|vocabulary-month/days/day-(\\d{3})\\.json|day-(\\d{3})/(?:index\\.html)?)$"
    );

    private final Context context;
    private final File cache;
    private final String revision;
    /**
     * refreshDays replaces this with a new unmodifiable list instead of editing it, so readers on
     * other threads see either the old list or the new one, never a half-built list.
     */
    private volatile List<Integer> days = new ArrayList<>();
    private final WebViewAssetLoader loader;

    OfflineEnglishAssets(Context context) {
        this.context = context;
        // Each cached block is a subdirectory named by its first day: 31, 61, and so on up to 361.
        cache = new File(context.getFilesDir(), "english-cache-v1");
        try (InputStream input = context.getAssets().open("english/bundle-info.json")) {
            revision = new JSONObject(readText(input)).getString("revision");
        } catch (Exception failure) {
            // Construction fails when bundle-info.json is absent or unreadable, because the
            // revision gates every cache read and install.
            throw new IllegalStateException("English offline assets are missing", failure);
        }
        refreshDays();
        loader = new WebViewAssetLoader.Builder()
                .addPathHandler("/offline/", this::response)
                .build();
    }

    /**
     * Accepts only https on the asset host with the default port and no user info; the path is not
     * checked here.
     */
    static boolean isLocal(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        return "https".equals(uri.getScheme())
                && "appassets.androidplatform.net".equals(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && uri.getUserInfo() == null;
    }

    static boolean isShell(String url) {
        return isLocal(url) && "/offline/index.html".equals(Uri.parse(url).getPath());
    }

    String revision() {
        return revision;
    }

    List<Integer> days() {
        return days;
    }

    /**
     * Returning null lets the WebView load non-local URLs itself. Local requests that are not GET,
     * or that the loader does not handle, get an empty 404 and never reach the network.
     */
    WebResourceResponse intercept(WebResourceRequest request) {
        if (!isLocal(request.getUrl().toString())) return null;
        if (!"GET".equals(request.getMethod())) return missing();
        WebResourceResponse response =
                loader.shouldInterceptRequest(request.getUrl());
        return response == null ? missing() : response;
    }

    /**
     * path is relative to /offline/. Any backslash, leading slash or ".." segment is rejected, so
     * lookups stay inside english/ and the cache.
     */
    private WebResourceResponse response(String path) {
        if (path.isEmpty()) path = "index.html";
        if (path.endsWith("/")) path += "index.html";
        if (path.contains("\\") || path.startsWith("/") || Arrays.asList(path.split("/")).contains("..")) {
            return missing();
        }
        // Any extension other than .html, .js or .css is labelled application/json.
        String type = path.endsWith(".html") ? "text/html"
                : path.endsWith(".js") ? "application/javascript"
                : path.endsWith(".css") ? "text/css" : "application/json";
        try {
            Matcher lesson = LESSON.matcher(path);
            InputStream input;
            if (lesson.matches()) {
                int day = Integer.parseInt(lesson.group(1) != null ? lesson.group(1)
                        : lesson.group(2) != null ? lesson.group(2) : lesson.group(3));
                // First day of the 30-day block: day 45 gives (44/30)*30+1 = 31, day 30 gives 1,
                // and day 361 gives 361.
                int start = ((day - 1) / 30) * 30 + 1;
                // Days 1–30, and any day whose block is not listed, are opened from bundled
                // assets. If no such asset exists, the open throws and the request becomes a 404.
                if (day <= 30 || !days.contains(day)) {
                    input = context.getAssets().open("english/" + path);
                } else {
                    // The cached name drops leading zeros. For example,
                    // vocabulary-month/days/day-045.json maps to cache/31/vocab-45.json, and
                    // day-045/index.html maps to cache/31/story-45.html.
                    File file = new File(new File(cache, String.valueOf(start)),
                            (lesson.group(1) != null ? "lesson-"
                                    : lesson.group(2) != null ? "vocab-" : "story-")
                                    + day + (lesson.group(3) != null ? ".html" : ".json"));
                    input = new FileInputStream(file);
                }
            } else {
                // Every day's story page shares one bundled script and one stylesheet.
                if (path.matches("^courses/speaking-vocab/day-\\d{3}/app\\.js$")) {
                    path = PREFIX + "story-app.js";
                }
                if (path.matches("^courses/speaking-vocab/day-\\d{3}/style\\.css$")) {
                    path = PREFIX + "story-style.css";
                }
                input = context.getAssets().open("english/" + path);
            }
            Map<String, String> headers = new HashMap<>();
            // no-store stops the WebView from keeping an old copy, so a newly installed block is
            // served right away.
            headers.put("Cache-Control", "no-store");
            headers.put("X-Content-Type-Options", "nosniff");
            headers.put("Content-Security-Policy", "default-src 'self'; "
                    + "script-src 'self' 'unsafe-inline'; style-src 'self' 'unsafe-inline'; "
                    + "img-src 'self' data: blob:; media-src 'self' blob:; connect-src 'self'; "
                    + "frame-src 'self'; object-src 'none'; base-uri 'self'; "
                    + "form-action 'self'");
            return new WebResourceResponse(type, "UTF-8", 200, "OK", headers, input);
        } catch (Exception missing) {
            return missing();
        }
    }

    /**
     * An empty 404 with no headers, shared by rejected paths, failed opens and non-GET requests.
     */
    static WebResourceResponse missing() {
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    JSONObject status() throws Exception {
        return new JSONObject()
                .put("revision", revision)
                .put("days", new JSONArray(days));
    }

    /**
     * Days 1–30 are always listed. Each of the 12 blocks starting at 31 through 361 is added only
     * if its meta.json parses and matches the revision. A missing or unreadable block is skipped
     * by the empty catch. The last block covers 361–365, because end is capped at 365.
     */
    private void refreshDays() {
        List<Integer> next = new ArrayList<>();
        for (int day = 1; day <= 30; day += 1) next.add(day);
        for (int start = 31; start <= 361; start += 30) {
            File directory = new File(cache, String.valueOf(start));
            try {
                JSONObject meta;
                try (InputStream input =
                             new FileInputStream(new File(directory, "meta.json"))) {
                    meta = new JSONObject(readText(input));
                }
                if (!revision.equals(meta.getString("revision"))) continue;
                boolean complete = true;
                int end = Math.min(365, start + 29);
                for (int day = start; day <= end; day += 1) {
                    for (String file : Arrays.asList(
                            "lesson-" + day + ".json",
                            "vocab-" + day + ".json",
                            "story-" + day + ".html")) {
                        // Each day needs three non-empty files. Any one missing file leaves the
                        // whole block out of the list.
                        if (!new File(directory, file).isFile()
                                || new File(directory, file).length() == 0) {
                            complete = false;
                        }
                    }
                }
                if (complete) {
                    for (int day = start; day <= end; day += 1) next.add(day);
                }
            } catch (Exception ignored) {
            }
        }
        days = Collections.unmodifiableList(next);
    }

    /**
     * synchronized so that two installs never share the same temporary directory. start must be a
     * block start from 31 to 361, and the pack's version, start and revision must all match.
     */
    synchronized void install(JSONObject pack, int start) throws Exception {
        if (start < 31 || start > 361 || (start - 1) % 30 != 0
                || pack.getInt("version") != 1
                || pack.getInt("start") != start
                || !revision.equals(pack.getString("revision"))) {
            throw new IllegalArgumentException("课程版本不匹配，请更新应用后重试。");
        }
        JSONArray items = pack.getJSONArray("days");
        // 30 days for most blocks; the last block gets 366 - 361 = 5.
        int count = Math.min(30, 366 - start);
        if (items.length() != count) {
            throw new IllegalArgumentException("课程缓存不完整。");
        }
        cache.mkdirs();
        // Clearing "<start>.tmp" first removes leftovers from an earlier failed attempt.
        File temp = new File(cache, start + ".tmp");
        delete(temp);
        temp.mkdirs();
        try {
            for (int index = 0; index < count; index += 1) {
                JSONObject day = items.getJSONObject(index);
                int currentDay = start + index;
                // The pack's day field and the day inside the lesson and vocab JSON must all equal
                // the expected day. The story HTML is stored without being parsed.
                if (day.getInt("day") != currentDay
                        || new JSONObject(day.getString("lesson")).getInt("day") != currentDay
                        || new JSONObject(day.getString("vocab")).getInt("day") != currentDay) {
                    throw new IllegalArgumentException("课程日期不匹配。");
                }
                write(new File(temp, "lesson-" + currentDay + ".json"),
                        day.getString("lesson"));
                write(new File(temp, "vocab-" + currentDay + ".json"),
                        day.getString("vocab"));
                write(new File(temp, "story-" + currentDay + ".html"),
                        day.getString("story"));
            }
            // meta.json is written after every day file, and refreshDays requires it before a
            // block is listed.
            write(new File(temp, "meta.json"),
                    new JSONObject().put("revision", revision).toString());
            File directory = new File(cache, String.valueOf(start));
            // If the block is already listed as complete for this revision, the existing files are
            // kept and the new download is thrown away.
            if (days.contains(start)) {
                delete(temp);
                return;
            }
            // An older copy, such as one from another revision, is removed before the rename. A
            // failed rename is reported as low storage.
            delete(directory);
            if (!temp.renameTo(directory)) {
                throw new IllegalStateException("设备空间不足，课程尚未缓存。");
            }
            refreshDays();
        } finally {
            // This removes the temporary directory after any exception. After a successful rename
            // it no longer exists, so delete does nothing.
            delete(temp);
        }
    }

    /**
     * The descriptor is synced before closing, so the data reaches storage before install renames
     * the directory.
     */
    private static void write(File file, String text) throws Exception {
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
    }

    /**
     * Reads the whole stream and decodes it as UTF-8; the caller closes the stream.
     */
    private static String readText(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int size;
        while ((size = input.read(buffer)) != -1) output.write(buffer, 0, size);
        return output.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Deletes recursively. It does nothing when the file does not exist and throws if any deletion
     * fails.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        if (file.exists() && !file.delete()) {
            throw new IllegalStateException("无法写入本机课程缓存。");
        }
    }
}
