package edu.asu.cas.web.util;

import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

/**
 * Example of both sides of a password-change referral:
 * <pre>
 * sign PRINCIPAL FORCED SERVICE SECRET [TIME]   prints the referral's query string
 * check QUERY SECRET LIFETIME_SECONDS           prints "valid" or the validation failure
 * </pre>
 */
public class ReferralExample {

  public static void main(final String[] args) throws Exception {
    if ("sign".equals(args[0])) {
      final long time = args.length > 5 ? Long.parseLong(args[5]) : System.currentTimeMillis();
      System.out.println(new PasswordChangeReferral(args[1], Boolean.parseBoolean(args[2]), args[3], time, args[4]).getReferralQueryString());
    } else {
      try {
        new PasswordChangeReferral(request(args[1])).validate(args[2], Long.parseLong(args[3]), TimeUnit.SECONDS);
        System.out.println("valid");
      } catch (final Exception e) {
        System.out.println(e);
      }
    }
  }

  /**
   * Plays the servlet container's part: a request whose parameters are those of the query string.
   */
  static HttpServletRequest request(final String queryString) throws Exception {
    final Map<String, String> parameters = new HashMap<String, String>();
    for (final String pair : queryString.split("&")) {
      final String[] nameAndValue = pair.split("=", 2);
      parameters.put(URLDecoder.decode(nameAndValue[0], "UTF-8"), nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], "UTF-8") : "");
    }
    return (HttpServletRequest) Proxy.newProxyInstance(ReferralExample.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
        (proxy, method, methodArgs) -> "getParameter".equals(method.getName()) ? parameters.get(methodArgs[0]) : null);
  }
}
