/*
 * Runs as a test to serve as a manual entry point: it starts MainActivity on the trace.origin
 * property or the build's origin, then prints the toolbar labels and the URL the WebView was asked
 * to load.
 */
package app.trace.reader;

import android.widget.TextView;

import org.junit.Test;

/** The app's start (README): runs the real MainActivity and prints what its screen holds. */
public class Launch extends AppCase {
  @Test public void run() {
    start(System.getProperty("trace.origin", BuildConfig.TRACE_ORIGIN), null);
    StringBuilder labels = new StringBuilder();
    for (int i = 0; i < bar().getChildCount(); i++)
      labels.append(" [").append(((TextView) bar().getChildAt(i)).getText()).append(']');
    System.out.println("Toolbar:" + labels);
    System.out.println("WebView loads: " + page().getLastLoadedUrl());
  }
}
