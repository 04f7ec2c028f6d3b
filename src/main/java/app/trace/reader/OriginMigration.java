/*
 * Moves a page's browser storage and three named session cookies from the OLD origin to the NEW
 * one, once, using a hidden WebView. It loads a local placeholder page at OLD plus PATH and
 * injects the asset script to export data. The script's reply arrives through a web message
 * listener, and the exported JSON is then fed to an import call on the NEW page. On success it
 * copies the cookies, stores a flag and the reply, and calls onComplete. On any error, failed
 * check or 30-second timeout it tears the view down and leaves the flag unset, and the shared
 * finished flag keeps onComplete from running twice.
 */
package app.trace.reader;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/** Copies local browser storage and session cookies from the old origin to the new one. */
final class OriginMigration {
  private static final String OLD = "https://203.0.113.1:18443";
  private static final String NEW = "https://203.0.113.2";
  /**
   * This path is never fetched from the network; shouldInterceptRequest answers it locally, so it
   * only gives the script a document to run in at each origin.
   */
  private static final String PATH = "/__trace-origin-migration";

  private OriginMigration() {}

  /**
   * Must run on the main thread, because it builds a WebView and posts its timeout to the main
   * looper.
   */
  static void run(
      Activity activity, SharedPreferences preferences, String baseUrl, Runnable onComplete) {
    // The match is exact, so NEW with a trailing slash also skips. A set flag means an earlier run
    // finished.
    if (!NEW.equals(baseUrl) || preferences.getBoolean("directOriginMigrated20261025", false)) {
      onComplete.run();
      return;
    }
    // Without message listener support the script has no way to reply, so startup goes on with the
    // flag unset.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      Toast.makeText(
              activity,
              "请更新 Android System WebView 后迁移本机内容，原内容仍保留。",
              Toast.LENGTH_LONG)
          .show();
      onComplete.run();
      return;
    }
    final String script;
    // The script is read in 8 KB chunks; if the asset can't be read, migration is skipped silently
    // and tried again next launch.
    try (InputStream stream = activity.getAssets().open("origin-migration.js")) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n; (n = stream.read(buffer)) != -1; ) {
        bytes.write(buffer, 0, n);
      }
      script = bytes.toString(StandardCharsets.UTF_8.name());
    } catch (Exception exception) {
      onComplete.run();
      return;
    }
    WebView webView = new WebView(activity);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setAllowFileAccess(false);
    webView.getSettings().setAllowContentAccess(false);
    // One-element arrays let the lambdas and the client below change state they share.
    final String[] exported = {null};
    final boolean[] finished = {false};
    Handler handler = new Handler(Looper.getMainLooper());
    // Gives up on timeout or error; the old content stays and migration is retried next launch.
    Runnable timeout =
        () -> {
          // Returns early after success or after an earlier abort, so teardown and onComplete
          // happen only once.
          if (finished[0]) return;
          finished[0] = true;
          webView.stopLoading();
          webView.destroy();
          Toast.makeText(activity, "本机内容尚未迁移，原内容保留，下次打开会重试。", Toast.LENGTH_LONG)
              .show();
          onComplete.run();
        };
    // The reply object is injected only into pages from these two origins.
    Set<String> origins = new HashSet<>(Arrays.asList(OLD, NEW));
    WebViewCompat.addWebMessageListener(
        webView,
        "TraceOriginMigrationReply",
        origins,
        (view, message, sourceOrigin, isMainFrame, reply) -> {
          // Late messages and messages from subframes are ignored.
          if (finished[0] || !isMainFrame) return;
          try {
            JSONObject payload = new JSONObject(message.getData());
            // An error key comes from the catch branch of the injected promise chain.
            if (payload.has("error")) {
              timeout.run();
            } else if (OLD.equals(sourceOrigin.toString())
                && (OLD + PATH).equals(view.getUrl())
                && exported[0] == null) {
              // Export is accepted only from OLD while the view is still on OLD plus PATH and
              // nothing has been exported yet.
              JSONObject data = payload.getJSONObject("data");
              if (!OLD.equals(data.getString("origin"))) {
                timeout.run();
              } else {
                // This JSON text is later placed straight into the importData call as a JavaScript
                // object literal.
                exported[0] = data.toString();
                webView.loadUrl(NEW + PATH);
              }
            } else if (NEW.equals(sourceOrigin.toString())
                && (NEW + PATH).equals(view.getUrl())
                && exported[0] != null) {
              // Import step: the reply must come from NEW on NEW plus PATH after an export.
              CookieManager cookies = CookieManager.getInstance();
              Set<String> copied = new HashSet<>();
              // Both paths are read because a cookie scoped to /english is returned only for that
              // path. The copied set keeps a name seen under "/" from being written a second time.
              for (String path : new String[] {"/", "/english"}) {
                String cookieHeader = cookies.getCookie(OLD + path);
                if (cookieHeader == null) continue;
                for (String cookie : cookieHeader.split(";")) {
                  // For " ir_session=abc" the trimmed text splits at the first '=', giving the
                  // name "ir_session".
                  String name = cookie.trim().split("=", 2)[0];
                  if (!Arrays.asList("trace_session", "trace_english_session", "ir_session")
                          .contains(name)
                      || !copied.add(name)) continue;
                  String cookiePath = "trace_english_session".equals(name) ? "/english" : "/";
                  // Max-Age 2592000 seconds is 30 days.
                  cookies.setCookie(
                      NEW + cookiePath,
                      cookie.trim()
                          + "; Path="
                          + cookiePath
                          + "; Max-Age=2592000; Secure; HttpOnly; SameSite=Lax");
                }
              }
              // Flushes so the copied cookies are saved before the flag is set.
              cookies.flush();
              preferences
                  .edit()
                  .putBoolean("directOriginMigrated20261025", true)
                  .putString("originMigrationCounts", payload.toString())
                  .apply();
              // Set before destroy so the pending timeout returns without acting.
              finished[0] = true;
              webView.destroy();
              onComplete.run();
            }
          } catch (Exception exception) {
            // Bad JSON or a missing key aborts the same way as a script error.
            timeout.run();
          }
        });
    webView.setWebViewClient(
        new WebViewClient() {
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true blocks every navigation except the two migration URLs.
            String url = request.getUrl().toString();
            return !(OLD + PATH).equals(url) && !(NEW + PATH).equals(url);
          }

          // Serves every request locally: a placeholder page for the migration URLs, empty otherwise.
          @Override
          public WebResourceResponse shouldInterceptRequest(
              WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            String html =
                (OLD + PATH).equals(url) || (NEW + PATH).equals(url)
                    ? "<!doctype html><title>正在迁移本机内容</title>"
                    : "";
            return new WebResourceResponse(
                "text/html",
                "UTF-8",
                new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
          }

          @Override
          public void onPageFinished(WebView view, String url) {
            // The call is chosen by URL and phase. For example, a finished load of OLD plus PATH
            // after export gets no call.
            if (finished[0]) return;
            String call =
                (OLD + PATH).equals(url) && exported[0] == null
                    ? "TraceOriginMigration.exportData().then(data=>({data}))"
                    : (NEW + PATH).equals(url) && exported[0] != null
                        ? "TraceOriginMigration.importData(" + exported[0] + ")"
                        : null;
            // The script is sent in front of the call so TraceOriginMigration exists. Its result,
            // or its error as text, is posted back to the listener.
            if (call != null)
              view.evaluateJavascript(
                  script
                      + ";"
                      + call
                      + ".then(result=>TraceOriginMigrationReply.postMessage(JSON.stringify(result)))"
                      + ".catch(error=>TraceOriginMigrationReply.postMessage(JSON.stringify({error:String(error)})))",
                  null);
          }
        });
    webView.loadUrl(OLD + PATH);
    // The 30 seconds run from the first load and cover both pages.
    handler.postDelayed(timeout, 30_000);
  }
}
