// Stand-in for androidx.webkit.WebViewCompat, which no registry here serves: the message listener
// is built on WebView.addJavascriptInterface and evaluateJavascript.
package androidx.webkit;

import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Set;

import org.json.JSONObject;

public final class WebViewCompat {
  private WebViewCompat() {}

  /** Receives the messages that a page posts to the injected object. */
  public interface WebMessageListener {
    void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
        boolean isMainFrame, JavaScriptReplyProxy replyProxy);
  }

  /**
   * Puts an object under jsObjectName whose postMessage(String) reaches the listener on the UI
   * thread, when the page that the WebView shows is of one of the allowed origins.
   */
  public static void addWebMessageListener(WebView webView, String jsObjectName,
      Set<String> allowedOriginRules, WebMessageListener listener) {
    JavaScriptReplyProxy reply = new JavaScriptReplyProxy() {
      @Override public void postMessage(String message) {
        webView.evaluateJavascript("window." + jsObjectName + ".onmessage({data: "
            + JSONObject.quote(message) + "})", null);
      }
    };
    webView.addJavascriptInterface(new Object() {
      @JavascriptInterface public void postMessage(String message) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
          Uri page = webView.getUrl() == null ? null : Uri.parse(webView.getUrl());
          if (page == null || page.getScheme() == null || page.getHost() == null) return;
          String origin = page.getScheme() + "://" + page.getHost()
              + (page.getPort() == -1 ? "" : ":" + page.getPort());
          // Origins must match a rule exactly, with none of the library's '*' wildcards, and
          // isMainFrame is always true, even for posts from subframes.
          if (allowedOriginRules.contains(origin))
            listener.onPostMessage(webView, new WebMessageCompat(message), Uri.parse(origin),
                true, reply);
        });
      }
    }, jsObjectName);
  }
}
