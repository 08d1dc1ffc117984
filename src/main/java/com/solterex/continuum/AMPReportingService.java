package com.solterex.continuum;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solterex.continuum.Continuum.MobileType;
import com.solterex.continuum.Continuum.TestContext;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides methods to upload accessibility concern data object into an environment where
 * accessibility concerns can be visualised and triaged.
 */
public class AMPReportingService {

  /**
   * Media type IDs sent to AMP when creating reports; they also select the concern filter during
   * submit.
   */
  private static final Integer WEB_MEDIA_TYPE_ID = 1;
  private static final Integer IOS_MEDIA_TYPE_ID = 222;
  private static final Integer ANDROID_MEDIA_TYPE_ID = 286;
  
  /**
   * Strategy that the {@link AMPReportingService} should follow when 
   * managing reports to which accessibility concerns are submitted.
   */
  public enum ReportManagementStrategy {
    /** 
     * Append accessibility concerns to the last active report. 
     */
    APPEND,
    /** 
     * Overwrite existing accessibility concerns in the last active report.
     */
    OVERWRITE,
    /** 
     * Submit accessibility concerns to a new, unique report.
     */
    UNIQUE,
  }

  /**
   * Strategy that the {@link AMPReportingService} should follow when managing 
   * modules to which accessibility concerns are submitted within a report.
   */
  public enum ModuleManagementStrategy {
    /** 
     * Append accessibility concerns to the last active module within the last active report. 
     */
    APPEND,
    /** 
     * Overwrite existing accessibility concerns to the last active module within the last active 
     * report. 
     */
    OVERWRITE,
    /** 
     * Abort reporting accessibility concerns to AMP if the last active module within the last 
     * active report already exists in AMP. 
     */
    ABORT,
  }

  /**
   * The postfix marks which media variant a report holds when both web and native reports exist.
   * The regex form escapes the parentheses so the postfix can be stripped with replaceFirst.
   */
  private static final String WEB_REPORT_POSTFIX = " (Web)";
  private static final String WEB_REPORT_POSTFIX_REGEX = WEB_REPORT_POSTFIX
      .replace("(", "\\(").replace(")", "\\)");
  private static final String NATIVE_MOBILE_REPORT_POSTFIX = " (Native Mobile)";
  private static final String NATIVE_MOBILE_REPORT_POSTFIX_REGEX = NATIVE_MOBILE_REPORT_POSTFIX
      .replace("(", "\\(").replace(")", "\\)");

  private String activeInstance;
  private MobileType mobileType;
  private Integer activeOrganizationId;
  private Integer activeAssetId;
  private Report activeReport;
  private Module activeModule;
  private ReportManagementStrategy activeReportManagementStrategy;
  private ModuleManagementStrategy activeModuleManagementStrategy;
  
  /**
   * A report with a null ID is one known only by name that has not yet been created in AMP.
   */
  private class Report {
    private Integer id;
    private String name;
    
    private Report(Integer id, String name) {
      this.id = id;
      this.name = name;
    }
  }
  
  /**
   * As with Report, a null ID means the module has not been created in AMP yet.
   */
  private class Module {
    private Integer id;
    private String name;
    private String location;
    
    private Module(Integer id, String name, String location) {
      this.id = id;
      this.name = name;
      this.location = location;
    }
  }

  /* package */ AMPReportingService(String ampInstanceUrl){
    this.activeInstance = ampInstanceUrl;
  }
  
  /**
   * Sets the mobile type used when submitting accessibility concerns.
   */
  public void update(MobileType mobileType) {
    this.mobileType = mobileType;
  }

  /**
   * Sets the organization under which data will be created, read, and updated in AMP. The given
   * organization ID value must correspond to an existing organization in the active AMP service
   * instance.
   * 
   * <p>This method must be called prior to taking any other actions.</p>
   * 
   * @param organizationId
   *            The ID of the organization under which data will be created, read, and updated in 
   *            AMP
   * 
   * @throws IllegalArgumentException if the active organization is null
   * @throws HttpErrorException if an HTTP error occurs when attempting to verify the active 
   *         organization by making a request to AMP
   * @throws NotFoundException if the organizationId value does not correspond to an existing
   *         organization in AMP or the AMP service instance is configured incorrectly
   */
  public void setActiveOrganization(Integer organizationId) 
      throws IllegalArgumentException, HttpErrorException, NotFoundException {
    if (organizationId == null) {
      throw new IllegalArgumentException("Active organization cannot be null");
    }
    Map<String, String> queryParams = new HashMap<>();
    queryParams.put("organizationId", organizationId.toString());
    JsonElement responseJson = 
        NetworkUtil.getFromAMP("/api/cont/organization/validate", queryParams, true);
    JsonObject reponseJsonObject = responseJson.getAsJsonObject();
    boolean valid = reponseJsonObject.get("valid").getAsBoolean();
    if (!valid) {
      JsonElement messageElement = reponseJsonObject.get("message");
      String message = (messageElement != null) ? "; " + messageElement.getAsString() : "";
      throw new NotFoundException("Organization with ID '" + organizationId
          + "' not found in active AMP instance '" + activeInstance + "'" + message);
    }
    this.activeOrganizationId = organizationId;
  }
  
