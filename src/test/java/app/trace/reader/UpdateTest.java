/*
 * Tests of the in-app update flow against a local HttpServer that serves whatever bytes the test
 * puts in files, keyed by request path. Each test writes a manifest at UpdatePolicy.MANIFEST_PATH
 * and has the page post a check. It then drives the dialogs with await, which idles the main
 * looper until a dialog with a visible positive button appears or the progress dialog closes.
 * archive registers package archive info so the download's signature check passes or fails, and
 * policyRules checks UpdatePolicy.validate one field at a time.
 */
package app.trace.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.*;
import android.os.Message;
import android.provider.Settings;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.*;

import org.junit.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

public class UpdateTest extends AppCase {
  static final String PACKAGE = "app.trace.reader", MANIFEST = UpdatePolicy.MANIFEST_PATH;
  static final String URI = "content://app.trace.reader.updates/updates/Trace-1.5.0.apk";
  /**
   * Response bodies keyed by request path; a path with no entry gets status 500 with no body.
   */
  final Map<String, byte[]> files = new HashMap<>();
  final byte[] apk = "apk".getBytes();
  HttpServer server;
  /**
   * Milliseconds each response waits before it is sent, which keeps a check pending long enough to
   * cancel it.
   */
  long delay;

  @Before public void serve() throws Exception {
    // Port 0 lets the system pick a free port; the app is then started with that port's origin.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      byte[] body = files.get(x.getRequestURI().getPath());
      try {
        Thread.sleep(delay);
      } catch (InterruptedException ignored) { }
      // A length of -1 tells HttpServer the response has no body.
      x.sendResponseHeaders(body == null ? 500 : 200, body == null ? -1 : body.length);
      if (body != null) x.getResponseBody().write(body);
      x.close();
    });
    server.start();
    start("http://127.0.0.1:" + server.getAddress().getPort(), null);
  }

  @After public void stop() {
    server.stop(0);
  }

  /**
   * The sha256 field is the hex digest of hashed, so passing bytes other than the served APK makes
   * the hash check fail. Seven changes are listed, and the dialog test expects only the first six
   * as bullets.
   */
  void manifest(String pkg, int code, int sdk, long bytes, byte[] hashed) throws Exception {
    StringBuilder sha = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(hashed))
      sha.append(String.format("%02x", b));
    files.put(MANIFEST, ("{\"packageName\":\"" + pkg + "\",\"versionName\":\"1.5.0\",\"versionCode\":"
        + code + ",\"minSdk\":" + sdk + ",\"apkPath\":\"/downloads/Trace-Android-1.5.0.apk\","
        + "\"bytes\":" + bytes + ",\"sha256\":\"" + sha + "\",\"changes\":[\"1\",\"2\",\"3\","
        + "\"4\",\"5\",\"6\",\"7\"]}").getBytes());
  }

  /** Runs the worker while a progress dialog (no positive button) shows; gives the last dialog. */
  static AlertDialog await() throws Exception {
    AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
    for (int i = 0; i < 250 && shown.isShowing()
        && shown.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() != View.VISIBLE; i++) {
      Thread.sleep(20);
      idle();
      shown = ShadowAlertDialog.getLatestAlertDialog();
    }
    return shown;
  }

  /** The page posts TraceAndroidUpdate "check". */
  void post() throws Exception {
    post(web(), "TraceAndroidUpdate", "check");
  }

  CharSequence title() throws Exception {
    post();
    return shadowOf(await()).getTitle();
  }

  @Test public void checkShowsItsDialogOrToast() throws Exception {
    manifest(PACKAGE, 9, 26, 1, apk);
    delay = 200;
    post();
    AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
    // The 200 ms delay keeps the check pending. After the wait the progress dialog is cancelled by
    // invoking its cancel listener directly, and it must still be the latest dialog: a cancelled
    // check opens no result dialog.
    Thread.sleep(500);
    ((DialogInterface.OnCancelListener) ReflectionHelpers.<Message>getField(progress,
        "mCancelMessage").obj).onCancel(progress);
    idle();
    assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());
    delay = 0;
    // Code 9 gives the up-to-date title and code 10 a newer release, so the installed code lies
    // between them; minSdk 99 is above the test device.
    assertEquals("已是最新版本", title());
    manifest(PACKAGE, 10, 99, 1, apk);
    assertEquals("需要更新的 Android 系统", title());
    manifest(PACKAGE, 10, 26, 1572864, apk);
    // 1572864 bytes is 1.5 × 1048576, shown as 1.5 MB, and only six of the seven changes appear as
    // bullets.
    assertEquals("发现 Trace 1.5.0", title());
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
        .startsWith("• 1\n• 2\n• 3\n• 4\n• 5\n• 6\n\n安装包约 1.5 MB。"));
    assertEquals(0, ShadowToast.shownToastCount());
    // The padding adds only whitespace, so the manifest is still valid JSON and its 64 KiB extra
    // size alone must cause the rejection. Round 1 uses this manifest. Round 2 serves a manifest
    // for another package. Round 3 has no manifest at all (files cleared, so 500). Each round
    // shows the same toast once more.
    files.put(MANIFEST, (new String(files.get(MANIFEST)) + " ".repeat(65536)).getBytes());
    for (int i = 1; i <= 3; i++) {
      assertEquals("检查更新", title());
      assertEquals(i, ShadowToast.shownToastCount());
      assertEquals("暂时无法检查更新，请检查网络后重试。", ShadowToast.getTextOfLatestToast());
      manifest("app.other", 10, 26, 1, apk);
      if (i == 2) files.clear();
    }
  }

  File archive(String signer, int op) {
    ShadowPackageManager host = shadowOf(activity.getPackageManager());
    // The installed app is given signature 0102, so an archive signed 0102 matches it and one
    // signed 0304 does not.
    host.getInternalMutablePackageInfo(PACKAGE).signatures = new Signature[] {new Signature("0102")};
    PackageInfo info = new PackageInfo();
    info.packageName = PACKAGE;
    info.versionName = "1.5.0";
    info.setLongVersionCode(10);
    info.signatures = new Signature[] {new Signature(signer)};
    File dir = new File(activity.getCacheDir(), "updates");
    // op must equal the number in the part file name the app uses for that download; successive
    // downloads here use 2, then 4 and 6.
    host.setPackageArchiveInfo(dir + "/Trace-1.5.0-" + op + ".part", info);
    files.put("/downloads/Trace-Android-1.5.0.apk", apk);
    return dir;
  }

  AlertDialog download() throws Exception {
    title();
    // Clicks the positive button of the new-version dialog, then waits for the download to finish.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    return await();
  }

  @Test public void downloadsVerifiesAndInstalls() throws Exception {
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    File dir = archive("0102", 2);
    manifest(PACKAGE, 10, 26, 3, apk);
    download();
    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertEquals(URI, install.getDataString());
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());
    // Only the verified APK stays in the updates folder; no .part file is left behind.
    assertArrayEquals(new String[] {"Trace-1.5.0.apk"}, dir.list());
    // Round 0 serves bytes whose hash differs from the manifest. Round 1 matches the hash but is
    // signed 0304. Both must fail with the toast, keep the earlier APK in place and start no
    // installer.
    for (int i = 0; i < 2; i++) {
      dir = archive(i == 0 ? "0102" : "0304", 4 + 2 * i);
      manifest(PACKAGE, 10, 26, 3, i == 0 ? "apj".getBytes() : apk);
      download();
      assertTrue(ShadowToast.getTextOfLatestToast().startsWith("更新包未通过下载或签名校验"));
      assertArrayEquals(new String[] {"Trace-1.5.0.apk"}, dir.list());
    }
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test public void installWaitsForThePermission() throws Exception {
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
    archive("0102", 2);
    manifest(PACKAGE, 10, 26, 3, apk);
    AlertDialog ask = download();
    assertEquals("允许 Trace 安装更新", shadowOf(ask).getTitle());
    ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    var settings = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
    assertEquals("package:" + PACKAGE, settings.intent.getDataString());
    assertEquals(AppUpdater.INSTALL_PERMISSION, settings.requestCode);
    // Drops the next started activity so that the checks below see only intents started after this
    // point.
    shadowOf(activity).getNextStartedActivity();
    // Returning from settings without the permission starts nothing; once it is granted, the same
    // result starts the install intent with the content URI.
    activity.onActivityResult(AppUpdater.INSTALL_PERMISSION, 0, null);
    assertNull(shadowOf(activity).getNextStartedActivity());
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    activity.onActivityResult(AppUpdater.INSTALL_PERMISSION, 0, null);
    assertEquals(URI, shadowOf(activity).getNextStartedActivity().getDataString());
  }

  @Test public void policyRules() {
    String prefix = "/downloads/Trace-Android-1.5";
    // Argument order follows validate: apk path, sha256, bytes, version name, then the two ints.
    // 134217728 bytes is 128 MiB, the largest size accepted, since one byte more is rejected.
    Object[] good = {prefix + ".0.apk", "0a".repeat(32), 134217728L, "1.5.0", 1, 26};
    // Each row holds index and value pairs applied to a copy of good. For example, {5, 25} sets
    // the last argument to 25, which validate must reject. The first row changes both the path and
    // the version name, and {1, "0A"...} shows that uppercase hex is refused.
    Object[][] bad = {{0, prefix + ".apk", 3, "1.5"}, {0, prefix + ".1.apk"}, {1, "0A".repeat(32)},
        {2, 0L}, {2, 134217729L}, {4, 0}, {5, 25}, {5, 101}};
    assertTrue(valid(good));
    for (Object[] change : bad) {
      Object[] v = good.clone();
      for (int i = 0; i < change.length; i += 2) v[(int) change[i]] = change[i + 1];
      assertFalse(valid(v));
    }
  }

  static boolean valid(Object[] v) {
    try {
      UpdatePolicy.validate((String) v[0], (String) v[1], (long) v[2], (String) v[3], (int) v[4],
          (int) v[5]);
      return true;
    } catch (IllegalArgumentException rejected) {
      return false;
    }
  }
}
