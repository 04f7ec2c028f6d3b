/*
 * Connects the offline English page to native code through a WebView message listener. The page
 * posts a JSON command with an id, and each accepted command is answered on the same reply channel
 * with {id, status, body}. Cache and sync commands run on one background thread that calls the
 * online origin with the WebView's cookie, and a successful cache download is passed to
 * OfflineEnglishAssets.install. Export keeps the backup text in pendingBackup while a
 * save-document picker is open. The activity must forward its result to onActivityResult, which
 * writes the file on that same thread.
 */
package app.trace.reader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

final class OfflineEnglishBridge {
    /**
     * Request code passed to startActivityForResult on export and matched in onActivityResult.
     */
    static final int SAVE_BACKUP = 4;

    private final Activity activity;
    private final String origin;
    private final OfflineEnglishAssets assets;
    private final Consumer<String> navigate;
    private final Runnable options;
    /**
     * A single thread, so downloads, syncs and backup writes run one at a time in the order they
     * were submitted.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Non-null while a save picker is open. export refuses to start another export until
     * onActivityResult clears it.
     */
    private String pendingBackup;

    OfflineEnglishBridge(Activity activity, String origin,
                         OfflineEnglishAssets assets, Consumer<String> navigate,
                         Runnable options) {
        this.activity = activity;
        this.origin = origin;
        this.assets = assets;
        this.navigate = navigate;
        this.options = options;
    }

