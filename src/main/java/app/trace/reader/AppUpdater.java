/*
 * Checks a remote manifest for a newer build of the running app, downloads the announced APK,
 * verifies it and hands it to the system installer. check() reads the manifest on a background
 * worker and posts its dialog on the UI thread. Choosing to update calls download(), which streams
 * the file to a cache part file while hashing it, checks size, SHA-256, package identity and
 * signers, renames it, then calls install(). Each run takes a fresh number from the shared
 * operation counter, and UI callbacks test it through active(op), so cancel(), close() or a newer
 * run makes older results drop silently.
 */
package app.trace.reader;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppUpdater {
  /**
   * Request code for the unknown-sources settings screen; a result carrying it can be routed to
   * permissionReturned().
   */
  static final int INSTALL_PERMISSION = 41;
  private final Activity activity;
  private final String origin;
  /**
   * A single thread, so background jobs run one at a time in submission order.
   */
  private final ExecutorService worker =
      Executors.newSingleThreadExecutor();
  /**
   * Generation counter bumped by check(), download() and cancel(); a job compares its captured
   * value to this to learn whether it has been superseded, and it is volatile because the worker
   * reads it while the UI thread writes it.
   */
  private volatile int operation;
  /**
   * The connection the worker is using, kept so cancel() can disconnect it from another thread.
   */
  private volatile HttpURLConnection connection;
  /**
   * Verified APK awaiting installation, kept so install() can run again after the user grants the
   * install permission.
   */
  private File pendingInstall;
  private AlertDialog progressDialog;
  /**
   * Set while a check or download is in flight; check() and download() return early while it is
   * true.
   */
  private boolean busy;
  private boolean closed;

  AppUpdater(Activity activity, String origin) {
    this.activity = activity;
    this.origin = origin;
  }

  void check() {
    if (closed || busy) return;
    // Example: if operation was 3 this check is 4; a cancel makes it 5 and every later active(4)
    // test fails.
    int op = ++operation;
    busy = true;
    progressDialog =
        new AlertDialog.Builder(activity)
            .setTitle("检查更新")
            .setMessage("正在连接更新服务…")
            .setNegativeButton("取消", (dialog, which) -> cancel())
            .create();
    progressDialog.setOnCancelListener(dialog -> cancel());
    progressDialog.show();
    worker.execute(
        () -> {
          try {
            JSONObject manifest =
                new JSONObject(new String(readManifest(), StandardCharsets.UTF_8));
            // Rejects a manifest for a different application id before any other field is used.
            if (!activity.getPackageName().equals(manifest.getString("packageName"))) {
              throw new IllegalArgumentException("更新包与当前应用不匹配。");
            }
            String version = manifest.getString("versionName");
            String path = manifest.getString("apkPath");
            String hash = manifest.getString("sha256");
            int code = manifest.getInt("versionCode");
            int minimumSdk = manifest.getInt("minSdk");
            long bytes = manifest.getLong("bytes");
            // Any exception thrown here, like a missing JSON key above, lands in the catch and
            // shows the generic network message.
            UpdatePolicy.validate(
                path, hash, bytes, version, code, minimumSdk);
            StringBuilder builder = new StringBuilder();
            // Release notes are optional and only the first six become bullet lines, so a manifest
            // with ten changes shows six.
            JSONArray changes = manifest.optJSONArray("changes");
            if (changes != null) {
              for (int i = 0;
                  i < Math.min(6, changes.length());
                  i++) {
                builder.append("• ").append(changes.getString(i)).append('\n');
              }
            }
            Release release =
                new Release(version, code, minimumSdk, path, hash, bytes, builder.toString());
            activity.runOnUiThread(
                () -> {
                  if (!active(op)) return;
                  dismissProgress();
                  busy = false;
                  // Three outcomes: a versionCode not above the built one (9 against 9) means up
                  // to date; a higher code whose minSdk exceeds the device API is declined with an
                  // explanation; otherwise the offer shows notes and size in MiB to one decimal,
                  // so 5,242,880 bytes reads as 5.0.
                  if (release.code <= BuildConfig.VERSION_CODE) {
                    new AlertDialog.Builder(activity)
                        .setTitle("已是最新版本")
                        .setMessage("当前版本 Trace " + BuildConfig.VERSION_NAME)
                        .setPositiveButton("知道了", null)
                        .show();
                  } else if (release.minSdk > Build.VERSION.SDK_INT) {
                    new AlertDialog.Builder(activity)
                        .setTitle("需要更新的 Android 系统")
                        .setMessage(
                            "此版本需要 Android API "
                                + release.minSdk
                                + " 或以上，当前版本仍可继续使用。")
                        .setPositiveButton("知道了", null)
                        .show();
                  } else {
                    new AlertDialog.Builder(activity)
                        .setTitle("发现 Trace " + release.version)
                        .setMessage(
                            release.notes
                                + "\n安装包约 "
                                + String.format(Locale.ROOT, "%.1f", release.bytes / (1024.0 * 1024.0))
                                + " MB。覆盖安装会保留登录、本机课程和学习记录。")
                        .setPositiveButton("下载并更新", (dialog, which) -> download(release))
                        .setNegativeButton("稍后", null)
                        .show();
                  }
                });
          } catch (Exception error) {
            // Network errors, a non-200 status, an oversized manifest or a policy rejection all
            // end here; failure() stays silent if the check was cancelled meanwhile.
            failure(op, "暂时无法检查更新，请检查网络后重试。");
          } finally {
            // Runs on every path so the field does not keep pointing at a finished request.
            disconnect();
          }
        });
  }

  /**
   * Reads the manifest into memory, capped at 64 KiB: the test precedes each write, so a body of
   * exactly 65,536 bytes passes and one byte more throws.
   */
  private byte[] readManifest() throws Exception {
    try (InputStream input = connect(UpdatePolicy.MANIFEST_PATH).getInputStream();
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      int read;
      while ((read = input.read(buffer)) != -1) {
        if (output.size() + read > 65536) throw new IllegalArgumentException();
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }

  private void download(Release release) {
    if (closed || busy) return;
    busy = true;
    int op = ++operation;
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    // 24dp in pixels; at density 2.0 this is 48px side padding, 24px vertical padding and a
    // 48px-tall bar.
    int padding = Math.round(24 * activity.getResources().getDisplayMetrics().density);
    layout.setPadding(padding, padding / 2, padding, padding / 2);
    TextView text = new TextView(activity);
    text.setText("正在下载并校验安装包…");
    layout.addView(text);
    ProgressBar bar =
        new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
    bar.setMax(100);
    layout.addView(
        bar, new LinearLayout.LayoutParams(MATCH_PARENT, padding));
    progressDialog =
        new AlertDialog.Builder(activity)
            .setTitle("更新到 " + release.version)
            .setView(layout)
            .setNegativeButton("取消", (dialog, which) -> cancel())
            .create();
    progressDialog.setOnCancelListener(dialog -> cancel());
    progressDialog.show();
    worker.execute(
        () -> {
          File temp = null;
          File apk = null;
          try {
            File directory = new File(activity.getCacheDir(), "updates");
            if (!directory.isDirectory() && !directory.mkdirs()) {
              throw new IllegalStateException();
            }
            // The final name depends only on the version, while the part file also carries op, so
            // a retry of the same version writes a fresh file such as Trace-1.5.0-7.part instead
            // of reusing an earlier attempt's leftover.
            apk = new File(directory, "Trace-" + release.version + ".apk");
            temp = new File(directory, "Trace-" + release.version + "-" + op + ".part");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = connect(release.path).getInputStream();
                FileOutputStream output = new FileOutputStream(temp)) {
              byte[] buffer = new byte[32768];
              long total = 0;
              int last = -1;
              int read;
              while ((read = input.read(buffer)) != -1) {
                // A cancel or a newer operation aborts this download.
                if (op != operation) throw new IllegalStateException();
                total += read;
                // Stops as soon as the stream exceeds the announced size or 128 MiB, whichever is
                // lower.
                if (total > release.bytes || total > UpdatePolicy.MAX_APK_BYTES) {
                  throw new IllegalArgumentException();
                }
                output.write(buffer, 0, read);
                digest.update(buffer, 0, read);
                // Since total never exceeds release.bytes here, this stays within 0..100, e.g.
                // 3,000,000 of 12,000,000 bytes gives 25; a UI post happens only when the value
                // changes, so at most 101 posts per download.
                int percent = (int) (total * 100 / release.bytes);
                if (percent != last) {
                  last = percent;
                  activity.runOnUiThread(
                      () -> {
                        if (active(op)) bar.setProgress(percent);
                      });
                }
              }
              // Forces the written bytes to storage before the file is checked and renamed.
              output.getFD().sync();
              // A short stream fails here: the byte count must equal the announced size exactly
              // and the lowercase hex digest must equal the manifest string.
              if (total != release.bytes
                  || !release.hash.equals(hex(digest.digest()))) {
                throw new IllegalArgumentException();
              }
            }
            // The rename below happens only after package identity and signers also match, so a
            // file reaching its final name has passed every check.
            verifyPackage(temp, release);
            if (!temp.renameTo(apk)) throw new IllegalStateException();
            File ready = apk;
            activity.runOnUiThread(
                () -> {
                  if (!active(op)) return;
                  busy = false;
                  dismissProgress();
                  pendingInstall = ready;
                  install();
                });
            // The part file has been moved, so the finally block has nothing left to delete.
            temp = null;
          } catch (Exception error) {
            failure(
                op, "更新包未通过下载或签名校验，请稍后重试。原应用和本机数据保持不变。");
          } finally {
            disconnect();
            // Removes the partial or rejected file whenever the job ends before the success path.
            if (temp != null && temp.exists()) temp.delete();
          }
        });
  }

  /**
   * Stores the connection in the shared field before getResponseCode() sends the request, so
   * cancel() can disconnect it during connect or read. Redirects are not followed, so a 3xx fails
   * the 200 test like any other status.
   */
  private HttpURLConnection connect(String path) throws Exception {
    HttpURLConnection value =
        (HttpURLConnection) new URL(origin + path).openConnection();
    connection = value;
    value.setInstanceFollowRedirects(false);
    value.setConnectTimeout(15000);
    value.setReadTimeout(20000);
    value.setRequestProperty("Cache-Control", "no-cache");
    if (value.getResponseCode() != 200) throw new IllegalStateException();
    return value;
  }

  /**
   * Parses the archive with PackageManager and requires its package name to equal the installed
   * app's, its versionName and versionCode to equal the manifest's, and its signer set to equal
   * the installed app's; on API 28+ the long version code is compared.
   */
  private void verifyPackage(File packageFile, Release release)
      throws Exception {
    PackageManager manager = activity.getPackageManager();
    int flags =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
    PackageInfo installed =
        manager.getPackageInfo(activity.getPackageName(), flags);
    PackageInfo archive =
        manager.getPackageArchiveInfo(packageFile.getPath(), flags);
    // A null result means the file could not be parsed as a package.
    if (archive == null
        || !installed.packageName.equals(archive.packageName)
        || !release.version.equals(archive.versionName)
        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? archive.getLongVersionCode()
            : archive.versionCode)
            != release.code
        || !signers(installed).equals(signers(archive))) {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Turns a package's signing certificates into a set of lowercase SHA-256 hex strings, so order
   * and duplicates don't matter. Uses signingInfo's current signers on API 28+ when present, else
   * the legacy array; an empty or absent list throws instead of yielding an empty set.
   */
  private Set<String> signers(PackageInfo value) throws Exception {
    Signature[] signatures =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && value.signingInfo != null
            ? value.signingInfo.getApkContentsSigners()
            : value.signatures;
    if (signatures == null || signatures.length == 0) throw new IllegalArgumentException();
    Set<String> result = new HashSet<>();
    for (Signature signature : signatures) {
      result.add(hex(
          MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
    }
    return result;
  }

  /**
   * Retries install() only when a verified APK is waiting and the permission is now granted.
   */
  void permissionReturned() {
    if (pendingInstall != null && activity.getPackageManager().canRequestPackageInstalls()) install();
  }

  /**
   * Without install permission, explains and offers the per-app settings screen; otherwise shares
   * the file through the "<package>.updates" FileProvider authority with a read grant and opens
   * the installer.
   */
  private void install() {
    // Returns quietly if nothing is pending, the file no longer exists, or the updater is closed.
    if (pendingInstall == null || !pendingInstall.isFile() || closed) return;
    if (!activity.getPackageManager().canRequestPackageInstalls()) {
      new AlertDialog.Builder(activity)
          .setTitle("允许 Trace 安装更新")
          .setMessage("在系统设置中允许来自 Trace 的安装，返回后继续。最后仍需在系统安装窗口确认；原有数据会保留。")
          .setPositiveButton(
              "去设置",
              (dialog, which) -> {
                try {
                  activity.startActivityForResult(
                      new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                          Uri.parse("package:" + activity.getPackageName())),
                      INSTALL_PERMISSION);
                } catch (ActivityNotFoundException error) {
                  toast("请在系统设置中开启来自 Trace 的安装权限。");
                }
              })
          .setNegativeButton("稍后", null)
          .show();
      return;
    }
    try {
      Uri uri =
          FileProvider.getUriForFile(
              activity, activity.getPackageName() + ".updates", pendingInstall);
      activity.startActivity(
          new Intent(Intent.ACTION_VIEW)
              .setDataAndType(uri, "application/vnd.android.package-archive")
              .addFlags(
                  Intent.FLAG_GRANT_READ_URI_PERMISSION));
    } catch (ActivityNotFoundException error) {
      toast("设备没有安装程序，可从安卓下载页手动下载并覆盖安装。");
    }
  }

  /**
   * Two lowercase digits per byte; masking with 0xff turns byte -1 into 255, printed as ff instead
   * of a sign-extended value.
   */
  private static String hex(byte[] input) {
    StringBuilder value = new StringBuilder();
    for (byte item : input) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
    return value.toString();
  }

  private boolean active(int op) {
    // A callback proceeds only while the updater is open, its op is still the latest, and the
    // activity is neither finishing nor destroyed.
    return !closed && op == operation && !activity.isFinishing() && !activity.isDestroyed();
  }

  private void dismissProgress() {
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  private void cancel() {
    // Bumping the counter first makes the download loop's op test and every pending active(op)
    // check fail; clearing busy lets a new check start at once.
    operation++;
    busy = false;
    disconnect();
    dismissProgress();
  }

  private void disconnect() {
    // Reads the field once into a local, so a concurrent reset to null cannot land between the
    // null test and the call.
    HttpURLConnection value = connection;
    connection = null;
    if (value != null) value.disconnect();
  }

  private void failure(int op, String message) {
    // Runs on the UI thread; a stale op shows nothing, so a cancelled download does not report its
    // own aborted stream.
    activity.runOnUiThread(
        () -> {
          if (active(op)) {
            busy = false;
            dismissProgress();
            toast(message);
          }
        });
  }

  private void toast(String message) {
    if (!closed && !activity.isFinishing()) {
      Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
  }

  void close() {
    // Set first so active() and toast() reject anything still queued; afterwards check() and
    // download() return immediately.
    closed = true;
    cancel();
    worker.shutdownNow();
  }

  /**
   * Manifest values after validation, with notes already formatted as bullet lines.
   */
  private record Release(String version, int code, int minSdk, String path, String hash, long bytes, String notes) {}
}
