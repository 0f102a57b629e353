package edu.asu.cas.web.util;

import static org.junit.Assert.*;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PasswordChangeReferralTest {

  private static final String SECRET = "shared secret";

  /**
   * Signs at the sender with the given timestamp and the shared secret, then parses the query
   * string as a receiving servlet would.
   */
  private static PasswordChangeReferral received(final long time) throws Exception {
    final PasswordChangeReferral sent = new PasswordChangeReferral("alice", true, "https://example.edu/app?a=1&b=2", time, SECRET);
    return new PasswordChangeReferral(ReferralExample.request(sent.getReferralQueryString()));
  }

  @Test
  public void aSignedReferralValidatesAtTheReceiver() throws Exception {
    final PasswordChangeReferral referral = received(System.currentTimeMillis());
    referral.validate(SECRET, 5, TimeUnit.MINUTES);
    assertEquals("alice", referral.getPrincipal());
    assertTrue(referral.isForced());
    assertEquals("https://example.edu/app?a=1&b=2", referral.getRelayURL());
  }

  @Test
  public void timestampsOutsideTheLifetimeAreRefused() throws Exception {
    final long now = System.currentTimeMillis();
    try {
      // 10 minutes old against a 5-minute lifetime, so the referral is expired.
      received(now - 10 * 60000).validate(SECRET, 5, TimeUnit.MINUTES);
      fail();
    } catch (final ExpiredTimestampException expected) {
    }
    try {
      // 10 minutes ahead of now, beyond the 5-minute lifetime, counts as a future timestamp rather
      // than skew.
      received(now + 10 * 60000).validate(SECRET, 5, TimeUnit.MINUTES);
      fail();
    } catch (final FutureTimestampException expected) {
    }
    // Clock skew within the lifetime is accepted.
    received(now + 2 * 60000).validate(SECRET, 5, TimeUnit.MINUTES);
  }

  @Test
  public void aWrongSecretOrAChangedFieldIsASignatureMismatch() throws Exception {
    try {
      received(System.currentTimeMillis()).validate("other secret", 5, TimeUnit.MINUTES);
      fail();
    } catch (final SignatureMismatchException expected) {
    }
    final String query = new PasswordChangeReferral("alice", true, "https://example.edu/app", System.currentTimeMillis(), SECRET).getReferralQueryString();
    try {
      // Flipping forced=1 to forced=0 changes a signed field while keeping the old signature, so
      // validation fails.
      new PasswordChangeReferral(ReferralExample.request(query.replace("forced=1", "forced=0"))).validate(SECRET, 5, TimeUnit.MINUTES);
      fail();
    } catch (final SignatureMismatchException expected) {
    }
  }

  @Test(expected = IllegalArgumentException.class)
  public void aNegativeLifetimeIsRefused() throws Exception {
    // The lifetime must not be negative; -1 minutes is refused before any other check fails.
    received(System.currentTimeMillis()).validate(SECRET, -1, TimeUnit.MINUTES);
  }
}
