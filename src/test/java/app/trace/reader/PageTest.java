/*
 * Tests how MainActivity answers WebView callbacks from pages: downloads saved to a picked
 * document, file chooser results, microphone and JavaScript dialog requests, fullscreen video,
 * page messages, and pause and restore. Each test starts the activity and drives the shadow's
 * chrome client, download listener or page messages directly. It then checks started intents,
 * dialogs, toasts and callbacks, with answer and await covering the asynchronous parts.
 */
package app.trace.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PageTest extends AppCase {
  static final String SHELL = "https://appassets.androidplatform.net/offline/index.html";
  /**
   * Static and never cleared; only Docs.call adds to it, and only the download test reaches that.
   */
  static final List<String> calls = new ArrayList<>();

  /** The picked document's provider; records what DocumentsContract calls. */
  public static class Docs extends ContentProvider {
    public boolean onCreate() { return true; }
    public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    public String getType(Uri u) { return null; }
    public Uri insert(Uri u, ContentValues v) { return null; }
    public int delete(Uri u, String s, String[] a) { return 0; }
    public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    @Override public Bundle call(String method, String arg, Bundle extras) {
      // DocumentsContract.deleteDocument reaches the provider through call, with its method name
      // and the document URI in extras, so each delete is logged as method plus URI.
      calls.add(method + " " + extras.getParcelable("uri"));
      return null;
    }
  }

  @Test public void downloadIsFetchedWithCookieAndSaved() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    List<String> cookies = new ArrayList<>();
    // Answers /f/a with a five-byte body and every other path with 404 and no body, recording each
    // request's Cookie header.
    server.createContext("/", x -> {
      cookies.add(x.getRequestHeaders().getFirst("Cookie"));
      boolean ok = x.getRequestURI().getPath().equals("/f/a");
      x.sendResponseHeaders(ok ? 200 : 404, ok ? 5 : -1);
      if (ok) x.getResponseBody().write("hello".getBytes());
      x.close();
    });
    server.start();
    try {
      String origin = "http://127.0.0.1:" + server.getAddress().getPort();
      start(origin, null);
      Robolectric.setupContentProvider(Docs.class, "docs");
      CookieManager.getInstance().setCookie(origin, "sid=s1");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      Uri doc = Uri.parse("content://docs/1");
      shadowOf(activity.getContentResolver()).registerOutputStream(doc, out);
      DownloadListener listener = page().getDownloadListener();
      for (String path : new String[] {"/f/a", "/f/b"}) {
        // The name is an RFC 5987 filename* value: the percent bytes decode as UTF-8, and the plus
        // stays a literal plus in the suggested title.
        listener.onDownloadStart(origin + path, "ua", "attachment; filename*=UTF-8''%E7%AC%94+1.txt",
            "text/plain", 5);
        // A second download while the first save is still pending only shows a busy toast; the
        // assertNull below shows it starts no picker.
        listener.onDownloadStart(origin + "/f/c", "ua", null, "text/plain", 5);
        assertEquals("请先完成当前文件保存。", ShadowToast.getTextOfLatestToast());
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("笔+1.txt", pick.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(doc));
        // The fetch and the write happen after the picker result, so the toast is awaited: /f/a
        // saves, while /f/b gets 404 and fails.
        await(path.endsWith("a") ? "文件已保存。" : "保存失败，请检查网络和登录状态后重试。");
      }
      assertEquals("hello", out.toString());
      assertEquals(Arrays.asList("sid=s1", "sid=s1"), cookies);
      // Only the failed save deletes its document; /f/c was never fetched, so exactly two cookies
      // were seen.
      assertEquals(List.of("android:deleteDocument " + doc), calls);
    } finally {
      server.stop(0);
    }
  }

  @Test public void fileChooserPassesContentUrisOnly() {
    start(ORIGIN, null);
    List<Uri> got = new ArrayList<>();
    for (String uri : new String[] {"content://docs/b", "file:///sdcard/b"}) {
      // The lambda records the first URI, or null when the app passes no array.
      page().getWebChromeClient().onShowFileChooser(web(), v -> got.add(v == null ? null : v[0]), null);
      Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
      assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
      shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
    }
    // A file URI from the picker reaches the page as null.
    assertEquals(Arrays.asList(Uri.parse("content://docs/b"), null), got);
  }

  @Test public void microphoneOnlyForInternalPages() {
    start(ORIGIN, null);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    List<String> got = new ArrayList<>();
    for (String origin : new String[] {ORIGIN, "https://example.org"})
      page().getWebChromeClient().onPermissionRequest(new PermissionRequest() {
        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE}; }
        public void grant(String[] resources) { got.add("grant " + origin); }
        public void deny() { got.add("deny " + origin); }
      });
    // Idled before checking, since the grant or deny may be posted to the main thread.
    idle();
    assertEquals(List.of("grant " + ORIGIN, "deny https://example.org"), got);
  }

  @Test public void pageDialogsOnlyFromOwnPages() {
    start(ORIGIN, null);
    WebChromeClient chrome = page().getWebChromeClient();
    JsResult[] r = new JsResult[4];
    for (int i = 0; i < 4; i++) r[i] = new JsResult(x -> { });
    // The /read alert and the shell confirm both count as own pages and show dialogs; example.org
    // gets none, so the latest dialog is still the confirm.
    chrome.onJsAlert(web(), ORIGIN + "/read", "a", r[0]);
    answer("a", DialogInterface.BUTTON_POSITIVE);
    chrome.onJsConfirm(web(), SHELL, "c", r[1]);
    AlertDialog shown = answer("c", DialogInterface.BUTTON_NEGATIVE);
    chrome.onJsAlert(web(), "https://example.org/", "x", r[2]);
    chrome.onJsConfirm(web(), "https://example.org/", "x", r[3]);
    assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
    // OK confirms the alert; Cancel on the confirm and the two refused external dialogs all end
    // cancelled.
    assertTrue(r[0].getResult() && !shadowOf(r[0]).wasCancelled());
    for (int i = 1; i < 4; i++) assertTrue(shadowOf(r[i]).wasCancelled());
  }

  @Test public void oneFullscreenVideoAndBackHidesIt() {
    start(ORIGIN, null);
    List<String> hidden = new ArrayList<>();
    View video = new View(activity);
    page().getWebChromeClient().onShowCustomView(video, () -> hidden.add("1"));
    // A second fullscreen view while one is shown is refused at once through its own callback, and
    // the first view stays beside the WebView.
    page().getWebChromeClient().onShowCustomView(new View(activity), () -> hidden.add("2"));
    assertSame(web().getParent(), video.getParent());
    assertEquals(List.of("2"), hidden);
    // Back hides the remaining view and only then calls its callback.
    activity.onBackPressed();
    assertNull(video.getParent());
    assertEquals(List.of("2", "1"), hidden);
  }

  @Test public void pageMessagesFromOwnOriginOnly() throws Exception {
    start(ORIGIN, null);
    post(web(), "TraceAndroidOptions", "options");
    assertEquals("Trace · 应用选项", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    post(web(), "TraceAndroidUpdate", "check");
    assertEquals("检查更新", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    post(web(), "TraceOfflineEnglish", "open");
    assertEquals(SHELL, page().getLastLoadedUrl());
    // Once the WebView's URL is external, the same three messages change nothing: no new dialog
    // and no load.
    web().loadUrl("https://example.org/");
    AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
    post(web(), "TraceAndroidOptions", "options");
    post(web(), "TraceAndroidUpdate", "check");
    post(web(), "TraceOfflineEnglish", "open");
    assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
    assertEquals("https://example.org/", page().getLastLoadedUrl());
  }

  @Test public void pauseTellsPageAndStateIsRestored() {
    start(ORIGIN, null);
    // Puts a reading page in the history; the saved state must bring it back after recreation.
    page().pushEntryToHistory(ORIGIN + "/read/b1");
    controller.pause();
    assertEquals("window.dispatchEvent(new Event('trace-android-background'));",
        page().getLastEvaluatedJavascript());
    Bundle state = new Bundle();
    controller.saveInstanceState(state).stop().destroy();
    start(ORIGIN, state);
    assertEquals(ORIGIN + "/read/b1", web().getUrl());
  }

  private static AlertDialog answer(String message, int button) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(message, shadowOf(dialog).getMessage());
    dialog.getButton(button).performClick();
    idle();
    return dialog;
  }

  private static void await(String toast) throws InterruptedException {
    for (int i = 0; i < 100 && !toast.equals(ShadowToast.getTextOfLatestToast()); i++) {
      Thread.sleep(50);
      // Polls up to 100 times at 50 ms, idling so that posted toasts appear.
      idle();
    }
    assertEquals(toast, ShadowToast.getTextOfLatestToast());
  }
}