  /**
   * Sets the asset under which data will be created, read, and updated in AMP. The given
   * asset ID value must correspond to an existing asset that has previously been attached to
   * the organization specified in <i>activeOrganizationId</i>.
   * 
   * <p>This method must be called after a call to setActiveOrganization (but prior to calling 
   * any of the other methods).</p>
   * 
   * @param assetId
   *            The ID of the asset under which data will be created, read, and updated in AMP
   * 
   * @throws IllegalArgumentException if the active asset is null
   * @throws NotFoundException if the asset with the given ID could not be found in AMP or 
   *             the AMP service instance is configured incorrectly
   * @throws HttpErrorException if an HTTP error occurs when attempting to verify the asset 
   *             with the given ID by making a request to AMP
   * @throws IllegalStateException if the active organization has not yet been set
   */
  public void setActiveAsset(Integer assetId) 
      throws IllegalArgumentException, HttpErrorException, NotFoundException {
    if (activeOrganizationId == null) {
      throw new IllegalStateException("Active organization has not been set");
    }
    if (assetId == null) {
      throw new IllegalArgumentException("Active asset cannot be null");
    }
    Map<String, String> queryParams = new HashMap<>();
    queryParams.put("assetId", assetId.toString());
    JsonElement responseJson = 
        NetworkUtil.getFromAMP("/api/cont/asset/validate", queryParams, true);
    JsonObject reponseJsonObject = responseJson.getAsJsonObject();
    boolean valid = reponseJsonObject.get("valid").getAsBoolean();
    if (!valid) {
      JsonElement messageElement = reponseJsonObject.get("message");
      String message = (messageElement != null) ? "; " + messageElement.getAsString() : "";
      throw new NotFoundException("Asset with ID '" + assetId
          + "' not found in active AMP instance '" + activeInstance + "'" + message);
    }
    this.activeAssetId = assetId;
  }
  
  /**
   * Sets the report under which modules will be created, read, and updated in AMP. The given
   * report ID value must correspond to an existing report that has previously been created
   * under the asset specified in <i>activeAssetId</i>.
   * 
   * <p>This method must be called after a call to setActiveAsset (but prior to calling any 
   * of the other methods).</p>
   * 
   * @param reportId
   *            The ID of the report under which modules will be created, read, and updated in AMP
   * 
   * @throws NotFoundException if the specified report was not be found in AMP
   * @throws HttpErrorException if an HTTP error occurs when attempting to verify the active 
   *             report by making a request to AMP
   * @throws IllegalStateException if the active organization or active asset have not yet been set
   * @throws IllegalArgumentException if the active report is null
   */
  public void setActiveReport(Integer reportId)
      throws IllegalStateException, IllegalArgumentException, HttpErrorException, NotFoundException {
    if (activeOrganizationId == null) {
      throw new IllegalStateException("Active organization has not been set");
    }
    if (activeAssetId == null) {
      throw new IllegalStateException("Active asset has not been set");
    }
    if (reportId == null) {
      throw new IllegalArgumentException("Active report cannot be null");
    }
    Map<String, String> queryParams = new HashMap<>();
    queryParams.put("assetId", activeAssetId.toString());
    queryParams.put("reportId", reportId.toString());
    JsonElement responseJson = 
        NetworkUtil.getFromAMP("/api/cont/report/validate", queryParams, true);
    JsonObject reponseJsonObject = responseJson.getAsJsonObject();
    boolean valid = reponseJsonObject.get("valid").getAsBoolean();
    JsonElement reportIdElement = reponseJsonObject.get("reportId");
    JsonElement reportNameElement = reponseJsonObject.get("reportName");
    if (!valid || reportIdElement == null || reportNameElement == null) {
      JsonElement messageElement = reponseJsonObject.get("message");
      String message = (messageElement != null) ? "; " + messageElement.getAsString() : "";
      throw new NotFoundException("Report with ID '" + reportId
          + "' not found in active AMP instance '" + activeInstance + "'" + message);
    }
    // The ID and name returned by AMP are used, not the caller's argument, so activeReport
    // reflects the server's record.
    reportId = reportIdElement.getAsInt();
    String reportName = reportNameElement.getAsString();
    this.activeReport = new Report(reportId, reportName);
  }

