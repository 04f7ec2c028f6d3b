// Stand-in for androidx.webkit.WebViewAssetLoader, which no registry here serves.
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.util.LinkedHashMap;
import java.util.Map;

/** Hands https://appassets.androidplatform.net requests to the handler of their path prefix. */
public final class WebViewAssetLoader {
  private final Map<String, PathHandler> handlers;

  /** Answers the rest of the path under its prefix, or null. */
  public interface PathHandler {
    WebResourceResponse handle(String path);
  }

  private WebViewAssetLoader(Map<String, PathHandler> handlers) {
    this.handlers = handlers;
  }

  public WebResourceResponse shouldInterceptRequest(Uri url) {
    if (!"https".equals(url.getScheme()) || !"appassets.androidplatform.net".equals(url.getHost())
        || url.getPath() == null) return null;
    for (Map.Entry<String, PathHandler> entry : handlers.entrySet()) {
      if (!url.getPath().startsWith(entry.getKey())) continue;
      WebResourceResponse response =
          entry.getValue().handle(url.getPath().substring(entry.getKey().length()));
      if (response != null) return response;
    }
    return null;
  }

  public static final class Builder {
    private final Map<String, PathHandler> handlers = new LinkedHashMap<>();

    public Builder addPathHandler(String path, PathHandler handler) {
      // Takes any path as given, whereas the library's builder throws IllegalArgumentException
      // unless the path starts and ends with a slash.
      handlers.put(path, handler);
      return this;
    }

    public WebViewAssetLoader build() {
      return new WebViewAssetLoader(new LinkedHashMap<>(handlers));
    }
  }
}
