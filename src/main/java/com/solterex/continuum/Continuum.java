package com.solterex.continuum;

/**
 * Entry point of the library: sets up reporting to one AMP instance and hands out the
 * {@link AMPReportingService} for it.
 */
public class Continuum {

  /**
   * The context in which an accessibility concern was found.
   */
  public enum TestContext {
    WEB,
    NATIVEAPP,
  }

  /**
   * The mobile platform of a native app accessibility concern.
   */
  public enum MobileType {
    ANDROID,
    IOS,
  }

  /* package */ static String ampInstanceUrl;
  /* package */ static String ampApiToken;
  /**
   * Replaced on every setUp. Services fetched earlier keep their own state but send to whatever
   * URL and token were set last.
   */
  private static AMPReportingService ampReportingService;

  /**
   * Sets up reporting to the given AMP instance and creates the service for it.
   * 
   * @param ampInstanceUrl
   *            The base URL of the AMP instance, e.g. "https://amp.example.com"
   * @param ampApiToken
   *            The API token sent as a bearer token with every request to AMP
   */
  public static void setUp(String ampInstanceUrl, String ampApiToken) {
    // NetworkUtil reads both fields on each request, so this redirects every existing service as
    // well.
    Continuum.ampInstanceUrl = ampInstanceUrl;
    Continuum.ampApiToken = ampApiToken;
    ampReportingService = new AMPReportingService(ampInstanceUrl);
  }

  /**
   * Returns the service created by the last call to setUp.
   * 
   * @return The service that reports to the AMP instance that was set up, or null before setUp
   */
  public static AMPReportingService getAMPReportingService() {
    return ampReportingService;
  }
}
