package com.solterex.continuum;

import com.google.gson.JsonObject;
import com.solterex.continuum.Continuum.MobileType;
import com.solterex.continuum.Continuum.TestContext;

/**
 * One result of the accessibility test engine, with the context in which it was found.
 */
public class AccessibilityConcern {

  private final JsonObject rawEngineJsonObject;
  private final TestContext testContext;
  private final MobileType mobileType;

  /**
   * Creates an accessibility concern from a result of the test engine.
   * 
   * @param rawEngineJsonObject
   *            The result as the engine gave it (element, attributeDetail, path, testResult,
   *            engineTestId, bestPracticeId, and optionally fixType and fingerprint)
   * @param testContext
   *            Whether the result was found in a web page or a native app
   * @param mobileType
   *            The mobile platform of a native app result, or null
   */
  public AccessibilityConcern(JsonObject rawEngineJsonObject, TestContext testContext,
      MobileType mobileType) {
    this.rawEngineJsonObject = rawEngineJsonObject;
    this.testContext = testContext;
    this.mobileType = mobileType;
  }

  /**
   * Returns the result as the engine gave it.
   */
  public JsonObject getRawEngineJsonObject() {
    return rawEngineJsonObject;
  }

  /**
   * Returns whether the result was found in a web page or a native app.
   */
  public TestContext getTestContext() {
    return testContext;
  }

  /**
   * Returns the mobile platform of a native app result, or null.
   */
  public MobileType getMobileType() {
    return mobileType;
  }
}
