package com.galnemex.javascriptprocessor.internal;

import com.dkfqa.qahttpd.HTTPdAbstractRequestFilter;
import com.dkfqa.qahttpd.HTTPdConnection;
import com.dkfqa.qahttpd.HTTPdRequest;
import com.dkfqa.qahttpd.HTTPdResponse;
import com.dkfqa.qahttpd.QAHTTPdContext;

/**
 * Redirects requests without an authenticated session away from restricted path prefixes, but only
 * while the auth token is enabled. All other requests pass unchanged.
 */
public class AccessFilter extends HTTPdAbstractRequestFilter
  {
  private static final String[] WEB_BROWSER_RESTRICTED_PATHS_PREFIX =
      new String[]
        {
        "/com/dkfqa/qahttpd/",                        // The QAHTTPd Admin Console must require authentication also when loaded from BrowserAPI
        "/com/galnemex/javascriptprocessor/htdocs/product/", // JavaScriptProcessor product web applications main.html, keyPairGenerator.html and testProcessor.html
        "/com/galnemex/javascriptprocessor/browserapi/"      // Browser API Processlets
        };

  @Override
  public void filterRequest(HTTPdConnection connection, HTTPdRequest req, QAHTTPdContext httpdContext, String[] configurationArgs)
    {
    // The cast needs the "ServerContext" entry that startup puts into the shared hash map.
    ServerContext serverContext = (ServerContext)httpdContext.getHashMap().getObject("ServerContext");
    if (!serverContext.isAuthTokenEnabled())
      return; // AuthToken not enabled, bail out.

    // Check if requested path is restricted for unauthenticated requests
    if (AccessFilter.isWebBrowserRestrictedPath(req.getPath()))
      {
      if (!req.getRequestHeader().hasAuthenticatedSession())
        {
        // Redirect to login-page
        HTTPdResponse abortResponse = new HTTPdResponse(req, connection, httpdContext);
        // A 307 keeps the original method and body on the redirected request.
        abortResponse.setStatusCode(307);
        // configurationArgs[0] must be present. Startup passes "/login" here.
        abortResponse.getResponseHeader().addHeaderField("Location",configurationArgs[0]); // configurationArgs[0] = login path
        this.setAbortRequest(abortResponse);
        return;
        }
      }
    }

  private static boolean isWebBrowserRestrictedPath(String requestPath)
    {
    for (String restrictedPathPrefix : WEB_BROWSER_RESTRICTED_PATHS_PREFIX)
      {
      // This is a plain, case-sensitive prefix test, so "/com/dkfqa/qahttpd" without its trailing
      // slash does not match.
      if (requestPath.startsWith(restrictedPathPrefix))
        return true;
      }
    return false;
    }
  }
