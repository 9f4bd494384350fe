/*
 * Reads the processor's configuration once, in the constructor, into final fields that the getters
 * return. It also resolves the authentication token from either the AuthTokenValue property or a
 * token file in the internal data directory. The server context and the circular memory log are
 * filled in later by the startup code through package-private setters, so getters that depend on
 * them work only after those calls. The instance is shared with request filters and Processlets
 * through the server context's map under the key ServerContext.
 */
package com.galnemex.javascriptprocessor.internal;

import com.dkfqa.qahttpd.HTTPdCircularMemoryLogAdapter;
import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.javascriptprocessor.product.Lib;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

public class ServerContext
  {
  private final Properties javaScriptProcessorProperties;

  /**
   * Stays null until setHttpdContext is called after the server has started; getLogAdapter
   * dereferences it and so needs that call first.
   */
  private QAHTTPdContext httpdContext = null;
  private HTTPdCircularMemoryLogAdapter circularMemoryLogAdapter = null;

  private final boolean authTokenEnabled;
  private static final String AUTH_TOKEN_FILE_NAME = "authToken.dat";
  /**
   * Stays empty while the auth token is disabled; otherwise it is set once in the constructor from
   * the property, the token file or a newly generated value.
   */
  private String authTokenValue = "";

  private final boolean browserApiEnabled;

  private final boolean signedApiCallsRequired;           // Whether public API calls must be signed, using signedApiCallsPublicKeyB64
  private final String signedApiCallsPublicKeyB64;        // PEM as Base64

  private final long javaScriptAbortProcessingTimeout;    // In seconds
  private final boolean javaScriptHTTPClientEnabled;
  private final int javaScriptHTTPClientMaxConcurrentInstances;
  private final long javaScriptHTTPClientMaxStoredResponseContentSize;
  private final boolean javaScriptStartOsProcessesEnabled;
  private final int javaScriptStartOsProcessesMaxInstances;
  private final boolean javaScriptStartOsProcessesAsDaemonEnabled;
  private final boolean logConsoleToStdout;


  /**
   * Each numeric setting is parsed with its default in place, and a non-numeric value makes
   * parseLong or parseInt throw NumberFormatException out of the constructor. The
   * InternalDataDirectory property must be set, because the token file path is built from that
   * directory, which is created if it is absent.
   */
  public ServerContext(Properties javaScriptProcessorProperties)
      throws IOException
    {
    this.javaScriptProcessorProperties = javaScriptProcessorProperties;
    this.javaScriptAbortProcessingTimeout = Long.parseLong(javaScriptProcessorProperties.getProperty("JavaScriptAbortProcessingTimeoutSeconds","25"));
    // These boolean flags match only the exact lowercase string true, with no trimming, so TRUE or
    // true with a trailing space leaves the feature disabled.
    this.javaScriptHTTPClientEnabled = javaScriptProcessorProperties.getProperty("JavaScriptHTTPClientEnabled","false").compareTo("true") == 0;
    this.javaScriptHTTPClientMaxConcurrentInstances = Integer.parseInt(javaScriptProcessorProperties.getProperty("JavaScriptHTTPClientMaxConcurrentInstances","4"));
    this.javaScriptHTTPClientMaxStoredResponseContentSize = Long.parseLong(javaScriptProcessorProperties.getProperty("JavaScriptHTTPClientMaxStoredResponseContentSize","10000000"));
    this.javaScriptStartOsProcessesEnabled = javaScriptProcessorProperties.getProperty("JavaScriptStartOsProcessesEnabled","false").compareTo("true") == 0;
    this.javaScriptStartOsProcessesMaxInstances = Integer.parseInt(javaScriptProcessorProperties.getProperty("JavaScriptStartOsProcessesMaxInstances","3"));
    this.javaScriptStartOsProcessesAsDaemonEnabled = javaScriptProcessorProperties.getProperty("JavaScriptStartOsProcessesAsDaemonEnabled","false").compareTo("true") == 0;
    this.logConsoleToStdout = javaScriptProcessorProperties.getProperty("LogConsoleToStdout","false").compareTo("true") == 0;

    // Unlike the other flags, AuthTokenEnabled is trimmed and compared case-insensitively, so TRUE
    // and true with surrounding spaces both enable it; an absent key yields an empty string and
    // disables it.
    String authTokenEnabledStr = javaScriptProcessorProperties.getProperty("AuthTokenEnabled", "").trim();
    this.authTokenEnabled = authTokenEnabledStr.equalsIgnoreCase("true");
    System.out.println("AuthTokenEnabled = " + this.authTokenEnabled);

    // BrowserApiEnabled is trimmed but still compared case-sensitively.
    this.browserApiEnabled = javaScriptProcessorProperties.getProperty("BrowserApiEnabled","false").trim().compareTo("true") == 0;
    System.out.println("BrowserApiEnabled = " + this.browserApiEnabled);

    this.signedApiCallsRequired = javaScriptProcessorProperties.getProperty("SignedApiCallsRequired","false").compareTo("true") == 0;
    // Trimmed and kept even when SignedApiCallsRequired is false; an absent key gives an empty
    // string.
    this.signedApiCallsPublicKeyB64 = javaScriptProcessorProperties.getProperty("SignedApiCallsPublicKeyB64","").trim();
    System.out.println("SignedApiCallsRequired = " + this.signedApiCallsRequired);

    // The path is resolved before the flag is tested because every branch uses it: the file branch
    // reads or creates the file, and the other two branches delete any existing file.
    File authTokenFile = new File(InternalDataLib.getInternalDataDirectory(javaScriptProcessorProperties).getCanonicalPath() + File.separator + ServerContext.AUTH_TOKEN_FILE_NAME);
    if (this.authTokenEnabled)
      {
      // A non-empty AuthTokenValue property takes priority over the file.
      String authTokenValueProperty = javaScriptProcessorProperties.getProperty("AuthTokenValue","").trim();
      if (authTokenValueProperty.length() == 0)
        {
        // Token defined with file
        if (authTokenFile.exists())
          {
          // Once the file exists, the same token is read back on each start instead of being
          // regenerated.
          List<String> lines = FileUtils.readLines(authTokenFile, StandardCharsets.UTF_8);
          this.authTokenValue = lines.get(0); // Token value is the first line only
          }
        else
          {
          // Create token file
          this.authTokenValue = Lib.generateRandomString(14);
          // Writing the new 14-character value lets the next start reuse it through the branch
          // above.
          FileUtils.writeStringToFile(authTokenFile, this.authTokenValue, StandardCharsets.UTF_8);
          }
        // The file-based token is printed in clear to stdout, while the property-based one below
        // is masked.
        System.out.println("AuthTokenValue = " + this.authTokenValue);
        }
      else
        {
        // Token defined with configuration-file
        this.authTokenValue = authTokenValueProperty; // from javaScriptProcessorProperties.getProperty("AuthTokenValue")
        // A leftover token file is removed, so clearing the property later leads to a newly
        // generated token rather than an old one.
        if (authTokenFile.exists())
          authTokenFile.delete();
        System.out.println("AuthTokenValue = ********");
        }
      }
    else
      {
      // With the token disabled the file is removed too, so enabling it again without a property
      // generates a fresh token.
      if (authTokenFile.exists())
        authTokenFile.delete();
      }
    }

  public Properties getJavaScriptProcessorProperties()
    {
    return this.javaScriptProcessorProperties;
    }

  public long getJavaScriptAbortProcessingTimeout()
    {
    return this.javaScriptAbortProcessingTimeout;
    }

  public boolean isJavaScriptHTTPClientEnabled()
    {
    return this.javaScriptHTTPClientEnabled;
    }

  public int getJavaScriptHTTPClientMaxConcurrentInstances()
    {
    return this.javaScriptHTTPClientMaxConcurrentInstances;
    }

  public long getJavaScriptHTTPClientMaxStoredResponseContentSize()
    {
    return this.javaScriptHTTPClientMaxStoredResponseContentSize;
    }

  public boolean isJavaScriptStartOsProcessesEnabled()
    {
    return this.javaScriptStartOsProcessesEnabled;
    }

  public int getJavaScriptStartOsProcessesMaxInstances()
    {
    return this.javaScriptStartOsProcessesMaxInstances;
    }

  public boolean isJavaScriptStartOsProcessesAsDaemonEnabled()
    {
    return this.javaScriptStartOsProcessesAsDaemonEnabled;
    }

  public boolean isLogConsoleToStdout()
    {
    return this.logConsoleToStdout;
    }

  /**
   * Called by the startup code right after the server starts and before this object is stored in
   * the server context's map.
   */
  void setHttpdContext(QAHTTPdContext httpdContext)
    {
    this.httpdContext = httpdContext;
    }

  public QAHTTPdContext getHttpdContext()
    {
    return this.httpdContext;
    }

  /**
   * Delegates to the server context, so it throws NullPointerException if called before
   * setHttpdContext.
   */
  public HTTPdLogAdapterInterface getLogAdapter()
    {
    return this.httpdContext.getLogAdapter();
    }

  /**
   * Called by the startup code before the server starts; getMemoryLogAdapter returns null until
   * then.
   */
  void setMemoryLogAdapter(HTTPdCircularMemoryLogAdapter circularMemoryLogAdapter)
    {
    this.circularMemoryLogAdapter = circularMemoryLogAdapter;
    }

  public HTTPdCircularMemoryLogAdapter getMemoryLogAdapter()
    {
    return circularMemoryLogAdapter;
    }

  public boolean isAuthTokenEnabled()
    {
    return authTokenEnabled;
    }

  /**
   * Returns an empty string when the auth token is disabled.
   */
  public String getAuthTokenValue()
    {
    return authTokenValue;
    }

  public boolean isBrowserApiEnabled()
    {
    return browserApiEnabled;
    }

  public boolean isSignedApiCallsRequired()
    {
    return signedApiCallsRequired;
    }

  public String getSignedApiCallsPublicKeyB64()
    {
    return signedApiCallsPublicKeyB64;
    }

  }
