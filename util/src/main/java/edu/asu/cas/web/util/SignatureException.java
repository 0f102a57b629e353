/*
 * Checked parent of the expired, future-timestamp and signature-mismatch referral exceptions.
 */
package edu.asu.cas.web.util;

public class SignatureException extends Exception {
  private static final long serialVersionUID = 1L;

  public SignatureException(final String message) {
    super(message);
  }
}
