/*
 * Thrown when a referral timestamp is older than the allowed signature lifetime.
 */
package edu.asu.cas.web.util;

public class ExpiredTimestampException extends SignatureException {
  private static final long serialVersionUID = 1L;

  public ExpiredTimestampException(final String message) {
    super(message);
  }
}
