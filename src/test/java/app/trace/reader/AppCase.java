package app.trace.reader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts the real MainActivity on a test origin and reaches its WebView as the page would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
  static final String ORIGIN = "https://127.0.0.1";
  ActivityController<MainActivity> controller;
  MainActivity activity;

  MainActivity start(String origin, Bundle state) {
    System.setProperty("trace.origin", origin);
    controller = Robolectric.buildActivity(MainActivity.class);
    if (state == null) controller.setup(); else controller.setup(state);
    activity = controller.get();
    idle();
    return activity;
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  WebView web() {
    return find(activity.getWindow().getDecorView());
  }

  ShadowWebView page() {
    return shadowOf(web());
  }

  /** Drives the page events that the WebView sends when it shows url. */
  void open(String url) {
    web().loadUrl(url);
    page().getWebViewClient().onPageStarted(web(), url, null);
    page().getWebViewClient().onPageFinished(web(), url);
    idle();
  }

  private static WebView find(View view) {
    if (view instanceof WebView) return (WebView) view;
    if (view instanceof ViewGroup group)
      for (int i = 0; i < group.getChildCount(); i++) {
        WebView found = find(group.getChildAt(i));
        if (found != null && found.getParent() != null) return found;
      }
    return null;
  }
}
