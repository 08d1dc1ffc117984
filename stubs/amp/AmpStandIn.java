/*
 * Stand-in for AMP, the hosted service that the library reports to: a small HTTP server on
 * 127.0.0.1 that keeps its state in memory and answers the calls that AMPReportingService makes.
 * Not AMP itself; for trying the library and for its tests.
 *
 * Run: java -cp "target/lib/*" stubs/amp/AmpStandIn.java <port> <apiToken> <org>:<asset>,<asset> ...
 */
package amp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An in-memory AMP stand-in. Organizations and their assets are given at start; reports, modules,
 * their records and report links are created only by the library's calls.
 */
public class AmpStandIn {

  /** A report within an asset. */
  public static class Report {
    public final int id;
    public final int assetId;
    public final String name;
    public final int mediaTypeId;

    Report(int id, int assetId, String name, int mediaTypeId) {
      this.id = id;
      this.assetId = assetId;
      this.name = name;
      this.mediaTypeId = mediaTypeId;
    }
  }

  /** A module within a report, with the records uploaded to it. */
  public static class Module {
    public final int id;
    public final int reportId;
    public final String name;
    public final String location;
    public JsonObject records = new JsonObject();

    Module(int id, int reportId, String name, String location) {
      this.id = id;
      this.reportId = reportId;
      this.name = name;
      this.location = location;
    }
  }

  public final Map<Integer, Report> reports = new LinkedHashMap<>();
  public final Map<Integer, Module> modules = new LinkedHashMap<>();
  /** Linked reports: the native (source) report ID to the web (target) report ID. */
  public final Map<Integer, Integer> links = new LinkedHashMap<>();

  private final Map<Integer, List<Integer>> assetsByOrganization;
  private final String apiToken;
  private final HttpServer server;
  private int nextId = 1;

