// Stand-in for androidx.webkit.JavaScriptReplyProxy, which no registry here serves.
package androidx.webkit;

/** Sends a reply back to the page that posted a message. */
public abstract class JavaScriptReplyProxy {
  public abstract void postMessage(String message);
}
