// Stand-in for androidx.webkit.WebMessageCompat, which no registry here serves.
package androidx.webkit;

/** A string message posted by a page. */
public class WebMessageCompat {
  public static final int TYPE_STRING = 0;
  private final String data;

  public WebMessageCompat(String data) {
    this.data = data;
  }

  public int getType() {
    return TYPE_STRING;
  }

  public String getData() {
    return data;
  }
}