  /**
   * Verifies that the given report name value exists within AMP. If the report already exists 
   * in AMP, then this method sets the corresponding report as the active report. If the report 
   * does not exist in AMP, then this method sets a new report with that name, without an ID,
   * as the active report.
   * 
   * <p>This method must be called after a call to setActiveAsset (but prior to calling any 
   * of the other methods).</p>
   * 
   * @param reportName
   *            String indicating the name of the report that should be set as active
   * 
   * @return The ID of the specified active report, or null if it does not exist in AMP
   * @throws IllegalStateException if the active organization or active asset have not yet been set
   * @throws IllegalArgumentException if the report name is null
   * @throws HttpErrorException if an HTTP error occurs when attempting to verify the active 
   *             report by making a request to AMP
   */
  public Integer setActiveReport(String reportName) 
      throws IllegalStateException, IllegalArgumentException, HttpErrorException {
    if (activeOrganizationId == null) {
      throw new IllegalStateException("Active organization has not been set");
    }
    if (activeAssetId == null) {
      throw new IllegalStateException("Active asset has not been set");
    }
    if (reportName == null) {
      throw new IllegalArgumentException("Active report cannot be null");
    }
    Integer reportId = null;
    Map<String, String> queryParams = new HashMap<>();
    queryParams.put("assetId", activeAssetId.toString());
    queryParams.put("reportName", reportName);
    JsonElement responseJson = 
        NetworkUtil.getFromAMP("/api/cont/report/validate", queryParams, true);
    JsonObject reponseJsonObject = responseJson.getAsJsonObject();
    boolean valid = reponseJsonObject.get("valid").getAsBoolean();
    JsonElement reportIdElement = reponseJsonObject.get("reportId");
    JsonElement reportNameElement = reponseJsonObject.get("reportName");
    if (valid && reportIdElement != null && reportNameElement != null) {
      reportId = reportIdElement.getAsInt();
      reportName = reportNameElement.getAsString();
    }
    // When the name is not found, the report is kept with a null ID. This is how the submit path
    // decides to create the report. The caller's name is kept unchanged in that case.
    Report report = new Report(reportId, reportName);
    this.activeReport = report;
    return report.id;
  }

  /**
   * Sets the module under which data will be created, read, and updated in AMP. The given
   * module ID value must correspond to an existing module that has previously been created
   * within the report specified in <i>activeReport</i>.
   * 
   * <p>This method must be called after a call to setActiveReport (but prior to calling any
   * of the other methods).</p>
   * 
   * @param moduleId
   *            The ID of the module under which data will be created, read, and updated in AMP
   * 
   * @throws NotFoundException if the specified module was not be found in AMP
   * @throws HttpErrorException if an HTTP error occurs when attempting to verify the active 
   *             module by making a request to AMP
   * @throws IllegalStateException if the active organization, active asset, or active report have 
   *             not yet been set
   * @throws IllegalArgumentException if the active module is null
   */
  public void setActiveModule(Integer moduleId)
      throws IllegalStateException, IllegalArgumentException, HttpErrorException, NotFoundException {
    if (activeOrganizationId == null) {
      throw new IllegalStateException("Active organization has not been set");
    }
    if (activeAssetId == null) {
      throw new IllegalStateException("Active asset has not been set");
    }
    // The ID-based check needs a persisted report; a named-only report with a null ID is rejected.
    if (activeReport == null || activeReport.id == null) {
      throw new IllegalStateException("Active report has not been set");
    }
    if (moduleId == null) {
      throw new IllegalArgumentException("Active module cannot be null");
    }
    Map<String, String> queryParams = new HashMap<>();
    queryParams.put("assetId", activeAssetId.toString());
    queryParams.put("reportId", activeReport.id.toString());
    queryParams.put("moduleId", moduleId.toString());
    JsonElement responseJson = 
        NetworkUtil.getFromAMP("/api/cont/module/validate", queryParams, true);
    JsonObject reponseJsonObject = responseJson.getAsJsonObject();
    boolean valid = reponseJsonObject.get("valid").getAsBoolean();
    JsonElement moduleIdElement = reponseJsonObject.get("moduleId");
    JsonElement moduleNameElement = reponseJsonObject.get("moduleName");
    JsonElement moduleLocationElement = reponseJsonObject.get("moduleLocation");
    if (!valid || moduleIdElement == null || moduleNameElement == null 
        || moduleLocationElement == null) {
      JsonElement messageElement = reponseJsonObject.get("message");
      String message = (messageElement != null) ? "; " + messageElement.getAsString() : "";
      throw new NotFoundException("Module with ID '" + moduleId + "' not found in active AMP " 
          + "instance '" + activeInstance + "'" + message);
    }
    moduleId = moduleIdElement.getAsInt();
    String moduleName = moduleNameElement.getAsString();
    String moduleLocation = moduleLocationElement.getAsString();
    this.activeModule = new Module(moduleId, moduleName, moduleLocation);
  }

