package app.trace.reader;

/** Resource IDs used by the app. */
public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_trace = 0x7f040000;

    private drawable() {}
  }

  public static final class string {
    public static int app_name = 0x7f080000;
    public static int connection_error_title = 0x7f080001;

    private string() {}
  }

  public static final class style {
    public static int TraceBaseTheme = 0x7f090005;
    public static int TraceTheme = 0x7f090006;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f0b0000;
    public static int network_security_config = 0x7f0b0001;
    public static int update_paths = 0x7f0b0002;

    private xml() {}
  }
}
