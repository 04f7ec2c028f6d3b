package app.trace.reader;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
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
    controller.pause().stop().destroy();
    assertEquals(ORIGIN + "/plans", start(ORIGIN, null).getSharedPreferences("reader", 0)
        .getString("lastUrl", null));
    assertEquals(ORIGIN + "/plans", page().getLastLoadedUrl());
  }

  @Test public void savedLoginOrForeignPageFallsBackToRoot() {
    for (String saved : new String[] {ORIGIN + "/login?next=/read", "https://example.org/"}) {
      org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("reader", 0)
          .edit().putString("lastUrl", saved).commit();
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
    for (int id : new int[] {R.xml.data_extraction_rules, R.xml.network_security_config, R.xml.update_paths})
      context.getResources().getXml(id).close();
  }

  private List<String> labels() {
    List<String> labels = new ArrayList<>();
    ViewGroup bar = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    for (int i = 0; i < bar.getChildCount(); i++) labels.add(((TextView) bar.getChildAt(i)).getText().toString());
    return labels;
  }
}