  /**
   * Verifies that, within the active report, the given module name value exists within AMP. 
   * If the module already exists in AMP, then this method sets the corresponding module 
   * as active. If the module does not exist in AMP, then this method sets a new 
   * module with that name, without an ID, as the active module.
   * 
   * <p>This method must be called after a call to setActiveReport (but prior to calling any 
   * of the other methods).</p>
   * 
   * @param moduleName
   *            String indicating the name of the module that should be set as active
   * @param moduleLocation
   *            URL / step-name that is associated with the given moduleName
   * 
   * @return The ID of the specified active module, or null if it does not exist in AMP
   * @throws IllegalStateException if the active organization, active asset, or active report have 
   *             not yet been set
   * @throws IllegalArgumentException if the active module name or location are null
   * @throws HttpErrorException if an HTTP error occurs when attempting to verify the active 
   *             module by making a request to AMP
   */
  public Integer setActiveModule(String moduleName, String moduleLocation) 
      throws IllegalStateException, IllegalArgumentException, HttpErrorException {
    if (activeOrganizationId == null) {
      throw new IllegalStateException("Active organization has not been set");
    }
    if (activeAssetId == null) {
      throw new IllegalStateException("Active asset has not been set");
    }
    if (activeReport == null) {
      throw new IllegalStateException("Active report has not been set");
    }
    if (moduleName == null) {
      throw new IllegalArgumentException("Active module cannot be null");
    }
    if (moduleLocation == null) {
      throw new IllegalArgumentException("Active module location cannot be null");
    }
    Integer moduleId = null;
    // With an unsaved report (null ID) there can be no existing module, so AMP is not queried. The
    // module stays ID-less and will be created later.
    if (activeReport.id != null) {
      Map<String, String> queryParams = new HashMap<>();
      queryParams.put("assetId", activeAssetId.toString());
      queryParams.put("reportId", activeReport.id.toString());
      queryParams.put("moduleName", moduleName);
      JsonElement responseJson = 
          NetworkUtil.getFromAMP("/api/cont/module/validate", queryParams, true);
      JsonObject reponseJsonObject = responseJson.getAsJsonObject();
      boolean valid = reponseJsonObject.get("valid").getAsBoolean();
      JsonElement moduleIdElement = reponseJsonObject.get("moduleId");
      JsonElement moduleNameElement = reponseJsonObject.get("moduleName");
      JsonElement moduleLocationElement = reponseJsonObject.get("moduleLocation");
      if (valid && moduleIdElement != null && moduleNameElement != null 
          && moduleLocationElement != null) {
        moduleId = moduleIdElement.getAsInt();
        moduleName = moduleNameElement.getAsString();
        moduleLocation = moduleLocationElement.getAsString();
      }
    }
    // activeModule is always replaced, with a null ID when no match is found.
    Module module = new Module(moduleId, moduleName, moduleLocation);
    this.activeModule = module;
    return module.id;
  }

  /**
   * Sets the strategy to be followed when managing reports to which accessibility 
   * concerns are submitted.
   * 
   * <p>If not set, reports are handled as with ReportManagementStrategy.APPEND.</p>
   * 
   * @param reportManagementStrategy
   *            The strategy to be followed when managing reports to which accessibility 
   *            concerns are submitted
   */
  public void setActiveReportManagementStrategy(ReportManagementStrategy reportManagementStrategy) {
    this.activeReportManagementStrategy = reportManagementStrategy;
  }

  /**
   * Sets the strategy to be followed when managing modules to which accessibility 
   * concerns are submitted.
   * 
   * <p>If not set, modules are handled as with ModuleManagementStrategy.APPEND.</p>
   * 
   * @param moduleManagementStrategy
   *            The strategy to be followed when managing modules to which accessibility 
   *            concerns are submitted
   */
  public void setActiveModuleManagementStrategy(
      ModuleManagementStrategy moduleManagementStrategy) {
    this.activeModuleManagementStrategy = moduleManagementStrategy;
  }

  /**
   * Submits the given accessibility concerns whose test context matches the report's media type
   * into AMP, listing them under the active report and active module that have been configured
   * on this service. If a mobile type is set, native app concerns are also submitted to a
   * separate native mobile report that is linked to the web report.
   * 
   * <p>This method must be called after successful calls to setActiveOrganization, setActiveAsset, 
   * setActiveReport, and setActiveModule.</p>
   * 
   * @param accessibilityConcerns
   *            A list of all of the accessibility concerns that should be submitted to AMP
   * 
   * @return A boolean indicating whether the process was successful or not
   * @throws NotFoundException if the accessibility concerns were not able to be reported to AMP
   * @throws HttpErrorException if an HTTP error occurs when attempting to report accessibility 
   *             concerns to AMP
   */
  public boolean submitAccessibilityConcernsToAMP(List<AccessibilityConcern> accessibilityConcerns) 
      throws NotFoundException, HttpErrorException {
    return submitAccessibilityConcernsToAMP(accessibilityConcerns, WEB_MEDIA_TYPE_ID);
  }
  
