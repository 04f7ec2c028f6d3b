/*
 * Rejects update manifest fields unless the version is three groups of one to four digits and the
 * APK path is built from that version. The hash must be lowercase hex, and the size, version code
 * and API level must fall in range.
 */
package app.trace.reader;

/** Validates the fields of an update manifest. */
final class UpdatePolicy {
  static final String MANIFEST_PATH = "/downloads/android-latest.json";
  /**
   * 128 MiB, which is 134217728 bytes.
   */
  static final long MAX_APK_BYTES = 128L * 1024L * 1024L;

  static void validate(
      String apkPath, String sha256, long size, String versionName, int versionCode, int apiLevel) {
    // For version 1.2.3 only "/downloads/Trace-Android-1.2.3.apk" passes.
    if (apkPath == null
        || versionName == null
        || sha256 == null
        || !versionName.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}")
        || !apkPath.equals("/downloads/Trace-Android-" + versionName + ".apk")
        || !sha256.matches("[a-f0-9]{64}")
        || size < 1
        || size > MAX_APK_BYTES
        || versionCode < 1
        || apiLevel < 26
        || apiLevel > 100)
      throw new IllegalArgumentException("更新信息不完整，请稍后重试。");
  }
}
