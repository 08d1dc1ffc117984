package com.solterex.continuum;

/**
 * Thrown when a request to AMP fails or AMP answers with an HTTP error status.
 */
public class HttpErrorException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Creates the exception with the given message.
   */
  public HttpErrorException(String message) {
    // No cause is chained; the message names the path and the status.
    super(message);
  }
}