  /**
   * Recursive worker behind the public submit. It runs once for the web media type and, if a
   * mobile type is set, once more for the native type. The second run has a native media type, so
   * it skips the web-only branch that recurses, and recursion stops at depth two.
   */
  private boolean submitAccessibilityConcernsToAMP(
      List<AccessibilityConcern> accessibilityConcerns, int reportMediaTypeId) 
      throws NotFoundException, HttpErrorException {
    validateActiveInstance();
    // The stored IDs are validated against AMP again on every submit. With no organization set,
    // this throws IllegalArgumentException, because the null check in setActiveOrganization runs
    // first.
    this.setActiveOrganization(this.activeOrganizationId);
    this.setActiveAsset(this.activeAssetId);
    boolean reportExistsInAMP = false;
    // An existing report ID is reused unless the strategy is UNIQUE. A null strategy behaves as
    // APPEND here. Under UNIQUE the report is always looked up by a rebuilt name, so a new
    // timestamped report is created.
    if (this.activeReport != null && this.activeReport.id != null
        && activeReportManagementStrategy != ReportManagementStrategy.UNIQUE) {
      this.setActiveReport(this.activeReport.id);
      reportExistsInAMP = true;
    }
    else {
      if (this.activeReport != null && this.activeReport.name != null) {
        // Strip a trailing media type postfix and an optional parenthesized suffix after it
        this.activeReport.name = this.activeReport.name.replaceFirst("(("
            + WEB_REPORT_POSTFIX_REGEX + ")|(" + NATIVE_MOBILE_REPORT_POSTFIX_REGEX + "))"
            + "( \\(.+\\))?$", "");
        
        // A media postfix is added only when a mobile type is set. Without one, a web-only report
        // keeps the bare name, so it differs from a name built while a mobile type was set.
        if (this.mobileType != null) {
          if (reportMediaTypeId == WEB_MEDIA_TYPE_ID) {
            this.activeReport.name += WEB_REPORT_POSTFIX;
          }
          else if (reportMediaTypeId == ANDROID_MEDIA_TYPE_ID
              || reportMediaTypeId == IOS_MEDIA_TYPE_ID) {
            this.activeReport.name += NATIVE_MOBILE_REPORT_POSTFIX;
          }
        }
        if (this.activeReportManagementStrategy == ReportManagementStrategy.UNIQUE) {
          // The timestamp has millisecond precision with a zone offset, for example "Home (Web)
          // (2024-05-01T10:15:30.123+02:00)". Two UNIQUE submits in the same millisecond would
          // produce the same name.
          this.activeReport.name += " (" 
              + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(
                  new Timestamp(System.currentTimeMillis())) + ")";
        }
      }
      // This replaces activeReport even when nothing matches, so activeReport is never null after
      // this line. A null activeReport here makes setActiveReport throw IllegalArgumentException.
      this.setActiveReport(this.activeReport != null ? this.activeReport.name : null);
      if (this.activeReport.id == null) {
        Report newReport = this.createReport(this.activeReport.name, reportMediaTypeId);
        if (newReport != null) {
          this.activeReport = newReport;
          // The module ID belonged to the old report. It is cleared so the module is looked up by
          // name or created inside the new report instead of being validated against the wrong
          // one.
          if (this.activeModule != null) {
            this.activeModule.id = null;
          }
        }
        else {
          throw new NotFoundException(
              "Could not create new report '" + this.activeReport.name + "' in AMP");
        }
      }
      else {
        reportExistsInAMP = true;
      }
    }
  
    // OVERWRITE deletes every module only when the report already existed; a report created just
    // now has nothing to clear. A null activeModule makes the ID reset below throw
    // NullPointerException.
    if (reportExistsInAMP && activeReportManagementStrategy == ReportManagementStrategy.OVERWRITE) {
      boolean success = deleteAllModulesInReport(this.activeReport.id);
      if (!success) {
        String reportIdentifierText = this.activeReport.name != null
            ? "'" + this.activeReport.name + "'" : "ID " + this.activeReport.id;
        throw new NotFoundException("Could not delete existing modules from report "
            + reportIdentifierText + " in AMP");
      }
      // The deleted module's ID is now stale. Clearing it sends the flow down the create path
      // below.
      this.activeModule.id = null;
    }
  
    boolean moduleExistsInAMP = false;
  
    boolean overwriteExistingAccessibilityConcerns = false;
  
    // A known module ID is checked again against the current report. If it no longer exists,
    // setActiveModule throws NotFoundException rather than recreating the module.
    if (this.activeModule != null && this.activeModule.id != null) {
      this.setActiveModule(this.activeModule.id);
      moduleExistsInAMP = true;
    }
    else {
      this.setActiveModule((this.activeModule != null ? this.activeModule.name : null),
          (this.activeModule != null ? this.activeModule.location : null));
      // activeModule is non-null here because the name-based setActiveModule always assigns it or
      // throws first.
      if (this.activeModule.id == null) {
        Module newModule = this.createModule(this.activeModule.name, this.activeModule.location);
        if (newModule != null) {
          this.activeModule = newModule;
        }
        else {
          throw new NotFoundException("Could not create new module '" + this.activeModule.name 
              + "' in AMP");
        }
      }
      else {
        moduleExistsInAMP = true;
      }
    }
  
    // A null module strategy behaves as APPEND: the module is reused and existing concerns are
    // kept. ABORT returns false without uploading anything and before the native pass.
    if (moduleExistsInAMP) {
      if (activeModuleManagementStrategy == ModuleManagementStrategy.ABORT) {
        System.out.println("The active module already exists in AMP! Aborting reporting to AMP "
            + "per specified module management strategy of ABORT.");
        return false;
      }
      else if (activeModuleManagementStrategy == ModuleManagementStrategy.OVERWRITE) {
        overwriteExistingAccessibilityConcerns = true;
      }
    }
    
    List<AccessibilityConcern> accessibilityConcernsToSubmit = new ArrayList<>();
    for (AccessibilityConcern accessibilityConcern: accessibilityConcerns) {
      // Only concerns matching this pass's media type are kept. Web takes WEB context. Android and
      // iOS take NATIVEAPP context with the matching mobile type. Everything else is silently
      // dropped, and an empty result still uploads an empty record set.
      if ((WEB_MEDIA_TYPE_ID.equals(reportMediaTypeId) 
          && TestContext.WEB.equals(accessibilityConcern.getTestContext()))
          || (ANDROID_MEDIA_TYPE_ID.equals(reportMediaTypeId) 
          && TestContext.NATIVEAPP.equals(accessibilityConcern.getTestContext()) 
          && MobileType.ANDROID.equals(accessibilityConcern.getMobileType()))
          || (IOS_MEDIA_TYPE_ID.equals(reportMediaTypeId) 
          && TestContext.NATIVEAPP.equals(accessibilityConcern.getTestContext())
          && MobileType.IOS.equals(accessibilityConcern.getMobileType()))) {
        accessibilityConcernsToSubmit.add(accessibilityConcern);
      }
    }
    
    JsonObject records = convertAccessibilityConcernsToAMPFormat(accessibilityConcernsToSubmit);
    
    if (!submitAccessibilityConcernsToAMPImpl(overwriteExistingAccessibilityConcerns, records)) {
      return false;
    }

    // After the web report, submit native app concerns to a native mobile report and link both
    if (mobileType != null && reportMediaTypeId == WEB_MEDIA_TYPE_ID) {
      // activeReport and activeModule are saved because the recursive call replaces them. The
      // finally block restores the web pair even on an exception or a false return, so later
      // submits target the web report again.
      Report savedActiveReport = this.activeReport;
      Module savedActiveModule = this.activeModule;
      try {
        int nextReportMediaTypeId = 0;
        if (mobileType == MobileType.ANDROID) {
          nextReportMediaTypeId = ANDROID_MEDIA_TYPE_ID;
        } 
        else if (mobileType == MobileType.IOS) {
          nextReportMediaTypeId = IOS_MEDIA_TYPE_ID;
        } 
        else {
          // A mobile type other than ANDROID or IOS fails the whole submit after the web upload
          // has already succeeded.
          return false;
        }
        this.activeReport = new Report(null, this.activeReport.name);
        this.activeModule = new Module(null, this.activeModule.name, this.activeModule.location);
        if (!submitAccessibilityConcernsToAMP(accessibilityConcerns, nextReportMediaTypeId)) {
          return false;
        }
        // Linking runs only after the native upload succeeds. The saved web report ID is the
        // target, and the recursion's resulting activeReport is the source.
        this.linkReports(savedActiveReport.id, this.activeReport.id);
      } 
      finally {
        this.activeReport = savedActiveReport;
        this.activeModule = savedActiveModule;
      }
    }
    
    return true;
  }
  
