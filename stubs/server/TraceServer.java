// Stand-in for the Trace web server, which is not part of this project: the parts the app calls on
// its origin. The update manifest and APKs from <folder>/downloads, any other file of the folder as
// a download, and the English offline API (bootstrap, course and records sync, 30-day course packs
// built from <folder>/english/course.json). Sign-in is not rebuilt: the value of the
// trace_english_session (or trace_session) cookie is taken as the user. Run on 127.0.0.1 only:
//   java stubs/server/TraceServer.java <port> <folder>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TraceServer {
  private static final Pattern APK = Pattern.compile("Trace-Android-((\\d+)\\.(\\d+)\\.(\\d+))\\.apk");
  private static Path folder;
  private static final Map<String, Map<String, Object>> users = new HashMap<>();

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("usage: java stubs/server/TraceServer.java <port> <folder>");
      System.exit(2);
    }
    folder = Path.of(args[1]).toAbsolutePath().normalize();
    HttpServer server =
        HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", exchange -> {
      try {
        handle(exchange);
      } catch (Exception failure) {
        send(exchange, 500, error(String.valueOf(failure)));
      } finally {
        exchange.close();
      }
    });
    server.start();
    System.out.println("Trace server stand-in on http://127.0.0.1:" + args[0] + " from " + folder);
  }

  private static void handle(HttpExchange exchange) throws Exception {
    String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
    if (path.equals("/english/offline") && (method.equals("GET") || method.equals("POST"))
        || path.equals("/english/offline/content") && method.equals("GET")) {
      english(exchange, path, method);
    } else if (!method.equals("GET")) {
      send(exchange, 405, error("Method not allowed"));
    } else if (path.equals("/downloads/android-latest.json")) {
      manifest(exchange);
    } else {
      Path file = folder.resolve(path.substring(1)).normalize();
      if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
        send(exchange, 404, error("Not found"));
        return;
      }
      String name = file.getFileName().toString();
      String type = Files.probeContentType(file);
      exchange.getResponseHeaders().set("Content-Type",
          type == null ? "application/octet-stream" : type);
      exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\""
          + name.replaceAll("[^\\x20-\\x7e]|[\"\\\\]", "_") + "\"; filename*=UTF-8''"
          + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"));
      exchange.sendResponseHeaders(200, Files.size(file));
      try (OutputStream output = exchange.getResponseBody()) {
        Files.copy(file, output);
      }
    }
  }

  /** The newest downloads/Trace-Android-<version>.apk with its release file beside it. */
  private static void manifest(HttpExchange exchange) throws Exception {
    Path downloads = folder.resolve("downloads"), newest = null;
    Matcher best = null;
    if (Files.isDirectory(downloads)) {
      try (DirectoryStream<Path> files = Files.newDirectoryStream(downloads, "Trace-Android-*")) {
        for (Path file : files) {
          Matcher name = APK.matcher(file.getFileName().toString());
          if (name.matches() && Files.isRegularFile(file) && (best == null || newer(name, best))) {
            newest = file;
            best = name;
          }
        }
      }
    }
    if (newest == null) {
      send(exchange, 404, error("No release"));
      return;
    }
    String version = best.group(1);
    @SuppressWarnings("unchecked")
    Map<String, Object> release = (Map<String, Object>) Json.parse(
        Files.readString(downloads.resolve("Trace-Android-" + version + ".json")));
    StringBuilder sha = new StringBuilder();
    for (byte item : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(newest)))
      sha.append(String.format("%02x", item & 0xff));
    Map<String, Object> manifest = new LinkedHashMap<>();
    manifest.put("packageName", "app.trace.reader");
    manifest.put("versionName", version);
    manifest.put("versionCode", release.get("versionCode"));
    manifest.put("minSdk", release.get("minSdk"));
    manifest.put("apkPath", "/downloads/" + newest.getFileName());
    manifest.put("bytes", Files.size(newest));
    manifest.put("sha256", sha.toString());
    manifest.put("changes", release.getOrDefault("changes", List.of()));
    send(exchange, 200, manifest);
  }

  private static boolean newer(Matcher name, Matcher than) {
    for (int group = 2; group <= 4; group++) {
      int compared = Long.compare(Long.parseLong(name.group(group)), Long.parseLong(than.group(group)));
      if (compared != 0) return compared > 0;
    }
    return false;
  }

  /** The English offline API for the user named by the session cookie. */
  @SuppressWarnings("unchecked")
  private static void english(HttpExchange exchange, String path, String method) throws Exception {
    String user = null;
    for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of()))
      for (String cookie : header.split(";")) {
        String[] pair = cookie.trim().split("=", 2);
        if (pair.length == 2 && !pair[1].isEmpty() && (pair[0].equals("trace_english_session")
            || pair[0].equals("trace_session") && user == null)) user = pair[1];
      }
    if (user == null) {
      send(exchange, 401, error("请先登录 Trace。"));
      return;
    }
    if (path.equals("/english/offline/content")) {
      content(exchange);
      return;
    }
    synchronized (users) {
      Map<String, Object> held = users.computeIfAbsent(user, name -> {
        Map<String, Object> fresh = new LinkedHashMap<>();
        fresh.put("username", name);
        fresh.put("payload", null);
        fresh.put("sessions", new ArrayList<>());
        return fresh;
      });
      if (method.equals("POST")) {
        Object body = Json.parse(new String(exchange.getRequestBody().readAllBytes(),
            StandardCharsets.UTF_8));
        Map<String, Object> request = body instanceof Map ? (Map<String, Object>) body : Map.of();
        Object action = request.get("action");
        if (!"course".equals(action) && !"records".equals(action)) {
          send(exchange, 400, error("不支持此操作。"));
          return;
        }
        if (!user.equals(request.get("username"))) {
          send(exchange, 403, error("用户不匹配。"));
          return;
        }
        if ("course".equals(action)) {
          held.put("payload", request.get("payload"));
        } else if (request.get("sessions") instanceof List) {
          ((List<Object>) held.get("sessions")).addAll((List<Object>) request.get("sessions"));
        } else {
          send(exchange, 400, error("sessions must be a list"));
          return;
        }
      }
      send(exchange, 200, held);
    }
  }

  /** The 30-day pack from start, built from the words of english/course.json. */
  @SuppressWarnings("unchecked")
  private static void content(HttpExchange exchange) throws Exception {
    Map<String, String> query = new HashMap<>();
    String raw = exchange.getRequestURI().getRawQuery();
    for (String part : raw == null ? new String[0] : raw.split("&")) {
      String[] pair = part.split("=", 2);
      query.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
          pair.length == 2 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
    }
    Map<String, Object> course = (Map<String, Object>) Json.parse(
        Files.readString(folder.resolve("english/course.json")));
    int start;
    try {
      start = Integer.parseInt(query.getOrDefault("start", ""));
    } catch (NumberFormatException bad) {
      start = 0;
    }
    if (start < 1 || start > 365) {
      send(exchange, 400, error("start must be a day from 1 to 365"));
      return;
    }
    if (!course.get("revision").equals(query.get("revision"))) {
      send(exchange, 409, error("课程版本不匹配，请更新应用后重试。"));
      return;
    }
    List<Object> words = (List<Object>) course.get("words");
    List<Object> days = new ArrayList<>();
    for (int day = start; day <= Math.min(start + 29, 365); day++) {
      List<Object> three = new ArrayList<>();
      for (int index = day - 1; index <= day + 1; index++) three.add(words.get(index % words.size()));
      Map<String, Object> lesson = new LinkedHashMap<>(), vocab = new LinkedHashMap<>(),
          item = new LinkedHashMap<>();
      lesson.put("day", day);
      lesson.put("line", "Say: " + String.join(" ", (List<String>) (List<?>) three) + ".");
      vocab.put("day", day);
      vocab.put("words", three);
      item.put("day", day);
      item.put("lesson", Json.write(lesson));
      item.put("vocab", Json.write(vocab));
      item.put("story", "<!doctype html><meta charset=\"utf-8\"><title>Day " + day
          + "</title><link rel=\"stylesheet\" href=\"./style.css\"><p>A short story with "
          + String.join(", ", (List<String>) (List<?>) three) + ".<script src=\"./app.js\"></script>");
      days.add(item);
    }
    Map<String, Object> pack = new LinkedHashMap<>();
    pack.put("version", 1);
    pack.put("start", start);
    pack.put("revision", course.get("revision"));
    pack.put("days", days);
    send(exchange, 200, pack);
  }

  private static Map<String, Object> error(String message) {
    return Map.of("error", message);
  }

  private static void send(HttpExchange exchange, int status, Object body) {
    try {
      byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      exchange.sendResponseHeaders(status, bytes.length);
      try (OutputStream output = exchange.getResponseBody()) {
        output.write(bytes);
      }
    } catch (Exception ignored) {
      // The headers were already sent or the client is gone.
    }
  }

  /** Reads and writes JSON: objects, arrays, strings, numbers, true, false and null. */
  static final class Json {
    private final String text;
    private int at;

    private Json(String text) {
      this.text = text;
    }

    static Object parse(String text) {
      Json json = new Json(text);
      Object value = json.value();
      json.space();
      if (json.at != text.length()) throw new IllegalArgumentException("JSON: text after the value");
      return value;
    }

    private Object value() {
      space();
      if (at >= text.length()) throw new IllegalArgumentException("JSON: missing value");
      char next = text.charAt(at);
      if (next == '{') {
        Map<String, Object> object = new LinkedHashMap<>();
        at++;
        if (!take('}')) {
          do {
            space();
            String key = string();
            if (!take(':')) throw new IllegalArgumentException("JSON: ':' expected");
            object.put(key, value());
          } while (take(','));
          if (!take('}')) throw new IllegalArgumentException("JSON: '}' expected");
        }
        return object;
      }
      if (next == '[') {
        List<Object> array = new ArrayList<>();
        at++;
        if (!take(']')) {
          do array.add(value()); while (take(','));
          if (!take(']')) throw new IllegalArgumentException("JSON: ']' expected");
        }
        return array;
      }
      if (next == '"') return string();
      for (String word : new String[] {"true", "false", "null"}) {
        if (text.startsWith(word, at)) {
          at += word.length();
          return word.equals("null") ? null : Boolean.valueOf(word);
        }
      }
      int start = at;
      while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
      return new BigDecimal(text.substring(start, at));
    }

    private String string() {
      if (!take('"')) throw new IllegalArgumentException("JSON: string expected");
      StringBuilder value = new StringBuilder();
      for (char next; (next = text.charAt(at++)) != '"'; ) {
        if (next != '\\') {
          value.append(next);
          continue;
        }
        char escaped = text.charAt(at++);
        switch (escaped) {
          case 'b' -> value.append('\b');
          case 'f' -> value.append('\f');
          case 'n' -> value.append('\n');
          case 'r' -> value.append('\r');
          case 't' -> value.append('\t');
          case 'u' -> {
            value.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
            at += 4;
          }
          default -> value.append(escaped);
        }
      }
      return value.toString();
    }

    private boolean take(char expected) {
      space();
      if (at < text.length() && text.charAt(at) == expected) {
        at++;
        return true;
      }
      return false;
    }

    private void space() {
      while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
    }

    static String write(Object value) {
      if (value == null) return "null";
      if (value instanceof Map<?, ?> map) {
        StringBuilder object = new StringBuilder("{");
        for (Map.Entry<?, ?> entry : map.entrySet()) {
          if (object.length() > 1) object.append(',');
          object.append(write(String.valueOf(entry.getKey()))).append(':')
              .append(write(entry.getValue()));
        }
        return object.append('}').toString();
      }
      if (value instanceof List<?> list) {
        StringBuilder array = new StringBuilder("[");
        for (Object item : list) {
          if (array.length() > 1) array.append(',');
          array.append(write(item));
        }
        return array.append(']').toString();
      }
      if (!(value instanceof String string)) return String.valueOf(value);
      StringBuilder quoted = new StringBuilder("\"");
      for (char next : string.toCharArray()) {
        if (next == '"' || next == '\\') quoted.append('\\').append(next);
        else if (next < 0x20) quoted.append(String.format("\\u%04x", (int) next));
        else quoted.append(next);
      }
      return quoted.append('"').toString();
    }
  }
}
