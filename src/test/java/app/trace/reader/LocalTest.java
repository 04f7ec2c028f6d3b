/*
 * Tests two things MainActivity handles at the origin level: journal files served from the app
 * itself, and the one-time move of page storage and session cookies from an old origin to a new
 * one. The Grab shadow records the last WebView given a client, which is how the hidden migration
 * WebView is reached. finish and reply then play that view's page load and the page's answer for
 * each export and import step.
 */
package app.trace.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.*;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@Config(shadows = LocalTest.Grab.class)
public class LocalTest extends AppCase {
  static final String NEW = "https://203.0.113.2", OLD = "https://203.0.113.1:18443",
      PAGE = "/__trace-origin-migration", FLAG = "directOriginMigrated20261025";

  /** Captures the last WebView given a client: the migration's, when one runs. */
  @Implements(WebView.class)
  public static class Grab extends ShadowWebView {
    /**
     * Static, so it keeps the last view across activities within a test; each newly set client
     * overwrites it.
     */
    static WebView last;
    @RealObject WebView real;

    @Implementation protected void setWebViewClient(WebViewClient client) {
      super.setWebViewClient(client);
      last = real;
    }
  }

  @Test public void servesJournalOnlyForItsFilesOffTheOfflinePages() throws Exception {
    start(ORIGIN, null);
    for (String file : new String[] {"index.html text/html", "app.js application/javascript", "style.css text/css"}) {
      WebResourceResponse response = get("/journal/" + file.split(" ")[0], "GET");
      assertEquals(200, response.getStatusCode());
      assertEquals(file.split(" ")[1], response.getMimeType());
      assertEquals("no-store", response.getResponseHeaders().get("Cache-Control"));
      assertTrue(response.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self';"));
      assertTrue(response.getData().read() > 0);
    }
    // null means the request is not intercepted: only the three journal files, and only by GET,
    // are served.
    assertNull(get("/journal/other.html", "GET"));
    assertNull(get("/journal/index.html", "POST"));
    open("https://appassets.androidplatform.net/offline/index.html");
    // Once the offline shell page is open, the journal files are no longer served with 200.
    assertNotEquals(200, get("/journal/index.html", "GET").getStatusCode());
  }

  @Test public void migratesStorageAndSessionCookiesOnce() throws Exception {
    CookieManager cookies = CookieManager.getInstance();
    // Only the three session cookies, the /english-scoped one included, are expected on the new
    // origin; other=o stays behind.
    cookies.setCookie(OLD + "/", "trace_session=s");
    cookies.setCookie(OLD + "/english", "trace_english_session=e; Path=/english");
    cookies.setCookie(OLD + "/", "other=o");
    cookies.setCookie(OLD + "/", "ir_session=i");
    start(NEW, null);
    // The main page is not loaded until the migration ends.
    assertNull(page().getLastLoadedUrl());
    WebView migration = Grab.last;
    finish(migration, OLD, "exportData()");
    reply(migration, "{\"data\":{\"origin\":\"" + OLD + "\",\"localStorage\":{\"a\":\"1\"}}}");
    // Import receives the exported object as JSON, with the slashes in the origin escaped, at the
    // new origin's migration page.
    finish(migration, NEW, "importData({\"origin\":\"" + OLD.replace("/", "\\/") + "\",\"localStorage\":{\"a\":\"1\"}})");
    reply(migration, "{\"localStorage\":1}");
    assertEquals("trace_session=s; trace_english_session=e; ir_session=i", cookies.getCookie(NEW + "/"));
    assertTrue(prefs().getBoolean(FLAG, false));
    assertEquals("{\"localStorage\":1}", prefs().getString("originMigrationCounts", null));
    assertEquals(NEW + "/", page().getLastLoadedUrl());
    // With the flag set, restarts on either origin run no migration: the only view given a client
    // is the main one, and it loads the root at once.
    for (String origin : new String[] {NEW, ORIGIN}) {
      controller.pause().stop().destroy();
      start(origin, null);
      assertSame(web(), Grab.last);
      assertEquals(origin + "/", page().getLastLoadedUrl());
    }
  }

  @Test public void timeoutOrErrorKeepsTheOldContent() throws Exception {
    for (int i = 0; i < 2; i++) {
      start(NEW, null);
      // The first pass lets 30 s go by with no reply, and the second replies with an error. Both
      // must show one more toast, leave the flag unset and still load the new origin.
      if (i == 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
      else reply(Grab.last, "{\"error\":\"Error: quota\"}");
      assertEquals(i + 1, ShadowToast.shownToastCount());
      assertEquals("本机内容尚未迁移，原内容保留，下次打开会重试。", ShadowToast.getTextOfLatestToast());
      assertFalse(prefs().getBoolean(FLAG, false));
      assertEquals(NEW + "/", page().getLastLoadedUrl());
      controller.pause().stop().destroy();
    }
  }

  private static void finish(WebView migration, String origin, String call) {
    assertEquals(origin + PAGE, shadowOf(migration).getLastLoadedUrl());
    shadowOf(migration).getWebViewClient().onPageFinished(migration, origin + PAGE);
    assertTrue(shadowOf(migration).getLastEvaluatedJavascript().contains("TraceOriginMigration." + call));
  }

  private static void reply(WebView migration, String json) throws Exception {
    post(migration, "TraceOriginMigrationReply", json);
  }

  private WebResourceResponse get(String path, String method) {
    return page().getWebViewClient().shouldInterceptRequest(web(),
        request(ORIGIN + path, method, false, false));
  }
}
