/*
 * Launch tests: the toolbar shows four labels in a fixed order, the first start loads the origin
 * root, a page opened before the activity is destroyed is stored under lastUrl and loaded again on
 * the next start, and named resources still resolve by their R ids.
 */
package app.trace.reader;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest extends AppCase {
  @Test public void opensToolbarAndLastPage() {
    start(ORIGIN, null);
    assertEquals(List.of("记录", "Trace", "英语", "选项"), labels());
    assertEquals(ORIGIN + "/", page().getLastLoadedUrl());
    open(ORIGIN + "/plans");
    // Destroying the activity and starting again is what makes this a restore check: the second
    // start must load /plans, the page opened before the teardown.
    controller.pause().stop().destroy();
    start(ORIGIN, null);
    assertEquals(ORIGIN + "/plans", prefs().getString("lastUrl", null));
    assertEquals(ORIGIN + "/plans", page().getLastLoadedUrl());
  }

  @Test public void savedLoginOrForeignPageFallsBackToRoot() {
    // Two saved values that must not be restored: a login page of the origin that carries a query,
    // and a page on another host. Each start must fall back to the origin root.
    for (String saved : new String[] {ORIGIN + "/login?next=/read", "https://example.org/"}) {
      prefs().edit().putString("lastUrl", saved).commit();
      start(ORIGIN, null);
      assertEquals(ORIGIN + "/", page().getLastLoadedUrl());
    }
  }

  @Test public void resourcesKeepTheirIds() throws Exception {
    Context context = org.robolectric.RuntimeEnvironment.getApplication();
    assertEquals("Trace", context.getString(R.string.app_name));
    assertEquals("connection_error_title", context.getResources().getResourceEntryName(R.string.connection_error_title));
    assertEquals("ic_trace", context.getResources().getResourceEntryName(R.drawable.ic_trace));
    assertEquals("TraceTheme", context.getResources().getResourceEntryName(R.style.TraceTheme));
    assertEquals("TraceBaseTheme", context.getResources().getResourceEntryName(R.style.TraceBaseTheme));
    // Opening and closing each XML resource proves only that the id exists and parses as XML;
    // getXml throws Resources.NotFoundException for an id with no resource.
    for (int id : new int[] {R.xml.data_extraction_rules, R.xml.network_security_config, R.xml.update_paths})
      context.getResources().getXml(id).close();
  }

  private List<String> labels() {
    List<String> labels = new ArrayList<>();
    // Every child of the bar is cast to TextView, so a child of any other type throws
    // ClassCastException; the labels keep the bar's child order.
    for (int i = 0; i < bar().getChildCount(); i++) labels.add(((TextView) bar().getChildAt(i)).getText().toString());
    return labels;
  }
}