  /**
   * Starts the stand-in on 127.0.0.1 at the given port (0 for a free one).
   */
  public AmpStandIn(int port, String apiToken, Map<Integer, List<Integer>> assetsByOrganization)
      throws IOException {
    this.apiToken = apiToken;
    this.assetsByOrganization = assetsByOrganization;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public static void main(String[] args) throws IOException {
    Map<Integer, List<Integer>> assetsByOrganization = new LinkedHashMap<>();
    for (int i = 2; i < args.length; i++) {
      String[] organizationAndAssets = args[i].split(":");
      assetsByOrganization.put(Integer.parseInt(organizationAndAssets[0]), 
          Arrays.stream(organizationAndAssets[1].split(",")).map(Integer::valueOf).toList());
    }
    AmpStandIn ampStandIn = new AmpStandIn(Integer.parseInt(args[0]), args[1], assetsByOrganization);
    System.out.println("AMP stand-in listening on http://127.0.0.1:" + ampStandIn.getPort()
        + " with organizations and assets " + assetsByOrganization);
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    int status = 200;
    String reply;
    try {
      if (path.equals("/")) {
        reply = "{}";
      }
      else if (!("Bearer " + apiToken)
          .equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        status = 401;
        reply = message(false, "Missing or wrong API token");
      }
      else if (exchange.getRequestMethod().equals("GET")) {
        reply = validate(path, query(exchange.getRequestURI().getRawQuery()));
      }
      else {
        JsonObject body = JsonParser.parseString(
            new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
            .getAsJsonObject();
        reply = change(path, body);
      }
      if (reply == null) {
        status = 404;
        reply = message(false, "No such endpoint: " + path);
      }
    }
    catch (RuntimeException e) {
      status = 400;
      reply = message(false, "Bad request: " + e);
    }
    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  private String validate(String path, Map<String, String> query) {
    switch (path) {
      case "/api/cont/organization/validate": {
        int organizationId = Integer.parseInt(query.get("organizationId"));
        return assetsByOrganization.containsKey(organizationId) ? message(true, null)
            : message(false, "Organization " + organizationId + " does not exist");
      }
      case "/api/cont/asset/validate": {
        int assetId = Integer.parseInt(query.get("assetId"));
        return assetExists(assetId) ? message(true, null)
            : message(false, "Asset " + assetId + " does not exist");
      }
      case "/api/cont/report/validate": {
        Report report = findReport(Integer.parseInt(query.get("assetId")), 
            query.get("reportId"), query.get("reportName"));
        return report == null ? message(false, "Report not found in asset " 
            + query.get("assetId")) : reportReply(report);
      }
      case "/api/cont/module/validate": {
        Report report = findReport(Integer.parseInt(query.get("assetId")), 
            query.get("reportId"), null);
        Module module = report == null ? null 
            : findModule(report.id, query.get("moduleId"), query.get("moduleName"));
        return module == null ? message(false, "Module not found in report " 
            + query.get("reportId")) : moduleReply(module);
      }
      default:
        return null;
    }
  }

  private String change(String path, JsonObject body) {
    switch (path) {
      case "/api/cont/report/create": {
        int assetId = body.get("assetId").getAsInt();
        String reportName = body.get("reportName").getAsString();
        if (!assetExists(assetId)) {
          return message(false, "Asset " + assetId + " does not exist");
        }
        if (findReport(assetId, null, reportName) != null) {
          return message(false, "Report '" + reportName + "' already exists");
        }
        Report report = new Report(nextId++, assetId, reportName, 
            body.get("mediaTypeId").getAsInt());
        reports.put(report.id, report);
        System.out.println("Created report " + report.id + " '" + report.name + "' in asset "
            + assetId + " (media type " + report.mediaTypeId + ")");
        return reportReply(report);
      }
      case "/api/cont/report/overwrite": {
        Report report = findReport(body.get("assetId").getAsInt(), 
            body.get("reportId").getAsString(), null);
        if (report == null) {
          return message(false, "Report " + body.get("reportId") + " not found");
        }
        int before = modules.size();
        modules.values().removeIf(module -> module.reportId == report.id);
        System.out.println("Deleted " + (before - modules.size()) + " modules from report " 
            + report.id);
        return "null";
      }
      case "/api/cont/module/create": {
        Report report = findReport(body.get("assetId").getAsInt(), 
            body.get("reportId").getAsString(), null);
        String moduleName = body.get("moduleName").getAsString();
        if (report == null) {
          return message(false, "Report " + body.get("reportId") + " not found");
        }
        if (findModule(report.id, null, moduleName) != null) {
          return message(false, "Module '" + moduleName + "' already exists");
        }
        Module module = new Module(nextId++, report.id, moduleName, 
            body.get("moduleLocation").getAsString());
        modules.put(module.id, module);
        System.out.println("Created module " + module.id + " '" + module.name + "' ("
            + module.location + ") in report " + report.id);
        return moduleReply(module);
      }
      case "/api/cont/module/upload": {
        Module module = modules.get(body.get("moduleID").getAsInt());
        if (module == null || module.reportId != body.get("reportID").getAsInt()) {
          return message(false, "Module " + body.get("moduleID") + " not found");
        }
        JsonObject records = body.getAsJsonObject("records");
        boolean overwrite = body.get("overwrite").getAsString().equals("true");
        if (overwrite) {
          module.records = new JsonObject();
        }
        int instances = 0;
        for (Map.Entry<String, JsonElement> record : records.entrySet()) {
          JsonArray uploaded = record.getValue().getAsJsonObject().getAsJsonArray("instances");
          instances += uploaded.size();
          JsonObject existing = module.records.getAsJsonObject(record.getKey());
          if (existing == null) {
            module.records.add(record.getKey(), record.getValue());
          }
          else {
            existing.getAsJsonArray("instances").addAll(uploaded);
          }
        }
        System.out.println("Uploaded " + records.size() + " violations with " + instances
            + " instances to module " + module.id + (overwrite ? " (overwrite)" : " (append)"));
        JsonObject reply = new JsonObject();
        reply.addProperty("moduleId", module.id);
        return reply.toString();
      }
      case "/api/cont/report/link": {
        int sourceReportId = body.get("sourceReportId").getAsInt();
        int targetReportId = body.get("targetReportId").getAsInt();
        if (!reports.containsKey(sourceReportId) || !reports.containsKey(targetReportId)) {
          return message(false, "Reports to link not found");
        }
        links.put(sourceReportId, targetReportId);
        System.out.println("Linked native report " + sourceReportId + " to web report " 
            + targetReportId);
        return message(true, null);
      }
      default:
        return null;
    }
  }

  private boolean assetExists(int assetId) {
    return assetsByOrganization.values().stream().anyMatch(assets -> assets.contains(assetId));
  }

  private Report findReport(int assetId, String reportId, String reportName) {
    return reports.values().stream().filter(report -> report.assetId == assetId
        && (reportId != null ? String.valueOf(report.id).equals(reportId) 
            : report.name.equals(reportName))).findFirst().orElse(null);
  }

  private Module findModule(int reportId, String moduleId, String moduleName) {
    return modules.values().stream().filter(module -> module.reportId == reportId
        && (moduleId != null ? String.valueOf(module.id).equals(moduleId) 
            : module.name.equals(moduleName))).findFirst().orElse(null);
  }

  private static String reportReply(Report report) {
    JsonObject reply = new JsonObject();
    reply.addProperty("valid", true);
    reply.addProperty("reportId", report.id);
    reply.addProperty("reportName", report.name);
    return reply.toString();
  }

  private static String moduleReply(Module module) {
    JsonObject reply = new JsonObject();
    reply.addProperty("valid", true);
    reply.addProperty("moduleId", module.id);
    reply.addProperty("moduleName", module.name);
    reply.addProperty("moduleLocation", module.location);
    return reply.toString();
  }

  private static String message(boolean valid, String message) {
    JsonObject reply = new JsonObject();
    reply.addProperty("valid", valid);
    if (message != null) {
      reply.addProperty("message", message);
    }
    return reply.toString();
  }

  private static Map<String, String> query(String rawQuery) {
    Map<String, String> query = new HashMap<>();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        String[] keyAndValue = pair.split("=", 2);
        query.put(URLDecoder.decode(keyAndValue[0], StandardCharsets.UTF_8),
            URLDecoder.decode(keyAndValue.length > 1 ? keyAndValue[1] : "", StandardCharsets.UTF_8));
      }
    }
    return query;
  }
}