    /**
     * On WebView builds without the listener feature, nothing is registered and the page never
     * receives replies.
     */
    void attach(WebView webView) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            return;
        }
        // The page sees this name as a global object, and only documents from the asset origin can
        // reach it.
        WebViewCompat.addWebMessageListener(
                webView,
                "TraceEnglishNative",
                Collections.singleton(OfflineEnglishAssets.ORIGIN),
                (view, message, sourceUri, isMainFrame, replyProxy) -> {
                    // Messages must also come from the main frame and from a local source, while
                    // the WebView is showing the shell page. Any other message is dropped without
                    // a reply.
                    if (!isMainFrame
                            || !OfflineEnglishAssets.isLocal(sourceUri.toString())
                            || !OfflineEnglishAssets.isShell(view.getUrl())) {
                        return;
                    }
                    try {
                        String raw = message.getData();
                        // Messages larger than 6 MiB are dropped.
                        if (raw == null || raw.length() > 6 * 1024 * 1024) {
                            return;
                        }
                        JSONObject request = new JSONObject(raw);
                        String requestId = request.getString("id");
                        // The id must be 36 characters of lowercase hex and hyphens, the length of
                        // a UUID string. Other ids are dropped, because replies are matched by id.
                        if (!requestId.matches("[a-f0-9-]{36}")) {
                            return;
                        }
                        String command = request.getString("command");
                        switch (command) {
                            case "cacheStatus":
                                respond(replyProxy, requestId, 200, assets.status());
                                break;
                            case "cache":
                            case "sync": {
                                // The cookie is read here, before the hand-off, and passed along
                                // with the request to the network thread.
                                String cookie = CookieManager
                                        .getInstance()
                                        .getCookie(origin + "/english/offline");
                                network.execute(() ->
                                        request(request, cookie, replyProxy, requestId));
                                break;
                            }
                            case "export":
                                // A second export while a picker is open throws, and the catch
                                // below drops it with no reply.
                                if (pendingBackup != null) {
                                    throw new IllegalStateException();
                                }
                                String content = request.getString("content");
                                JSONObject backup = new JSONObject(content);
                                // The content must parse as JSON with version 1; otherwise no
                                // picker opens and the page gets no reply.
                                if (backup.getInt("version") != 1) {
                                    throw new IllegalArgumentException();
                                }
                                String name = "Trace-English-Offline-"
                                        + System.currentTimeMillis()
                                        + ".json";
                                activity.startActivityForResult(
                                        new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                                .addCategory(Intent.CATEGORY_OPENABLE)
                                                .setType("application/json")
                                                .putExtra(Intent.EXTRA_TITLE, name),
                                        SAVE_BACKUP
                                );
                                // A 200 reply here only means the picker opened. Whether the save
                                // worked is shown later by a toast from onActivityResult.
                                pendingBackup = content;
                                respond(replyProxy, requestId, 200, new JSONObject());
                                break;
                            case "online": {
                                String path = request.getString("path");
                                // Only these fixed paths on the origin can be opened through
                                // navigate; any other path throws and gets no reply.
                                if (!Arrays.asList(
                                        "/", "/read", "/plans", "/continue", "/android",
                                        "/journal/index.html",
                                        "/timeline",
                                        "/learn/english?online=1"
                                ).contains(path)) {
                                    throw new IllegalArgumentException();
                                }
                                navigate.accept(origin + path);
                                respond(replyProxy, requestId, 200, new JSONObject());
                                break;
                            }
                            case "options":
                                options.run();
                                respond(replyProxy, requestId, 200, new JSONObject());
                                break;
                            // Unknown commands get a 400 reply with an error message, unlike
                            // malformed messages, which get none.
                            default:
                                respond(replyProxy, requestId, 400,
                                        error("不支持此操作。"));
                                break;
                        }
                    } catch (Exception ignored) {
                        // Malformed or rejected page messages are dropped without a reply.
                    }
                }
        );
    }

    /**
     * Runs on the network thread. cache sends GET /english/offline/content with start and
     * revision. sync sends a plain GET /english/offline for bootstrap, or a POST with action,
     * username and either payload (course) or sessions (records).
     */
    private void request(
            JSONObject message,
            String cookie,
            JavaScriptReplyProxy replyProxy,
            String requestId
    ) {
        HttpURLConnection connection = null;
        try {
            boolean cache = "cache".equals(message.getString("command"));
            int start = 0;
            String method = "GET";
            String body = null;
            String path = "/english/offline";
            if (cache) {
                start = message.getInt("start");
                // Uses the same block-start rule as install, and the revision must match the
                // bundle, so the server is only asked for packs that install could accept.
                if (start < 31 || start > 361
                        || (start - 1) % 30 != 0
                        || !assets.revision().equals(message.getString("revision"))) {
                    throw new IllegalArgumentException();
                }
                path += "/content?start=" + start + "&revision="
                        + assets.revision();
            } else {
                String action = message.getString("action");
                if ("bootstrap".equals(action)) {
                    // bootstrap is a plain GET without a body.
                } else if (Arrays.asList("course", "records").contains(action)) {
                    JSONObject payload = new JSONObject()
                            .put("action", action)
                            .put("username", message.getString("username"));
                    if ("course".equals(action)) {
                        payload.put("payload", message.getJSONObject("payload"));
                    } else {
                        payload.put("sessions", message.getJSONArray("sessions"));
                    }
                    body = payload.toString();
                    method = "POST";
                    // Bodies longer than 2 MiB in characters throw, and the catch below turns that
                    // into a 503.
                    if (body.length() > 2 * 1024 * 1024) {
                        throw new IllegalArgumentException();
                    }
                } else {
                    throw new IllegalArgumentException();
                }
            }
            connection = (HttpURLConnection) new URL(origin + path).openConnection();
            // Redirects are not followed. A 3xx response is read like a success, and a body that
            // is not JSON ends in a 503.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            // Cache downloads get 65 seconds to read, compared with 20 seconds for sync.
            connection.setReadTimeout(cache ? 65_000 : 20_000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            if (body != null) {
                // Origin and Content-Type are sent only with the POST body.
                connection.setRequestProperty("Origin", origin);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Status 400 and above reads the error stream so the server's JSON error reaches the
            // page. A null stream becomes a 503.
            try (InputStream input = status < 400
                    ? connection.getInputStream()
                    : connection.getErrorStream()) {
                if (input == null) throw new IllegalStateException();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[16 * 1024];
                int size;
                while ((size = input.read(buffer)) != -1) {
                    // Responses over 12 MiB are abandoned mid-read and answered with 503.
                    if (bytes.size() + size > 12 * 1024 * 1024) {
                        throw new IllegalStateException();
                    }
                    bytes.write(buffer, 0, size);
                }
                JSONObject result = new JSONObject(
                        bytes.toString(StandardCharsets.UTF_8.name())
                );
                // Only a 200 cache download is installed. The reply then carries status() instead
                // of the pack, so the page gets the new day list. Every other response is
                // forwarded as the server sent it.
                if (cache && status == 200) {
                    assets.install(result, start);
                    result = assets.status();
                }
                respond(replyProxy, requestId, status, result);
            }
        } catch (Exception ignored) {
            // Every failure gets this one generic 503: network errors, bad input, unparsable
            // bodies and install rejections. install's own message is not passed on.
            respond(replyProxy, requestId, 503,
                    error("暂时无法连接网络，本机课程和学习记录仍保留。"));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void respond(
            JavaScriptReplyProxy replyProxy,
            String requestId,
            int status,
            JSONObject body
    ) {
        // Replies are posted on the UI thread, whichever thread produced them.
        activity.runOnUiThread(() -> {
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                return;
            }
            try {
                replyProxy.postMessage(
                        new JSONObject()
                                .put("id", requestId)
                                .put("status", status)
                                .put("body", body)
                                .toString()
                );
            } catch (Exception ignored) {
                // The reply channel is tied to the current document.
            }
        });
    }

    /**
     * Builds {"error": message}, falling back to an empty object if that fails.
     */
    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (Exception failure) {
            return new JSONObject();
        }
    }

    /**
     * Returns true for SAVE_BACKUP whatever the outcome. pendingBackup is cleared first, so a
     * cancelled picker still allows a new export.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != SAVE_BACKUP) return false;
        String backup = pendingBackup;
        pendingBackup = null;
        Uri uri = data == null ? null : data.getData();
        if (resultCode == Activity.RESULT_OK && uri != null && backup != null) {
            network.execute(() -> {
                try (OutputStream output = activity.getContentResolver()
                        .openOutputStream(uri, "wt")) {
                    if (output == null) throw new IllegalStateException();
                    output.write(backup.getBytes(StandardCharsets.UTF_8));
                    activity.runOnUiThread(() -> Toast.makeText(
                            activity, "本机英语备份已保存。", Toast.LENGTH_SHORT).show());
                } catch (Exception failure) {
                    activity.runOnUiThread(() -> Toast.makeText(
                            activity, "备份未保存，请重试。", Toast.LENGTH_LONG).show());
                }
            });
        }
        return true;
    }

    void close() {
        // Queued downloads and writes still finish, but no new tasks are accepted.
        network.shutdown();
    }
}
