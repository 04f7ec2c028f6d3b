// Stand-in for androidx.core.content.FileProvider, which no registry here serves: content URIs for
// the <cache-path> entries of the provider's FILE_PROVIDER_PATHS meta-data, opened read-only.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class FileProvider extends ContentProvider {
  private static final String META_DATA = "android.support.FILE_PROVIDER_PATHS";

  public static Uri getUriForFile(Context context, String authority, File file) {
    try {
      String path = file.getCanonicalPath();
      for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
        String rootPath = root.getValue().getCanonicalPath();
        if (path.startsWith(rootPath + File.separator))
          return new Uri.Builder().scheme("content").authority(authority)
              .appendPath(root.getKey())
              .appendEncodedPath(Uri.encode(path.substring(rootPath.length() + 1), "/"))
              .build();
      }
    } catch (Exception failure) {
      throw new IllegalArgumentException("Failed to resolve " + file, failure);
    }
    throw new IllegalArgumentException("Failed to find configured root that contains " + file);
  }

  private static Map<String, File> roots(Context context, String authority) throws Exception {
    PackageManager manager = context.getPackageManager();
    ProviderInfo info = manager.resolveContentProvider(authority, PackageManager.GET_META_DATA);
    Map<String, File> roots = new LinkedHashMap<>();
    try (XmlResourceParser parser = info.loadXmlMetaData(manager, META_DATA)) {
      for (int event; (event = parser.next()) != XmlPullParser.END_DOCUMENT; ) {
        // Only <cache-path> entries become roots here; the library also reads files-path,
        // external-path and its other root tags.
        if (event == XmlPullParser.START_TAG && "cache-path".equals(parser.getName()))
          roots.put(parser.getAttributeValue(null, "name"),
              new File(context.getCacheDir(), parser.getAttributeValue(null, "path")));
      }
    }
    return roots;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
    try {
      File root = roots(getContext(), uri.getAuthority()).get(uri.getPathSegments().get(0));
      File file = new File(root, Uri.decode(uri.getEncodedPath()
          .substring(uri.getEncodedPath().indexOf('/', 1) + 1))).getCanonicalFile();
      // Any mode other than "r" is refused here, while the library also opens w, rw and its other
      // modes.
      if (!"r".equals(mode) || !file.getPath().startsWith(root.getCanonicalPath() + File.separator))
        throw new SecurityException("Read-only access inside " + root);
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    } catch (FileNotFoundException | SecurityException failure) {
      throw failure;
    } catch (Exception failure) {
      throw new FileNotFoundException(uri.toString());
    }
  }

  @Override public boolean onCreate() {
    return true;
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args,
      String order) {
    // Null here; the library returns a cursor with the file's display name and size.
    return null;
  }

  @Override public String getType(Uri uri) {
    return null;
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("No external inserts");
  }

  @Override public int delete(Uri uri, String selection, String[] args) {
    // Throws here; the library deletes the file and returns 1 or 0.
    throw new UnsupportedOperationException("No external deletes");
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
    throw new UnsupportedOperationException("No external updates");
  }
}
