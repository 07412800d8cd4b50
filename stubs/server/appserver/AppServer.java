// Stand-in for the app's own backend server (login/server list, server check, version, order
// failure report), which can't be had. JDK only; binds 127.0.0.1. Every answer is computed from
// the data files (servers.txt, version.txt, re-read on each request) and the request itself.
// Run: java stubs/server/appserver/AppServer.java [port] [dataDir] [reportFile]
// Tests: AppServer s = AppServer.start(port, dataDir, reportFile); ... s.stop();
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppServer {
  private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

  private final HttpServer http;
  private final Path dataDir;
  private final Path reportFile;

  private AppServer(HttpServer http, Path dataDir, Path reportFile) {
    this.http = http;
    this.dataDir = dataDir;
    this.reportFile = reportFile;
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 18088;
    Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server");
    Path report = Paths.get(args.length > 2 ? args[2] : "target/server-reports.txt");
    start(port, data, report);
    System.err.println("AppServer: http://127.0.0.1:" + port + "/ data=" + data + " reports=" + report);
  }

  public static AppServer start(int port, Path dataDir, Path reportFile) throws IOException {
    HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    AppServer server = new AppServer(http, dataDir, reportFile);
    http.createContext("/", server::handle);
    http.start();
    return server;
  }

  public void stop() {
    http.stop(0);
  }

  private void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    String raw = ex.getRequestURI().getRawQuery();
    Map<String, String> q = parse(raw);
    InetAddress caller = ex.getRemoteAddress().getAddress();
    int status = 200;
    String body;
    try {
      switch (path) {
        case "/login": body = login(q, caller); break;
        case "/check": body = check(q.getOrDefault("name", ""), caller); break;
        case "/version": body = read("version.txt"); break;
        case "/report": body = report(q); break;
        default: status = 404; body = "not found\n";
      }
    } catch (IOException | RuntimeException e) {
      status = 500;
      body = e + "\n";
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
    String logged = raw == null ? "" : "?" + raw.replaceAll("(password=)[^&]*", "$1***");
    String first = body.isEmpty() ? "" : body.split("\n", 2)[0];
    System.err.println("AppServer " + caller.getHostAddress() + " " + ex.getRequestMethod() + " " + path
        + logged + " -> " + status + " " + first);
  }

  private String login(Map<String, String> q, InetAddress caller) throws IOException {
    if (q.getOrDefault("device", "").isBlank()) return "#device\n";
    // This stand-in never grants a paid licence: any named account is refused.
    if (!q.getOrDefault("email", "").isEmpty()) return "#login\n";
    StringBuilder sb = new StringBuilder();
    sb.append("license=free\n").append("enddate=\n");
    sb.append("ip=").append(caller.getHostAddress()).append('\n');
    sb.append("country=").append(country(caller)).append('\n');
    for (String line : servers()) sb.append(line).append('\n');
    return sb.toString();
  }

  private String check(String name, InetAddress caller) throws IOException {
    for (String line : servers()) {
      String[] f = line.split("#");
      if (f.length >= 6 && !name.isEmpty() && f[5].equals(name)) return name + "=ok." + caller.getHostAddress() + "\n";
    }
    return name + "=\n";
  }

  private String report(Map<String, String> q) throws IOException {
    String note = q.get("note");
    if (note == null) return "#note\n";
    String line = LocalDateTime.now().format(TIME) + "\t" + oneLine(q.getOrDefault("email", "")) + "\t" + oneLine(note) + "\n";
    synchronized (this) {
      Path dir = reportFile.toAbsolutePath().getParent();
      if (dir != null) Files.createDirectories(dir);
      Files.writeString(reportFile, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
    return "sent\n";
  }

  private static String country(InetAddress a) {
    if (a.isLoopbackAddress() || a.isSiteLocalAddress() || a.isLinkLocalAddress()) return "Local network";
    return "Unknown";
  }

  private List<String> servers() throws IOException {
    List<String> out = new ArrayList<>();
    for (String line : read("servers.txt").split("\n")) if (!line.isBlank()) out.add(line);
    return out;
  }

  private String read(String name) throws IOException {
    return Files.readString(dataDir.resolve(name), StandardCharsets.UTF_8).replace("\r\n", "\n");
  }

  private static String oneLine(String s) {
    return s.replaceAll("[\\t\\r\\n]+", " ");
  }

  private static Map<String, String> parse(String raw) {
    Map<String, String> q = new HashMap<>();
    if (raw == null) return q;
    for (String pair : raw.split("&")) {
      if (pair.isEmpty()) continue;
      int i = pair.indexOf('=');
      String k = i < 0 ? pair : pair.substring(0, i);
      String v = i < 0 ? "" : pair.substring(i + 1);
      q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
    }
    return q;
  }
}
