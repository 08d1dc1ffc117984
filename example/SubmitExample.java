/*
 * Reads a JSON array of engine results from a file, wraps each one as a web concern, submits them
 * all to one module of one report, and prints how many were sent, whether the submit succeeded and
 * the report's ID.
 */
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.solterex.continuum.AMPReportingService;
import com.solterex.continuum.AccessibilityConcern;
import com.solterex.continuum.Continuum;
import com.solterex.continuum.Continuum.TestContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Submits the engine results in a JSON file to AMP as WEB accessibility concerns.
 * 
 * <p>Arguments: ampInstanceUrl apiToken organizationId assetId reportName moduleName
 * moduleLocation resultsJsonFile</p>
 */
public class SubmitExample {

  public static void main(String[] args) throws Exception {
    // Must come first, because getAMPReportingService returns null until setUp has run.
    Continuum.setUp(args[0], args[1]);
    AMPReportingService ampReportingService = Continuum.getAMPReportingService();
    // The order is organization, then asset, then report and module. The tests expect
    // setActiveAsset to throw IllegalStateException when no organization has been chosen.
    ampReportingService.setActiveOrganization(Integer.valueOf(args[2]));
    ampReportingService.setActiveAsset(Integer.valueOf(args[3]));
    ampReportingService.setActiveReport(args[4]);
    ampReportingService.setActiveModule(args[5], args[6]);

    List<AccessibilityConcern> accessibilityConcerns = new ArrayList<>();
    // The file must hold one top-level JSON array whose elements are all objects, or Gson throws.
    for (JsonElement result : JsonParser.parseString(Files.readString(Path.of(args[7])))
        .getAsJsonArray()) {
      accessibilityConcerns.add(
          new AccessibilityConcern(result.getAsJsonObject(), TestContext.WEB, null));
    }
    boolean submitted = ampReportingService.submitAccessibilityConcernsToAMP(accessibilityConcerns);
    System.out.println("Submitted " + accessibilityConcerns.size() + " concerns: " + submitted);
    // Looking the report up by name again gives its ID now that the submit may have created it, or
    // null if no such report exists.
    System.out.println("Report '" + args[4] + "' has ID " 
        + ampReportingService.setActiveReport(args[4]));
  }
}
