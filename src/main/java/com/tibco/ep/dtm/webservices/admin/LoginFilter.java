/*
 * Servlet filter that blocks admin requests without a logged-in session while an authentication
 * realm is set, and lets every request through when the admin realm is the OIDC realm. Login and
 * logout handlers add and remove session ids in a shared static set. doFilter checks the
 * JSESSIONID cookie value against that set, with any suffix after the first '.' removed. The OIDC
 * check reads the web server configuration in a transaction on first use and caches the answer.
 */
package com.tibco.ep.dtm.webservices.admin;

import com.kabira.platform.LockMode;
import com.kabira.platform.Transaction;
import com.tibco.ep.dtm.webserver.delegate.WebServer;
import com.tibco.ep.dtm.webservices.admin.model.response.AdminErrorResponse;
import com.tibco.ep.dtm.webservices.admin.model.response.IAdminResponse;
import com.tibco.ep.dtm.webservices.admin.util.AdminWebServiceConstants;
import com.tibco.ep.dtm.webservices.admin.util.AdminWebServiceMessageBundle;
import com.tibco.ep.dtm.webservices.admin.util.AdminWebServiceUtils;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

/**
 * The filter used to verify if the user is logged in.
 * Requests are passed through unchecked when the admin realm is the OIDC realm.
 */
public class LoginFilter implements Filter {
  /**
   * Null until the first isOIDCRealm call sets it; nothing shown resets it, so the cached answer
   * holds for the rest of the process.
   */
  private static AtomicBoolean IS_OIDC_REALM;
  /**
   * Holds bare session ids with no suffix, so lookups must strip the cookie suffix first; a
   * concurrent set because login, logout and filtering run on different request threads.
   */
  private static final ConcurrentSkipListSet<String> VALID_COOKIE_SET = new ConcurrentSkipListSet<>();

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    if (isOIDCRealm()) {
      chain.doFilter(request, response);
      return;
    }
    HttpServletRequest httpRequest = (HttpServletRequest) request;
    // The decoded path within the context, without path parameters, so only the login endpoint
    // itself matches, and not a path that merely ends with its segment.
    String requestPath = httpRequest.getServletPath() + Objects.toString(httpRequest.getPathInfo(), "");

    // A request is rejected only when a realm is set, the path is not the login endpoint, and
    // there are no cookies, no JSESSIONID cookie, or no JSESSIONID cookie with a registered value.
    // The login path is exempt so that a client can get a session before it has one.
    if (AdminContextListener.getRealmName().isPresent() && !requestPath.equals(
        AdminWebServiceConstants.CONTEXT_VERSION_NUMBER_V1 + AdminWebServiceConstants.CONTEXT_LOGIN) && (
        httpRequest.getCookies() == null || Stream.of(httpRequest.getCookies())
            .noneMatch(cookie -> cookie.getName().equals("JSESSIONID")) || !containsValidJSessionId(httpRequest))) {
      generateErrorResponse(response);
    } else {
      chain.doFilter(request, response);
    }
  }

  private boolean containsValidJSessionId(HttpServletRequest request) {
    boolean isJsessionCookieFound = false;
    // When there are several JSESSIONID cookies, one non-empty registered value is enough to
    // accept the request.
    for (Cookie cookie : request.getCookies()) {
      if (cookie.getName().equals("JSESSIONID")) {
        isJsessionCookieFound = true;
        if (!cookie.getValue().isEmpty() && containsValidSession(cookie.getValue())) {
          return true;
        }
      }
    }
    // doFilter has already checked that a JSESSIONID cookie exists, so on that path this returns
    // false.
    return !isJsessionCookieFound;
  }

  private boolean isOIDCRealm() {
    if (IS_OIDC_REALM == null) {
      new Transaction("get authentication realm type") {
        @Override
        protected void run() {
          WebServer webServer = WebServer.getWebServer(AdminWebServiceConstants.NODE_SERVICE_NAME, LockMode.READLOCK);
          // A realm map without an "admin" entry does not name the OIDC realm for admin.
          if (webServer.getOIDCRealmName().isPresent() && webServer.getOIDCRealmName().get()
              .equals(webServer.getWebServiceAuthenticationRealmMap().get("admin")))
            IS_OIDC_REALM = new AtomicBoolean(true);
          else {
            IS_OIDC_REALM = new AtomicBoolean(false);
          }
        }
      }.execute();
    }
    return IS_OIDC_REALM.get();
  }

  /**
   * The JSON error text goes in as the sendError message, with status 400.
   */
  private void generateErrorResponse(ServletResponse response) throws IOException {
    IAdminResponse adminErrorResponse = new AdminErrorResponse(Response.Status.BAD_REQUEST,
        AdminWebServiceMessageBundle.USER_NOT_LOGIN);
    response.setContentType("application/json");
    ((HttpServletResponse) response)
        .sendError(Response.Status.BAD_REQUEST.getStatusCode(), AdminWebServiceUtils.toJsonString(adminErrorResponse));
  }

  @Override
  public void init(FilterConfig filterConfig) {
  }

  @Override
  public void destroy() {
  }

  public static void addValidSession(String validSession) {
    VALID_COOKIE_SET.add(validSession);
  }

  public static void removeInvalidSession(String invalidSession) {
    // The assertion runs only when assertions are enabled; otherwise removing an id that is not in
    // the set does nothing.
    assert VALID_COOKIE_SET.contains(invalidSession);
    VALID_COOKIE_SET.remove(invalidSession);
  }

  private boolean containsValidSession(String jSession) {
    // The cookie value may carry a node suffix after the first '.'
    int suffixIndex = jSession.indexOf(".");
    // For example, "abc.node1" becomes "abc", and "abc" with no '.' stays "abc".
    String session = suffixIndex < 0 ? jSession : jSession.substring(0, suffixIndex);
    return VALID_COOKIE_SET.contains(session);
  }
}
