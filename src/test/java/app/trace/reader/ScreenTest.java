/*
 * Tests the activity's own screen: toolbar and options menu, how shouldOverrideUrlLoading routes
 * links, toolbar visibility and the saved last page, the error panel, paging keys and the back
 * key. The helpers reach views by position, bar as root child 0 and panel as child 1 of root child
 * 2. Most in-app navigation is recognised by the path constant in the last evaluated script rather
 * than by a loaded URL.
 */
package app.trace.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreenTest extends AppCase {
  static final String SHELL = "https://appassets.androidplatform.net/offline/index.html";

  @Test public void toolbarAndOptionsMenu() {
    start(ORIGIN, null);
    open(ORIGIN + "/plans");
    // Toolbar child 0 goes home and child 2 opens the offline shell; child 3 opens the options
    // menu, which menu(-1) shows without choosing an item.
    bar().getChildAt(0).performClick();
    assertTrue(went("/"));
    bar().getChildAt(2).performClick();
    assertEquals(SHELL, page().getLastLoadedUrl());
    open(ORIGIN + "/plans");
    assertEquals(13, shadowOf(menu(-1)).getItems().length);
    // Menu items 0 to 3 are home, shell, shelf and plans; null marks the shell, which is checked
    // by loaded URL instead.
    String[] paths = {"/", null, "/read", "/plans"};
    for (int i = 0; i < 4; i++) {
      menu(i);
      assertTrue(i == 1 ? SHELL.equals(page().getLastLoadedUrl()) : went(paths[i]));
      open(ORIGIN + "/plans");
    }
    String[] flipped = {"墨水屏模式：开启", "全屏阅读：关闭", "音量键翻页：关闭", "翻页键方向：反向"};
    // Items 4 to 7 toggle settings, and each label changes to show the new state.
    for (int i = 4; i < 8; i++) {
      menu(i);
      assertEquals(flipped[i - 4], shadowOf(menu(-1)).getItems()[i].toString());
    }
    menu(8);
    assertEquals(1, page().getReloadInvocations());
    menu(9);
    Intent view = shadowOf(activity).getNextStartedActivity();
    // Item 9 opens the current page outside the app with ACTION_VIEW.
    assertEquals(Intent.ACTION_VIEW + " " + ORIGIN + "/plans", view.getAction() + " " + view.getDataString());
    menu(11);
    assertEquals("Trace 1.4.4", title());
    menu(12);
    assertTrue(went("/journal/index.html"));
    menu(10);
    assertEquals("检查更新", title());
  }

  @Test public void navigationRules() {
    start(ORIGIN, null);
    assertFalse(go(ORIGIN + "/read/1", true, false));
    String out = "https://other.test/a";
    // External URLs are always cancelled, but only a main-frame request with a user gesture opens
    // them in the browser.
    assertTrue(go(out, true, false) && go(out, false, true));
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertTrue(go(out, true, true));
    assertEquals(out, shadowOf(activity).getNextStartedActivity().getDataString());
    // The query is rewritten into the shell: practice=listen is kept, practice=sing is dropped,
    // and day 366 drops the whole query.
    String[][] english = {{"day=7&practice=listen", "?day=7&practice=listen"},
        {"day=7&practice=sing", "?day=7"}, {"day=366&practice=listen", ""}};
    for (String[] c : english) {
      assertTrue(go(ORIGIN + "/learn/english?" + c[0], true, false));
      assertEquals(SHELL + c[1], page().getLastLoadedUrl());
    }
    // With online=1 or a planId the link is not cancelled and stays in the WebView.
    assertFalse(go(ORIGIN + "/learn/english?online=1", true, false));
    assertFalse(go(ORIGIN + "/learn/english?planId=4", true, false));
    assertTrue(go(ORIGIN + "/__android/options", true, false));
    assertEquals("Trace · 应用选项", title());
    assertTrue(go(ORIGIN + "/__android/update", true, false));
    assertEquals("检查更新", title());
    // The journal asset URL is cancelled, while the shell with a query is allowed to load.
    assertTrue(go("https://appassets.androidplatform.net/journal/index.html", true, false));
    assertFalse(go(SHELL + "?day=2", true, false));
  }

  @Test public void pageLife() {
    start(ORIGIN, null);
    prefs().edit().putBoolean("eink", true).commit();
    open(ORIGIN + "/plans");
    assertEquals(View.VISIBLE, bar().getVisibility());
    open(ORIGIN + "/read/5");
    assertEquals(View.GONE, bar().getVisibility());
    // The install script carries the origin, with JSON-escaped slashes, and the eink setting.
    assertTrue(js().endsWith("__traceAndroidInstall({\"origin\":\"https:\\/\\/127.0.0.1\",\"eink\":true});"));
    open(ORIGIN + "/login?next=x");
    open(ORIGIN + "/__android/options");
    // Neither the login page nor an /__android page replaces the saved lastUrl.
    assertEquals(ORIGIN + "/read/5", prefs().getString("lastUrl", null));
    open(ORIGIN + "/");
    // Opening the root sends the reader back to the saved reading page.
    assertEquals(ORIGIN + "/read/5", page().getLastLoadedUrl());
  }

  @Test public void errors() {
    start(ORIGIN, null);
    open(ORIGIN + "/plans");
    // Panel buttons 2 to 4 each hide the panel; the last one leaves the shell as the loaded page.
    for (int i = 2; i < 5; i++) {
      fail(ORIGIN + "/read/9");
      assertEquals(View.VISIBLE, panel().getVisibility());
      panel().getChildAt(i).performClick();
      assertEquals(View.GONE, panel().getVisibility());
    }
    assertEquals(SHELL, page().getLastLoadedUrl());
    open(ORIGIN + "/plans");
    // A failed root load falls back to the journal without showing the panel.
    fail(ORIGIN + "/");
    assertEquals(ORIGIN + "/journal/index.html", page().getLastLoadedUrl());
    assertEquals(View.GONE, panel().getVisibility());
    // An HTTP error on the main frame, an SSL error after its handler is cancelled, and a lost
    // renderer all show the panel.
    client().onReceivedHttpError(web(), request(ORIGIN + "/read", "GET", true, false),
        new WebResourceResponse("text/html", "utf-8", 503, "Down", null, null));
    assertEquals(View.VISIBLE, panel().getVisibility());
    open(ORIGIN + "/plans");
    boolean[] cancelled = {false};
    client().onReceivedSslError(web(), new SslErrorHandler() {
      @Override public void cancel() { cancelled[0] = true; }
    }, null);
    assertTrue(cancelled[0] && panel().getVisibility() == View.VISIBLE);
    WebView dead = web();
    // Returning true tells the WebView the crash was handled; the dead view is destroyed and
    // replaced by a new one with its own client.
    assertTrue(client().onRenderProcessGone(dead, null));
    assertNotSame(dead, web());
    assertTrue(shadowOf(dead).wasDestroyCalled() && page().getWebViewClient() != null);
    assertEquals(View.VISIBLE, panel().getVisibility());
  }

  @Test public void pagingKeys() {
    start(ORIGIN, null);
    open(ORIGIN + "/read/5");
    // On a reading page, volume down becomes PageDown and dpad left becomes PageUp in the
    // evaluated script. Reversing the keys flips the direction, and with volume keys off they are
    // not consumed. On the shelf no paging key is consumed.
    assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN) && js().contains("key:'PageDown'"));
    assertTrue(key(KeyEvent.KEYCODE_DPAD_LEFT) && js().contains("key:'PageUp'"));
    prefs().edit().putBoolean("reverseKeys", true).putBoolean("volumeKeys", false).commit();
    assertTrue(key(KeyEvent.KEYCODE_PAGE_DOWN) && js().contains("key:'PageUp'"));
    assertFalse(key(KeyEvent.KEYCODE_VOLUME_UP));
    open(ORIGIN + "/read");
    assertFalse(key(KeyEvent.KEYCODE_PAGE_DOWN));
  }

  @Test public void back() {
    start(ORIGIN, null);
    open(ORIGIN + "/plans");
    fail(ORIGIN + "/plans");
    // Back on a failed page hides the panel and loads the shelf.
    activity.onBackPressed();
    assertEquals(ORIGIN + "/read", page().getLastLoadedUrl());
    assertEquals(View.GONE, panel().getVisibility());
    open(ORIGIN + "/read/5");
    page().setCanGoBack(true);
    // Back first asks the page whether it closed an open dialog: true stops there, and false goes
    // back in history.
    back("true");
    assertTrue(js().contains("dialog[open]"));
    assertEquals(0, page().getGoBackInvocations());
    back("false");
    assertEquals(1, page().getGoBackInvocations());
    page().setCanGoBack(false);
    back("false");
    // With no history the first back only warns with a toast, and a second one finishes the
    // activity.
    assertEquals("再按一次返回键退出 Trace", ShadowToast.getTextOfLatestToast());
    assertFalse(activity.isFinishing());
    back("false");
    assertTrue(activity.isFinishing());
  }

  private void back(String dialogClosed) {
    activity.onBackPressed();
    // Feeds the page's answer to the callback of the last evaluated script.
    page().getLastEvaluatedJavascriptCallback().onReceiveValue(dialogClosed);
    idle();
  }

  private boolean key(int code) {
    return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
  }

  private void fail(String url) {
    web().loadUrl(url);
    client().onReceivedError(web(), request(url, "GET", true, false), null);
    idle();
  }

  private boolean go(String url, boolean main, boolean gesture) {
    boolean cancelled = client().shouldOverrideUrlLoading(web(), request(url, "GET", main, gesture));
    idle();
    return cancelled;
  }

  private AlertDialog menu(int item) {
    bar().getChildAt(3).performClick();
    AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
    if (item >= 0) shadowOf(menu).clickOnItem(item);
    idle();
    return menu;
  }

  private CharSequence title() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle(); }

  private boolean went(String path) {
    return js().contains("const path=" + JSONObject.quote(path) + ";");
  }

  private String js() { return page().getLastEvaluatedJavascript(); }

  private WebViewClient client() { return page().getWebViewClient(); }

  private ViewGroup panel() { return (ViewGroup) ((ViewGroup) root().getChildAt(2)).getChildAt(1); }
}
