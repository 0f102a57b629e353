/*
 * Thrown when a referral timestamp lies further ahead than the signature lifetime allows.
 */
package edu.asu.cas.web.util;

public class FutureTimestampException extends SignatureException {
  private static final long serialVersionUID = 1L;

  public FutureTimestampException(final String message) {
    super(message);
  }
}
