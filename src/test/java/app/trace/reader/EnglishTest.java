/*
 * Tests the offline English feature end to end. Asset requests under the appassets offline path
 * are answered by the activity's WebViewClient, either from bundled files or from a cache
 * directory of 30-day blocks. Shell messages posted to TraceEnglishNative are answered by
 * evaluated script, which send polls for. The bridge test runs a local HttpServer as the app's
 * origin, so the cache fetch, the sync calls, their cookies and their request bodies can be
 * checked in the order they are made.
 */
package app.trace.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.*;

import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;

import org.json.*;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class EnglishTest extends AppCase {
  static final String REV = "2026.10-r1", LESSONS = "courses/speaking-vocab/";

  @Test public void servesBundledAndCachedFiles() throws Exception {
    // Seeds block 31 as a cache directory: meta.json holds REV, and each day from 31 to 60 gets
    // three files whose whole content is {"day":N}, so a served body shows which source answered.
    File block = new File(RuntimeEnvironment.getApplication().getFilesDir(), "english-cache-v1/31");
    block.mkdirs();
    Files.writeString(new File(block, "meta.json").toPath(), "{\"revision\":\"" + REV + "\"}");
    for (int day = 31; day <= 60; day++)
      for (String name : new String[] {"lesson-%d.json", "vocab-%d.json", "story-%d.html"})
        Files.writeString(block.toPath().resolve(String.format(name, day)),
            "{\"day\":" + day + "}");
    start(ORIGIN, null);
    assertTrue(get("index.html").contains("shell.js"));
    // Day 1 lies outside the seeded block and comes from the bundled assets, whose JSON has more
    // fields after the day.
    assertTrue(get(LESSONS + "day-course/day-001.json").startsWith("{\"day\":1,"));
    assertTrue(get(LESSONS + "day-007/").contains("./app.js"));
    assertEquals("{\"day\":45}", get(LESSONS + "day-course/day-045.json"));
    assertEquals("{\"day\":46}", get(LESSONS + "vocabulary-month/days/day-046.json"));
    assertEquals("{\"day\":47}", get(LESSONS + "day-047/index.html"));
    assertTrue(get(LESSONS + "day-047/app.js").contains("location.pathname"));
    assertTrue(get(LESSONS + "day-002/style.css").contains("font"));
    // Day 61 is past the block, and neither a parent-directory path nor a backslash path may
    // resolve, so all three give 404; so does any POST.
    for (String missing : new String[] {LESSONS + "day-course/day-061.json", "../reader-adapter.js",
        "courses\\speaking-vocab\\story-app.js"})
      assertEquals("404", get(missing));
    assertEquals("404", get("index.html", "POST"));
  }

  @Test public void bridgeAnswersTheShell() throws Exception {
    List<String> calls = new Vector<>();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Logs each request as method, URI, Cookie header and body. A query means a cache fetch,
    // answered with 30 days from start; the revision is REV only for start 31, so any other block
    // arrives carrying revision 2025.
    server.createContext("/", exchange -> {
      String query = exchange.getRequestURI().getQuery(), method = exchange.getRequestMethod();
      calls.add(method + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders()
          .getFirst("Cookie") + " " + new String(exchange.getRequestBody().readAllBytes()));
      String out = method.equals("POST") ? "{}" : "{\"username\":\"ann\"}";
      if (query != null) {
        int start = Integer.parseInt(query.replaceAll("start=(\\d+).*", "$1"));
        StringJoiner days = new StringJoiner(",");
        for (int day = start; day < start + 30; day++) {
          String json = "\"{\\\"day\\\":" + day + "}\"";
          days.add("{\"day\":" + day + ",\"lesson\":" + json + ",\"vocab\":" + json
              + ",\"story\":\"<p>\"}");
        }
        out = "{\"version\":1,\"start\":" + start + ",\"revision\":\""
            + (start == 31 ? REV : "2025") + "\",\"days\":[" + days + "]}";
      }
      exchange.sendResponseHeaders(method.equals("POST") ? 201 : 200, out.length());
      exchange.getResponseBody().write(out.getBytes());
      exchange.close();
    });
    server.start();
    try {
      String origin = "http://127.0.0.1:" + server.getAddress().getPort();
      start(origin, null);
      CookieManager.getInstance().setCookie(origin, "sid=s1");
      // The shell home is opened first, as a user would, before any message is posted.
      open(OfflineEnglishAssets.HOME);
      String rev = ",\"revision\":\"" + REV + "\"";
      // Nothing is cached yet in this test, so these 30 days at REV are the bundled ones.
      JSONObject status = send("cacheStatus", "").getJSONObject("body");
      assertEquals(REV, status.getString("revision"));
      assertEquals(30, status.getJSONArray("days").length());
      JSONObject cached = send("cache", ",\"start\":31" + rev);
      assertEquals(200, cached.getInt("status"));
      // Bundled days 1 to 30 plus fetched days 31 to 60 make 60 entries, the last being 60.
      assertEquals(60, cached.getJSONObject("body").getJSONArray("days").getInt(59));
      // The fetch puts start and revision in the query and carries the WebView's cookie, with an
      // empty body.
      assertEquals("GET /english/offline/content?start=31&revision=" + REV + " sid=s1 ",
          calls.get(0));
      assertEquals("{\"day\":45}", get(LESSONS + "day-course/day-045.json"));
      // Revision 2025 for block 31 and start 32 are both refused with 503, and the call count
      // shows that neither reached the server.
      assertEquals(503, send("cache", ",\"start\":31,\"revision\":\"2025\"").getInt("status"));
      assertEquals(503, send("cache", ",\"start\":32" + rev).getInt("status"));
      assertEquals(1, calls.size());
      // Block 61 does reach the server, which is why the sync calls begin at index 2; it comes
      // back at revision 2025, is refused, and the status stays at 60 days.
      assertEquals(503, send("cache", ",\"start\":61" + rev).getInt("status"));
      assertEquals(60, send("cacheStatus", "").getJSONObject("body").getJSONArray("days").length());
      assertEquals("ann", send("sync", ",\"action\":\"bootstrap\"").getJSONObject("body")
          .getString("username"));
      String course = "\"action\":\"course\",\"username\":\"ann\",\"payload\":{\"a\":1}";
      String records = "\"action\":\"records\",\"username\":\"ann\",\"sessions\":[1]";
      assertEquals(201, send("sync", "," + course).getInt("status"));
      assertEquals(201, send("sync", "," + records).getInt("status"));
      // Bootstrap is a GET without a query; course and records POST the message's fields without
      // id and command as the body.
      assertEquals(List.of("GET /english/offline sid=s1 ", "POST /english/offline sid=s1 {"
          + course + "}", "POST /english/offline sid=s1 {" + records + "}"),
          calls.subList(2, 5));
      String backup = ",\"content\":\"{\\\"version\\\":1}\"";
      // With activity checking on, the save picker cannot start and no reply is evaluated, so send
      // returns null.
      shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
      assertNull(send("export", backup));
      shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
      // With checking off the picker starts for result; a third export while that pick is pending
      // gets no reply.
      assertEquals(200, send("export", backup).getInt("status"));
      assertEquals(OfflineEnglishBridge.SAVE_BACKUP,
          shadowOf(activity).getNextStartedActivityForResult().requestCode);
      assertNull(send("export", backup));
      Uri uri = Uri.parse("content://docs/b");
      ByteArrayOutputStream saved = new ByteArrayOutputStream();
      shadowOf(activity.getContentResolver()).registerOutputStream(uri, saved);
      // Returning a picked document makes the bridge write the backup content into it; the write
      // is polled for up to 2 s.
      activity.onActivityResult(4, Activity.RESULT_OK, new Intent().setData(uri));
      for (int i = 0; i < 100 && saved.size() == 0; i++) Thread.sleep(20);
      assertEquals("{\"version\":1}", saved.toString());
      // A path the shell may not open gets no reply, an unknown command gets 400, and /read is
      // loaded at the origin.
      assertNull(send("online", ",\"path\":\"/admin\""));
      assertEquals(200, send("options", "").getInt("status"));
      assertTrue(ShadowDialog.getLatestDialog().isShowing());
      assertEquals(400, send("unknown", "").getInt("status"));
      assertEquals(200, send("online", ",\"path\":\"/read\"").getInt("status"));
      assertEquals(origin + "/read", page().getLastLoadedUrl());
    } finally {
      server.stop(0);
    }
  }

  /** The reply to a shell message, or null. */
  private JSONObject send(String command, String fields) throws Exception {
    String id = UUID.randomUUID().toString();
    post(web(), "TraceEnglishNative",
        "{\"id\":\"" + id + "\",\"command\":\"" + command + "\"" + fields + "}");
    for (int i = 0; i < 100; i++, Thread.sleep(20)) {
      idle();
      String js = page().getLastEvaluatedJavascript();
      // The reply script carries the JSON as a quoted string literal that ends two characters
      // before the script does; JSONTokener unquotes it, and the text is then parsed again as an
      // object.
      if (js != null && js.contains(id)) return new JSONObject((String) new JSONTokener(
          js.substring(js.indexOf('"'), js.length() - 2)).nextValue());
    }
    return null;
  }

  /** Body or status of an asset request through the activity's WebViewClient. */
  private String get(String path, String... post) throws Exception {
    WebResourceResponse response = page().getWebViewClient().shouldInterceptRequest(web(), request(
        "https://appassets.androidplatform.net/offline/" + path, post.length > 0 ? "POST" : "GET",
        false, false));
    // Non-200 responses come back as their status digits, so callers compare against "404".
    return response.getStatusCode() == 200 ? new String(response.getData().readAllBytes())
        : "" + response.getStatusCode();
  }
}
