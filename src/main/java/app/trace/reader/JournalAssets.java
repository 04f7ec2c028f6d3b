/*
 * Serves three bundled journal files to the WebView from app assets instead of the network.
 * intercept() answers only GET requests for URLs the UrlPolicy treats as internal whose path is
 * exactly /journal/index.html, /journal/app.js or /journal/style.css; anything else returns null
 * so the WebView loads it normally.
 */
package app.trace.reader;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.util.HashMap;
import java.util.Map;

final class JournalAssets {
  private final Context context;
  private final UrlPolicy policy;

  JournalAssets(Context context, UrlPolicy policy) {
    this.context = context;
    this.policy = policy;
  }

  WebResourceResponse intercept(WebResourceRequest request) {
    String url = request.getUrl().toString();
    if (!policy.isInternal(url) || !"GET".equals(request.getMethod())) return null;
    String path = request.getUrl().getPath();
    String asset;
    if ("/journal/index.html".equals(path)) asset = "index.html";
    else if ("/journal/app.js".equals(path)) asset = "app.js";
    else if ("/journal/style.css".equals(path)) asset = "style.css";
    else return null;
    try {
      Map<String, String> headers = new HashMap<>();
      headers.put("Cache-Control", "no-store");
      headers.put("X-Content-Type-Options", "nosniff");
      headers.put("Content-Security-Policy",
              "default-src 'none'; script-src 'self'; style-src 'self' 'unsafe-inline'; "
                      + "connect-src 'self'; form-action 'self'; base-uri 'none'; frame-ancestors 'none'");
      // The MIME type follows the extension: .html gives text/html, .js gives
      // application/javascript, anything else text/css.
      return new WebResourceResponse(
              asset.endsWith(".html")
                      ? "text/html"
                      : asset.endsWith(".js") ? "application/javascript" : "text/css",
              "UTF-8", 200, "OK", headers,
          context.getAssets().open("journal/" + asset));
    } catch (Exception error) {
      return OfflineEnglishAssets.missing();
    }
  }
}