  /**
   * This pings the instance before any work, so an unreachable host fails fast with
   * NotFoundException.
   */
  private void validateActiveInstance()
      throws IllegalArgumentException, NotFoundException {
    if (activeInstance == null) {
      throw new IllegalArgumentException("Active instance cannot be null");
    }
    if (!NetworkUtil.pingURL(this.activeInstance)) {
      throw new NotFoundException("AMP instance '" + this.activeInstance + "' not found");
    }
  }
  
  private Report createReport(String reportName, final Integer mediaTypeId)
      throws IllegalStateException, IllegalArgumentException, HttpErrorException, 
          NotFoundException {
    if (activeOrganizationId == null) {
      throw new IllegalStateException("Active organization has not been set");
    }
    if (activeAssetId == null) {
      throw new IllegalStateException("Active asset has not been set");
    }
    if (reportName == null) {
      throw new IllegalArgumentException("Active report cannot be null");
    }
    Map<String, Object> bodyParams = new HashMap<>();
    bodyParams.put("assetId", activeAssetId);
    bodyParams.put("reportName", reportName);
    bodyParams.put("mediaTypeId", mediaTypeId);
    JsonElement responseJson = NetworkUtil.postToAMP("/api/cont/report/create", bodyParams, true);
    JsonObject reponseJsonObject = responseJson.getAsJsonObject();
    boolean valid = reponseJsonObject.get("valid").getAsBoolean();
    JsonElement message = reponseJsonObject.get("message");
    // When valid is false and no message is present, this falls through to return null. The caller
    // then raises its own "could not create" error.
    if (!valid && message != null) {
      throw new NotFoundException(message.getAsString());
    }
    JsonElement reportIdElement = reponseJsonObject.get("reportId");
    JsonElement reportNameElement = reponseJsonObject.get("reportName");
    if (valid && reportIdElement != null && reportNameElement != null) {
      Integer reportId = reportIdElement.getAsInt();
      reportName = reportNameElement.getAsString();
      return new Report(reportId, reportName);
    }
    return null;
  }
  
