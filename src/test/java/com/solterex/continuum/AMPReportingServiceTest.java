/*
 * Runs AMPReportingService against an in-memory AmpStandIn HTTP server that starts on a free local
 * port before each test and stops after it, so no reports or modules carry over between tests.
 * Each test chooses an organization, asset, report and module, submits concerns built by concern,
 * and then reads the server's public reports, modules, links and records directly to check what
 * was created, appended, overwritten or linked. These are the server's live objects, so a Module
 * fetched before a submit also shows later uploads.
 */
package com.solterex.continuum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import amp.AmpStandIn;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solterex.continuum.AMPReportingService.ModuleManagementStrategy;
import com.solterex.continuum.AMPReportingService.ReportManagementStrategy;
import com.solterex.continuum.Continuum.MobileType;
import com.solterex.continuum.Continuum.TestContext;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AMPReportingServiceTest {

  private static final String LOCATION = "https://www.example.com/sign-in";

  private AmpStandIn amp;
  private AMPReportingService service;

  @BeforeEach
  void startAmp() throws Exception {
    // Port 0 lets the OS pick a free port. Organization 1 owns assets 10 and 11, and organization
    // 2 owns asset 20. The token matches the one given to setUp, so authorized calls pass.
    amp = new AmpStandIn(0, "token", Map.of(1, List.of(10, 11), 2, List.of(20)));
    // Each setUp creates a new service, so every test starts with nothing chosen.
    Continuum.setUp("http://127.0.0.1:" + amp.getPort(), "token");
    service = Continuum.getAMPReportingService();
  }

  @AfterEach
  void stopAmp() {
    amp.stop();
  }

  /**
   * Builds a minimal engine result in which only the best practice varies; the other fields are
   * fixed, so the instances of one best practice differ only in what a test adds afterwards.
   */
  private static AccessibilityConcern concern(int bestPracticeId, TestContext testContext,
      MobileType mobileType) {
    JsonObject result = new JsonObject();
    result.addProperty("element", "<img src=\"a.png\">");
    result.addProperty("attributeDetail", "alt is missing");
    result.addProperty("path", "/html/body/img");
    result.addProperty("testResult", 1);
    result.addProperty("engineTestId", 13);
    result.addProperty("bestPracticeId", bestPracticeId);
    return new AccessibilityConcern(result, testContext, mobileType);
  }

  /**
   * Asset 10 belongs to organization 1. The report and module names need not exist yet, since
   * setActiveReport gives null for an unknown name without throwing.
   */
  private void choose(String reportName, String moduleName) throws Exception {
    service.setActiveOrganization(1);
    service.setActiveAsset(10);
    service.setActiveReport(reportName);
    service.setActiveModule(moduleName, LOCATION);
  }

  /**
   * Matches the exact name and throws NoSuchElementException when the submit created no such
   * report.
   */
  private AmpStandIn.Report report(String name) {
    return amp.reports.values().stream().filter(report -> report.name.equals(name))
        .findFirst().orElseThrow();
  }

  private List<AmpStandIn.Module> modules(AmpStandIn.Report report) {
    // Keeps the order in which the modules were created, because the server stores them in a
    // LinkedHashMap.
    return amp.modules.values().stream().filter(module -> module.reportId == report.id)
        .collect(Collectors.toList());
  }

  private static JsonArray instances(AmpStandIn.Module module, int bestPracticeId) {
    // Records are keyed by the best practice ID as a string. A missing key gives null from Gson,
    // and the following call then fails with NullPointerException.
    return module.records.getAsJsonObject(String.valueOf(bestPracticeId))
        .getAsJsonArray("instances");
  }

  @Test
  void organizationAndAssetAreCheckedAgainstAmp() throws Exception {
    // An asset cannot be chosen before an organization.
    assertThrows(IllegalStateException.class, () -> service.setActiveAsset(10));
    assertThrows(IllegalArgumentException.class, () -> service.setActiveOrganization(null));
    // Organization 3 is not in the server's map, so validation replies with valid false, and a
    // NotFoundException is expected.
    assertThrows(NotFoundException.class, () -> service.setActiveOrganization(3));
    service.setActiveOrganization(1);
    assertThrows(NotFoundException.class, () -> service.setActiveAsset(99));
    service.setActiveAsset(10);
    // An unknown report name is not an error: it gives null, so a later submit can create the
    // report.
    assertNull(service.setActiveReport("Not yet in AMP"));
  }

  @Test
  void reportAndModuleAreChosenByIdAndByName() throws Exception {
    choose("Home & garden", "Sign in");
    // The first submit creates the report and module, so the lookups below have IDs to compare.
    service.submitAccessibilityConcernsToAMP(List.of(concern(344, TestContext.WEB, null)));
    AmpStandIn.Report report = report("Home & garden");
    AmpStandIn.Module module = modules(report).get(0);

    assertEquals(report.id, service.setActiveReport("Home & garden"));
    // By name, an unknown report gives null, but by ID an unknown report (999, never handed out
    // here) throws NotFoundException.
    assertNull(service.setActiveReport("Other"));
    assertThrows(NotFoundException.class, () -> service.setActiveReport(999));
    // Replaces the "Other" name chosen just before, so the next submit goes back to the existing
    // report.
    service.setActiveReport(report.id);
    assertNull(service.setActiveModule("Other", LOCATION));
    assertEquals(module.id, service.setActiveModule("Sign in", LOCATION));
    assertThrows(NotFoundException.class, () -> service.setActiveModule(999));
    service.setActiveModule(module.id);

    assertTrue(service.submitAccessibilityConcernsToAMP(
        List.of(concern(344, TestContext.WEB, null))));
    // Still one report, and the second submit appended its instance to the same module, which
    // brings best practice 344 to 2.
    assertEquals(1, amp.reports.size());
    assertEquals(2, instances(module, 344).size());
  }

  @Test
  void submitCreatesReportAndModuleAndGroupsWebConcernsByBestPractice() throws Exception {
    choose("Home", "Sign in");
    AccessibilityConcern fixable = concern(344, TestContext.WEB, null);
    JsonObject fixType = new JsonObject();
    fixType.addProperty("fixType", 1);
    fixType.addProperty("fix", "Add an alt attribute");
    fixable.getRawEngineJsonObject().add("fixType", fixType);
    fixable.getRawEngineJsonObject().addProperty("fingerprint", "img-1");
    fixable.getRawEngineJsonObject().addProperty("element", "x".repeat(3100));
    // Two web concerns share best practice 344, one is on 350, and one native iOS concern is on
    // 360.
    List<AccessibilityConcern> concerns = List.of(fixable, concern(344, TestContext.WEB, null),
        concern(350, TestContext.WEB, null), concern(360, TestContext.NATIVEAPP, MobileType.IOS));

    assertTrue(service.submitAccessibilityConcernsToAMP(concerns));
    AmpStandIn.Report report = report("Home");
    // The report created for web concerns is expected to carry media type 1.
    assertEquals(1, report.mediaTypeId);
    AmpStandIn.Module module = modules(report).get(0);
    assertEquals("Sign in", module.name);
    assertEquals(LOCATION, module.location);
    // Only 344 and 350 appear, each with violationID equal to its best practice ID; the native
    // concern on 360 is not uploaded to this report.
    assertEquals(Map.of("344", 344, "350", 350), module.records.keySet().stream().collect(
        Collectors.toMap(key -> key, key -> module.records.getAsJsonObject(key)
            .getAsJsonObject("violation").get("violationID").getAsInt())));
    JsonObject first = instances(module, 344).get(0).getAsJsonObject();
    assertEquals(3000, first.get("element").getAsString().length());
    // The engine's path is sent as xpath, and the fix text comes from the nested fixType object.
    assertEquals("/html/body/img", first.get("xpath").getAsString());
    assertEquals("Add an alt attribute", first.get("fix").getAsString());
    assertEquals("img-1", first.get("fingerprint").getAsString());
    // The concern without fixType sends no fixType key at all.
    assertFalse(instances(module, 344).get(1).getAsJsonObject().has("fixType"));
    assertEquals(1, instances(module, 350).size());

    assertTrue(service.submitAccessibilityConcernsToAMP(concerns));
    assertEquals(1, amp.reports.size());
    assertEquals(1, amp.modules.size());
    // Resubmitting the same four concerns reuses the report and module and appends to them: 2 + 2
    // = 4 instances of 344.
    assertEquals(4, instances(module, 344).size());
  }

  @Test
  void reportStrategiesOverwriteAndUnique() throws Exception {
    choose("Home", "Sign in");
    List<AccessibilityConcern> concerns = List.of(concern(344, TestContext.WEB, null));
    service.submitAccessibilityConcernsToAMP(concerns);
    // Points at a new module name in the same report before overwriting.
    service.setActiveModule("Checkout", LOCATION);
    service.setActiveReportManagementStrategy(ReportManagementStrategy.OVERWRITE);
    assertTrue(service.submitAccessibilityConcernsToAMP(concerns));
    // OVERWRITE removed the earlier "Sign in" module from the report, so only the newly created
    // "Checkout" remains.
    assertEquals(List.of("Checkout"), modules(report("Home")).stream()
        .map(module -> module.name).collect(Collectors.toList()));

    service.setActiveReportManagementStrategy(ReportManagementStrategy.UNIQUE);
    assertTrue(service.submitAccessibilityConcernsToAMP(concerns));
    assertEquals(2, amp.reports.size());
    // The UNIQUE report is the second one created, which the server's insertion-ordered map keeps
    // in second place.
    AmpStandIn.Report unique = amp.reports.values().stream().skip(1).findFirst().orElseThrow();
    // Expects the base name followed by a timestamp to the millisecond and any trailing text, all
    // in parentheses.
    assertTrue(unique.name.matches("Home \\(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}.+\\)"),
        unique.name);
    // The unique report starts empty, so it holds only this submit's single instance.
    assertEquals(1, instances(modules(unique).get(0), 344).size());
  }

  @Test
  void moduleStrategiesAbortAndOverwrite() throws Exception {
    choose("Home", "Sign in");
    service.submitAccessibilityConcernsToAMP(List.of(concern(344, TestContext.WEB, null)));
    // Only one module exists at this point, so the first value is the one just created.
    AmpStandIn.Module module = amp.modules.values().iterator().next();

    service.setActiveModuleManagementStrategy(ModuleManagementStrategy.ABORT);
    assertFalse(service.submitAccessibilityConcernsToAMP(
        List.of(concern(350, TestContext.WEB, null))));
    // ABORT makes the submit return false and leaves the existing module untouched, still holding
    // only 344.
    assertEquals(List.of("344"), List.copyOf(module.records.keySet()));

    service.setActiveModuleManagementStrategy(ModuleManagementStrategy.OVERWRITE);
    assertTrue(service.submitAccessibilityConcernsToAMP(
        List.of(concern(350, TestContext.WEB, null))));
    // OVERWRITE replaces the module's records, so 344 is gone and only 350 remains. The same
    // module ID is kept.
    assertEquals(List.of("350"), List.copyOf(module.records.keySet()));
  }

  @Test
  void mobileTypeSubmitsNativeConcernsToALinkedReport() throws Exception {
    // Sets the mobile type before the report is chosen, so native Android concerns get a report of
    // their own.
    service.update(MobileType.ANDROID);
    choose("Home", "Sign in");
    assertTrue(service.submitAccessibilityConcernsToAMP(List.of(
        concern(344, TestContext.WEB, null), concern(350, TestContext.NATIVEAPP, MobileType.ANDROID),
        concern(360, TestContext.NATIVEAPP, MobileType.IOS))));

    // With a mobile type set, the test expects suffixed names instead of the plain name "Home".
    AmpStandIn.Report web = report("Home (Web)");
    AmpStandIn.Report nativeMobile = report("Home (Native Mobile)");
    assertEquals(286, nativeMobile.mediaTypeId);
    assertEquals(List.of("344"), List.copyOf(modules(web).get(0).records.keySet()));
    // Only the Android concern is uploaded to the native report; the iOS concern on 360 is left
    // out.
    assertEquals(List.of("350"), List.copyOf(modules(nativeMobile).get(0).records.keySet()));
    // Exactly one link, from the native report's ID to the web report's ID.
    assertEquals(Map.of(nativeMobile.id, web.id), amp.links);
  }

  @Test
  void wrongTokenUnreachableInstanceAndMissingModuleFail() throws Exception {
    service.setActiveOrganization(1);
    service.setActiveAsset(10);
    service.setActiveReport("Home");
    // Keeps this service, which has no module chosen. The setUp calls below replace the one
    // Continuum hands out but not this object.
    AMPReportingService withoutModule = service;
    List<AccessibilityConcern> concerns = List.of(concern(344, TestContext.WEB, null));

    Continuum.setUp("http://127.0.0.1:" + amp.getPort(), "wrong");
    // The server answers 401 to the wrong token, which NetworkUtil turns into HttpErrorException.
    assertThrows(HttpErrorException.class,
        () -> Continuum.getAMPReportingService().setActiveOrganization(1));

    int closedPort;
    // Gets a free port from the OS and closes the socket, so nothing listens there for the next
    // step.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    Continuum.setUp("http://127.0.0.1:" + closedPort, "token");
    // Against an unreachable instance, a submit on a fresh service is expected to throw
    // NotFoundException, not HttpErrorException.
    assertThrows(NotFoundException.class,
        () -> Continuum.getAMPReportingService().submitAccessibilityConcernsToAMP(concerns));

    // Resets the static URL and token that NetworkUtil reads on every request, so the earlier
    // service reaches the live server with the right token again.
    Continuum.setUp("http://127.0.0.1:" + amp.getPort(), "token");
    // With organization, asset and report chosen but no module, submitting is expected to throw
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException.class,
        () -> withoutModule.submitAccessibilityConcernsToAMP(concerns));
  }
}
