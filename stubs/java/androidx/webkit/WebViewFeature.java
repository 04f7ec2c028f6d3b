// Stand-in for androidx.webkit.WebViewFeature, which no registry here serves.
package androidx.webkit;

/** Tells which features the stand-in provides: the web message listener. */
public final class WebViewFeature {
  public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";

  private WebViewFeature() {}

  public static boolean isFeatureSupported(String feature) {
    // Any other feature reads as unsupported, whatever the WebView offers.
    return WEB_MESSAGE_LISTENER.equals(feature);
  }
}