  private boolean deleteAllModulesInReport(final Integer reportId) 
      throws IllegalStateException, HttpErrorException, NotFoundException {
    if (activeOrganizationId == null) {
      throw new IllegalStateException("Active organization has not been set");
    }
    if (activeAssetId == null) {
      throw new IllegalStateException("Active asset has not been set");
    }
    if (reportId == null) {
      throw new IllegalStateException("Active report has not been set");
    }
    Map<String, Object> bodyParams = new HashMap<>();
    bodyParams.put("assetId", activeAssetId);
    bodyParams.put("reportId", reportId);
    JsonElement responseJson = NetworkUtil.postToAMP("/api/cont/report/overwrite", bodyParams, true);
    // A JSON null response is the only success signal for deletion. Any object reply returns false
    // or throws.
    if (responseJson.isJsonNull()) {
      return true;
    }
    JsonObject reponseJsonObject = responseJson.getAsJsonObject();
    boolean valid = reponseJsonObject.get("valid").getAsBoolean();
    JsonElement message = reponseJsonObject.get("message");
    if (!valid && message != null) {
      throw new NotFoundException(message.getAsString());
    }
    
    return false;
  }

  private Module createModule(String moduleName, String moduleLocation)
      throws IllegalStateException, IllegalArgumentException, HttpErrorException, 
          NotFoundException {
    if (activeOrganizationId == null) {
      throw new IllegalStateException("Active organization has not been set");
    }
    if (activeAssetId == null) {
      throw new IllegalStateException("Active asset has not been set");
    }
    if (activeReport == null || activeReport.id == null) {
      throw new IllegalStateException("Active report has not been set");
    }
    if (moduleName == null) {
      throw new IllegalArgumentException("Active module cannot be null");
    }
    if (moduleLocation == null) {
      throw new IllegalArgumentException("Active module location cannot be null");
    }
    Map<String, Object> bodyParams = new HashMap<>();
    // IDs are sent as strings here, while createReport and deleteAllModulesInReport send Integers.
    bodyParams.put("assetId", activeAssetId.toString());
    bodyParams.put("reportId", activeReport.id.toString());
    bodyParams.put("moduleName", moduleName);
    bodyParams.put("moduleLocation", moduleLocation);
    JsonElement responseJson = 
        NetworkUtil.postToAMP("/api/cont/module/create", bodyParams, true);
    JsonObject reponseJsonObject = responseJson.getAsJsonObject();
    boolean valid = reponseJsonObject.get("valid").getAsBoolean();
    JsonElement message = reponseJsonObject.get("message");
    if (!valid && message != null) {
      throw new NotFoundException(message.getAsString());
    }
    JsonElement moduleIdElement = reponseJsonObject.get("moduleId");
    JsonElement moduleNameElement = reponseJsonObject.get("moduleName");
    JsonElement moduleLocationElement = reponseJsonObject.get("moduleLocation");
    if (valid && moduleIdElement != null && moduleNameElement != null 
        && moduleLocationElement != null) {
      Integer moduleId = moduleIdElement.getAsInt();
      moduleName = moduleNameElement.getAsString();
      moduleLocation = moduleLocationElement.getAsString();
      return new Module(moduleId, moduleName, moduleLocation);
    }
    return null;
  }

