/*
 * Base class for the Robolectric tests. start builds and sets up MainActivity against a chosen
 * origin, and the other helpers then reach into the live view tree, the WebView's shadow and the
 * app's preferences. Robolectric's WebView loads nothing and raises no callbacks of its own, so
 * open and post drive the client events and page messages by hand. Each helper that can queue
 * main-thread work ends with idle, so its effects are visible before the test asserts.
 */
package app.trace.reader;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Map;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts the real MainActivity on a test origin and reaches its WebView as the page would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
  static final String ORIGIN = "https://127.0.0.1";
  ActivityController<MainActivity> controller;
  MainActivity activity;

  MainActivity start(String origin, Bundle state) {
    // Set before the activity is built, so the property is already present during setup; it stays
    // set for later tests in the same JVM.
    System.setProperty("trace.origin", origin);
    controller = Robolectric.buildActivity(MainActivity.class);
    // A saved-state bundle brings the activity back as after a recreation; null starts it fresh.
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
    // Started and then finished, in that order, as a real load reports them; loadUrl alone only
    // records the URL in the shadow.
    page().getWebViewClient().onPageStarted(web(), url, null);
    page().getWebViewClient().onPageFinished(web(), url);
    idle();
  }

  ViewGroup root() {
    // The activity's own layout is the first child of the content frame; bar here and panel in
    // ScreenTest index into it by position.
    return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  ViewGroup bar() {
    return (ViewGroup) root().getChildAt(0);
  }

  static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("reader", 0);
  }

  /** Posts a page message to the object that the androidx.webkit stand-in put under name. */
  static void post(WebView view, String name, String message) throws Exception {
    Object target = shadowOf(view).getJavascriptInterface(name);
    // Looked up by name on the runtime class; setAccessible lets the call through when that class
    // is not public.
    Method method = target.getClass().getMethod("postMessage", String.class);
    method.setAccessible(true);
    method.invoke(target, message);
    idle();
  }

  /** A request as the WebView hands it to its client. */
  static WebResourceRequest request(String url, String method, boolean main, boolean gesture) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return main; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return gesture; }
      public String getMethod() { return method; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /**
   * Depth-first search that returns the first WebView in child order, or null when the tree holds
   * none.
   */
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
