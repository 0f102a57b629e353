/*
 * Builds and checks password-change referrals: a principal, a forced flag, a relay URL and a
 * millisecond timestamp, signed with HMAC-SHA256 under a shared secret. The sending side uses the
 * secret-taking constructor and getReferralQueryString. The receiving side builds the referral
 * from request parameters and then calls validate with the same secret. Both sides sign the same
 * URL-encoded base string, so the query string's parameter names match those the request
 * constructor reads. Validation checks the timestamp window before it recomputes and compares the
 * signature.
 */
package edu.asu.cas.web.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;

public class PasswordChangeReferral {

  protected static final Logger logger = Logger.getLogger(PasswordChangeReferral.class);
  
  protected final String principal;
  protected final boolean forced;
  protected final String relayURL;
  protected final long time;
  protected final String signature;
  
  public PasswordChangeReferral(final String principal, final boolean forced, final String relayURL, final long time, final String secret) throws InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException {
    this.principal = principal;
    this.forced = forced;
    this.relayURL = relayURL;
    this.time = time;
    // The secret is used here only and is not kept, so the receiver must supply the same secret to
    // validate.
    this.signature = calculateSignature(principal, forced, relayURL, time, secret);
  }
  
  public PasswordChangeReferral(final HttpServletRequest request) {
    this.principal = request.getParameter("principal");
    // Any value other than "1", including a missing parameter, reads as not forced.
    this.forced = "1".equals(request.getParameter("forced"));
    this.relayURL = request.getParameter("service");
    // A missing or non-numeric time makes Long.parseLong throw NumberFormatException, so
    // construction fails before any validation.
    this.time = Long.parseLong(request.getParameter("time"));
    this.signature = request.getParameter("signature");
    if (logger.isTraceEnabled()) {
      logger.trace("principal: " + principal);
      logger.trace("forced: " + forced);
      logger.trace("relayURL: " + relayURL);
      logger.trace("time: " + time);
      logger.trace("signature: " + signature);
    }
  }
  
  public String getPrincipal() {
    return principal;
  }
  
  public boolean isForced() {
    return forced;
  }
  
  public String getRelayURL() {
    return relayURL;
  }
  
  public long getTime() {
    return time;
  }
  
  public String getSignature() {
    return signature;
  }
  
  public String getReferralQueryString() throws UnsupportedEncodingException {
    // Appends the signature to exactly the string that was signed; a null signature is sent as an
    // empty value.
    return getSignatureBaseString(principal, forced, relayURL, time) + "&signature=" + URLEncoder.encode(signature != null ? signature : "", "UTF-8");
  }
  
  /**
   * Failures surface as the SignatureException subtype that names the cause: expired, future or
   * mismatched.
   */
  public void validate(final String secret, final long signatureLifetime, final TimeUnit timeUnit) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException {
    validateSignature(principal, forced, relayURL, time, signature, secret, signatureLifetime, timeUnit);
  }
  
  protected static String calculateSignature(
      final String principal, final boolean forced, final String relayURL, final long time,
      final String secret) throws InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException {
    // Both the key bytes and the base-string bytes use the platform default charset, so signer and
    // validator must share that default.
    final SecretKeySpec signingKey = new SecretKeySpec(secret.getBytes(), "HmacSHA256");
    final Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(signingKey);

    final String baseString = getSignatureBaseString(principal, forced, relayURL, time);
    logger.trace("signature base string: " + baseString);
    final byte[] bytes = mac.doFinal(baseString.getBytes());
    return DatatypeConverter.printBase64Binary(bytes);
  }
  
  protected static String getSignatureBaseString(final String principal, final boolean forced, final String relayURL, final long time) throws UnsupportedEncodingException {
    // A null principal or relay URL encodes as empty, so null and "" sign identically; for example
    // "a b", forced, null URL, time 5 gives "principal=a+b&forced=1&service=&time=5".
    return "principal=" + URLEncoder.encode(principal != null ? principal : "", "UTF-8")
        + "&forced=" + (forced ? "1" : "0")
        + "&service=" + URLEncoder.encode(relayURL != null ? relayURL : "", "UTF-8")
        + "&time=" + time;
  }
  
  protected static void validateSignature(final String principal, final boolean forced, final String relayURL, final long time, final String signature, final String secret, final long signatureLifetime, final TimeUnit timeUnit) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException {
    // A lifetime of zero is allowed but accepts only a timestamp exactly equal to the current
    // millisecond.
    if (signatureLifetime < 0) {
      throw new IllegalArgumentException("signature lifetime must be >= 0");
    }
    final long now = System.currentTimeMillis();
    final long timeElapsed = now - time;
    final long signatureLifetimeMS = timeUnit.toMillis(signatureLifetime);
    // The window is symmetric: with 300000 ms, a timestamp up to 300000 ms ahead passes as clock
    // skew, and one more than 300000 ms old counts as expired.
    if (timeElapsed < -1 * signatureLifetimeMS) {
      logger.debug("received future timestamp out of range (diff: " + timeElapsed + "ms) - clock skew?");
      throw new FutureTimestampException("future timestamp out of range");
    } else if (timeElapsed < 0) {
      logger.debug("received acceptable future timestamp (diff: " + timeElapsed + "ms) - clock skew?");
    } else if (timeElapsed > signatureLifetimeMS) {
      logger.debug("received expired timestamp (diff: " + timeElapsed + "ms)");
      throw new ExpiredTimestampException("expired timestamp");
    }

    // Runs only after the timestamp checks pass, so a stale referral is rejected without computing
    // an HMAC.
    final String reference = calculateSignature(principal, forced, relayURL, time, secret);
    // Compared in constant time, so timing shows no matching prefix; a missing signature mismatches.
    if (signature == null || !MessageDigest.isEqual(reference.getBytes("UTF-8"), signature.getBytes("UTF-8"))) {
      logger.debug("received invalid signature \"" + signature + "\"");
      throw new SignatureMismatchException("signature is incorrect");
    }
  }

}
