package org.chromium.net.apihelpers;

import org.chromium.net.UrlResponseInfo;

public class RedirectHandlers {
  /**
   * Private, so handlers are only obtained from the static factories.
   */
  private RedirectHandlers() {}

  // Redirect handler that always follows redirects.
  public static RedirectHandler alwaysFollow() {
    return (UrlResponseInfo info, String newRedirect) -> true;
  }

  // Redirect handler that never follows redirects.
  public static RedirectHandler neverFollow() {
    return (UrlResponseInfo info, String newRedirect) -> false;
  }

}