  private JsonObject convertAccessibilityConcernsToAMPFormat(
      List<AccessibilityConcern> accessibilityConcerns) {
    
    JsonObject records = new JsonObject();
    
    for (final AccessibilityConcern accessibilityConcern : accessibilityConcerns) {
      JsonObject result = accessibilityConcern.getRawEngineJsonObject();
      JsonObject instance = new JsonObject();
      
      String element = result.get("element").getAsString();
      // Element and attribute text are truncated to 3000 characters. Shorter strings pass through
      // whole.
      instance.addProperty("element", element.substring(0, Math.min(element.length(), 3000)));
      String attributeDetail = result.get("attributeDetail").getAsString();
      instance.addProperty("attribute", attributeDetail.substring(0, 
          Math.min(attributeDetail.length(), 3000)));
      instance.add("xpath", result.get("path"));
      instance.add("testResult", result.get("testResult"));
      instance.add("engineTestId", result.get("engineTestId"));
      
      JsonElement fixTypeElement = result.get("fixType");
      // Fix and fingerprint data are copied only when fixType is a JSON object; otherwise those
      // fields are omitted.
      if (fixTypeElement != null && fixTypeElement.isJsonObject()) {
        JsonObject fixType = result.get("fixType").getAsJsonObject();
        instance.add("fixType", fixType.get("fixType"));
        instance.add("fix", fixType.get("fix"));
        instance.add("fingerprint", result.get("fingerprint"));
      }
  
      String bestPracticeIdString = result.get("bestPracticeId").getAsString();
      // Instances are grouped under their bestPracticeId string key. The first concern for an ID
      // creates the record with its violation, and later ones append to that record's instances
      // array.
      JsonElement record = records.get(bestPracticeIdString);
      if (record == null) {
        record = new JsonObject();
        JsonObject violation = new JsonObject();
        violation.addProperty("violationID", result.get("bestPracticeId").getAsInt());
        record.getAsJsonObject().add("violation", violation);
        JsonArray instances = new JsonArray();
        instances.add(instance);
        record.getAsJsonObject().add("instances", instances);
        records.add(bestPracticeIdString, record);
      }
      else {
        JsonArray instances = record.getAsJsonObject().get("instances").getAsJsonArray();
        instances.add(instance);
      }
    }
    
    return records;
  }
  
  private boolean submitAccessibilityConcernsToAMPImpl(final boolean shouldOverwrite,
      final JsonObject records) throws HttpErrorException{
    
    Map<String, Object> bodyParams = new HashMap<>();
    bodyParams.put("reportID", activeReport.id);
    bodyParams.put("moduleID", activeModule.id);
    bodyParams.put("overwrite", Boolean.toString(shouldOverwrite));
    bodyParams.put("records", records);
    JsonElement responseJson = NetworkUtil.postToAMP("/api/cont/module/upload", bodyParams, true);
    
    JsonObject reponseJsonObject = responseJson.getAsJsonObject();
    JsonElement moduleIdElement = reponseJsonObject.get("moduleId");
    if (moduleIdElement != null) {
      // Upload success requires a positive moduleId in the reply. A missing or non-positive ID
      // counts as failure.
      return moduleIdElement.getAsInt() > 0;
    }
    
    return false;
  }
  
  private void linkReports(Integer webReportId, Integer nativeMobileReportId)
      throws IllegalArgumentException, HttpErrorException, NotFoundException {
    if (webReportId == null || nativeMobileReportId == null) {
      throw new IllegalArgumentException("Active report cannot be null");
    }
    Map<String, Object> bodyParams = new HashMap<>();
    // The native report is the source and the web report is the link target.
    bodyParams.put("sourceReportId", nativeMobileReportId);
    bodyParams.put("targetReportId", webReportId);
    bodyParams.put("targetMediaTypeId", WEB_MEDIA_TYPE_ID);
    JsonElement responseJson = 
        NetworkUtil.postToAMP("/api/cont/report/link", bodyParams, true);
    JsonObject reponseJsonObject = responseJson.getAsJsonObject();
    boolean valid = reponseJsonObject.get("valid").getAsBoolean();
    if (!valid) {
      JsonElement messageElement = reponseJsonObject.get("message");
      String message = (messageElement != null) ? "; " + messageElement.getAsString() : "";
      throw new NotFoundException("Failed to link web report with ID " + webReportId
          + " and native mobile report with ID " + nativeMobileReportId 
          + " in active AMP instance '" + activeInstance + "'" + message);
    }
  }
  
}
