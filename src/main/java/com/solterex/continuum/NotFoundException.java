package com.solterex.continuum;

/**
 * Thrown when something that is looked up or created in AMP is not found there.
 */
public class NotFoundException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Creates the exception with the given message.
   */
  public NotFoundException(String message) {
    // No cause is chained; the message alone says what is missing.
    super(message);
  }
}
