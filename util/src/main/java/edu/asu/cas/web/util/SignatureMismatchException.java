/*
 * Thrown when a referral's signature differs from the HMAC recomputed with the secret.
 */
package edu.asu.cas.web.util;

public class SignatureMismatchException extends SignatureException {
  private static final long serialVersionUID = 1L;

  public SignatureMismatchException(final String message) {
    super(message);
  }
}
