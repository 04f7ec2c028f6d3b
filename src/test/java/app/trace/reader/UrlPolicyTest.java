package app.trace.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UrlPolicyTest {
  private final UrlPolicy policy = new UrlPolicy("https://trace.test", false);

  @Test public void rules() {
    assertTrue(policy.isInternal("https://trace.test:443/read?x=1"));
    // Internal needs the same scheme, host and effective port with no user info. An explicit :443
    // still matches, while :8443, plain http, or a host that only begins with trace.test do not.
    for (String url : new String[] {null, "::garbage", "http://trace.test/", "https://trace.test:8443/",
        "https://other.test/", "https://user@trace.test/", "https://trace.test.evil/"})
      assertFalse(url, policy.isInternal(url));
    assertTrue(policy.isExternal("https://trace.test/read"));
    assertTrue(policy.isExternal("https://example.org/a"));
    assertFalse(policy.isExternal("http://example.org/a"));
    // With the second constructor argument true, plain http links also count as external.
    assertTrue(new UrlPolicy("https://trace.test", true).isExternal("http://example.org/a"));
    assertFalse(policy.isExternal("https://user@example.org/"));
    assertFalse(policy.isExternal("javascript:alert(1)"));
    assertEquals("/learn/english", policy.path("https://trace.test/learn/english?day=3"));
    assertEquals("", policy.path("https://trace.test"));
    assertEquals("", policy.path(null));
    assertTrue(policy.isReading("https://trace.test/read/42"));
    assertFalse(policy.isReading("https://trace.test/read"));
    assertFalse(policy.isReading("https://other.test/read/42"));
    assertTrue(policy.isStandalone("https://trace.test/read/42"));
    assertTrue(policy.isStandalone("https://trace.test/learn/english"));
    assertFalse(policy.isStandalone("https://trace.test/plans"));
  }
}
