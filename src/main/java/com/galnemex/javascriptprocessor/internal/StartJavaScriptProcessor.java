/*
 * Starts the JavaScript processor as an HTTPS server. main loads the properties file named by a
 * system property and builds the ServerContext from it. It then configures the embedded QAHTTPd
 * server with request limits, a TLS port, sessions, Processlet class paths, path rewrites,
 * AccessFilter with /login as its redirect target, and WebSocket limits. Finally it starts the
 * server, stores the ServerContext in the server's shared map and blocks until the server ends.
 * The TLS certificate is self-signed and generated with a new random password on every start, and
 * any startup failure is printed as a stack trace before main returns.
 */
package com.galnemex.javascriptprocessor.internal;

import com.dkfqa.qahttpd.HTTPdCircularMemoryLogAdapter;
import com.dkfqa.qahttpd.HTTPdCombinedLogAdapter;
import com.dkfqa.qahttpd.HTTPdCryptoLib;
import com.dkfqa.qahttpd.HTTPdLogAdapter;
import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.dkfqa.qahttpd.QAHTTPd;
import com.dkfqa.qahttpd.QAHTTPdProperties;
import com.galnemex.javascriptprocessor.cryptolib.X509SelfSignedServerCert;
import com.galnemex.javascriptprocessor.executor.StaticRhinoLib;
import com.galnemex.javascriptprocessor.product.Lib;
import com.galnemex.tools.lib.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.Properties;

import javax.net.ssl.SSLServerSocketFactory;

public class StartJavaScriptProcessor
  {
  public static void main(String[] args)
    {
    try
      {
      System.setProperty("dnsjava.noDefaultDnsServers","true"); // Prevent dnsjava from using the system's default DNS servers
      System.out.println("JavaScript Processor V" + ProductSettings.PRODUCT_VERSION);
      // maxMemory is in bytes, and the integer division by 1024*1024 gives whole megabytes; for
      // example 4294967296 bytes prints 4096 MB.
      System.out.println("Max. Java Memory = " + (Runtime.getRuntime().maxMemory() / (1024*1024)) + " MB");
      Properties javaScriptProcessorProperties = StartJavaScriptProcessor.loadJavaScriptProcessorProperties();
      // Built before any server setup, so a bad setting or an internal data directory that cannot
      // be created ends startup before the port is opened.
      ServerContext serverContext = new ServerContext(javaScriptProcessorProperties);
      StaticRhinoLib.initialize();

      // Initialize QAHTTPd
      QAHTTPdProperties qahttpdProperties = new QAHTTPdProperties();
      // Keys read with a default, like MaxHttpRequestSize at 100000, may be omitted. Keys read
      // without one, such as HttpsPort and the WebSocket limits below, must be present, because
      // parsing null throws NumberFormatException and startup ends in the catch block.
      qahttpdProperties.setSecurityMaxRequestSize(Long.parseLong(javaScriptProcessorProperties.getProperty("MaxHttpRequestSize","100000")));
      qahttpdProperties.setStaticContentMaxAgeSeconds(Integer.parseInt(javaScriptProcessorProperties.getProperty("StaticContentMaxAgeTime","3600"))); // Default 1 hour
      qahttpdProperties.setSecurityIpBlacklistBlockTime(Integer.parseInt(javaScriptProcessorProperties.getProperty("SecurityIpBlacklistBlockTime","1800"))); // Default 30 min
      qahttpdProperties.setLogAdapterClass("com.dkfqa.qahttpd.HTTPdCombinedLogAdapter"); // Used to add additional text log adapter to memory log adapter
      qahttpdProperties.setServerName("JavaScript Processor");

      // Both values are null when their keys are absent; they go unchanged to the certificate
      // generator, and the CN also becomes the server DNS name.
      String httpsCertificateCN = javaScriptProcessorProperties.getProperty("HttpsCertificateCN");
      String httpsCertificateIP = javaScriptProcessorProperties.getProperty("HttpsCertificateIP");
      qahttpdProperties.setServerDNSName(httpsCertificateCN);

      X509SelfSignedServerCert x509SelfSignedServerCert = new X509SelfSignedServerCert();
      x509SelfSignedServerCert.generate(httpsCertificateCN, httpsCertificateIP);
      // One 16-character random string protects both the keystore and its key; it is kept only in
      // memory, which is enough because the keystore is regenerated on every start.
      String randomCertAndKeystorePassword = Lib.generateRandomString(16);
      KeyStore httpsServerCertKeystore = x509SelfSignedServerCert.getKeyStore(randomCertAndKeystorePassword);
      System.out.println("X509 TLS server certificate generated for CN = " + httpsCertificateCN);

      // Create SSLServerSocketFactory and add TLS IPConnectionAdapter for the port
      int httpsServerPort = Integer.parseInt(javaScriptProcessorProperties.getProperty("HttpsPort"));
      // Uses the same password that created the in-memory keystore.
      SSLServerSocketFactory sslServerSocketFactory = HTTPdCryptoLib.getSSLServerSocketFactory("TLS", httpsServerCertKeystore, randomCertAndKeystorePassword);
      qahttpdProperties.addIpPortAdapter("com.galnemex.javascriptprocessor.internal.TLSConnectionAdapter", sslServerSocketFactory, null, httpsServerPort, httpsServerPort);

      // Only authenticated sessions exist, identified by the cookie named below; AccessFilter
      // checks for one with hasAuthenticatedSession.
      qahttpdProperties.setEnableAnonymousSessions(false);
      qahttpdProperties.setEnableAuthenticatedSessions(true);
      qahttpdProperties.setAuthenticatedSessionCookieName("JavaScriptProcessorAuthSessionId");

      // Add Processlets
      qahttpdProperties.addLoadableClassPath("com/galnemex/javascriptprocessor/api/*"); // API Processlets used by Public API and Browser API
      // The browser API, public API and htdocs packages become loadable only when
      // BrowserApiEnabled is true, while the api package above is always loadable.
      if (serverContext.isBrowserApiEnabled())
        {
        qahttpdProperties.addLoadableClassPath("com/galnemex/javascriptprocessor/browserapi/*"); // Browser API Processlets
        qahttpdProperties.addLoadableClassPath("com/galnemex/javascriptprocessor/publicapi/*"); // Public API Processlets
        qahttpdProperties.addLoadableClassPath("com/galnemex/javascriptprocessor/htdocs/*");    // Login and product HTML/Java webpages for JavaScript Processor (when BrowserApi is true)
        }

      // Route /api requests to the ApiProcesslet
      qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/api", "/com/galnemex/javascriptprocessor/api/ApiProcesslet");

      // Add htdocs webpath remappings, short paths without '/com/galnemex/javascriptprocessor' prefix
      qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/favicon.ico", "/com/galnemex/javascriptprocessor/htdocs/favicon.ico");
      qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/login", "/com/galnemex/javascriptprocessor/htdocs/login.html");
      // The rewrite targets under htdocs/product/ match one of AccessFilter's restricted path
      // prefixes; the rewrites are registered whether or not htdocs is loadable.
      qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/", "/com/galnemex/javascriptprocessor/htdocs/product/main.html");
      qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/test-processor", "/com/galnemex/javascriptprocessor/htdocs/product/testProcessor.html");
      qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/internal-log", "/com/galnemex/javascriptprocessor/htdocs/product/internalLog.html");
      qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/about", "/com/galnemex/javascriptprocessor/htdocs/product/about.html");
      qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/keypair", "/com/galnemex/javascriptprocessor/htdocs/product/keyPairGenerator.html");

      // Add Filters
      qahttpdProperties.addRequestFilter("com.galnemex.javascriptprocessor.internal.AccessFilter", new String[]{"/login"}, "Access Filter"); // parameter 2 nails down the login-page

      // Set QAHTTPdWebSocket parameters
      qahttpdProperties.setMaxWebSocketConnectTimeSeconds(Integer.parseInt(javaScriptProcessorProperties.getProperty("MaxWebSocketConnectTimeSeconds")));
      // These limits, like the connect time above, have no default and must be set in the
      // properties file.
      qahttpdProperties.setSecurityMaxInboundWebSocketTrafficPerConnection(Long.parseLong(javaScriptProcessorProperties.getProperty("MaxInboundWebSocketTrafficPerConnection")));
      qahttpdProperties.setSecurityMaxInboundWebSocketPayloadLengthPerFrame(Long.parseLong(javaScriptProcessorProperties.getProperty("MaxInboundWebSocketPayloadPerFrame")));
      qahttpdProperties.setSecurityMaxInboundWebSocketFramesPerIpTimeFrame(Integer.parseInt(javaScriptProcessorProperties.getProperty("MaxInboundWebSocketFramesPerIPTimeFrame")));
      qahttpdProperties.setSecurityMaxInboundWebSocketFramesPerIpLimit(Integer.parseInt(javaScriptProcessorProperties.getProperty("MaxInboundWebSocketFramesPerIPLimit")));

      // Rewrite paths for Amcharts export plugin libs
      qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/com/dkfqa/qahttpd/demo/amcharts/plugins/export/libs/fabric.js/fabric.min.js", "/com/dkfqa/qahttpd/demo/amcharts/plugins/export/libs/fabric/js/fabric.min.js");
      qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/com/dkfqa/qahttpd/demo/amcharts/plugins/export/libs/FileSaver.js/FileSaver.min.js", "/com/dkfqa/qahttpd/demo/amcharts/plugins/export/libs/FileSaver/js/FileSaver.min.js");

      // The cast below relies on getLogAdapter returning an instance of the combined adapter class
      // set with setLogAdapterClass.
      QAHTTPd qahttpd = new QAHTTPd(qahttpdProperties);

      // Configure logging: the combined log adapter writes to stdout and to a circular memory log
      HTTPdCombinedLogAdapter combinedLogAdapter = (HTTPdCombinedLogAdapter)qahttpdProperties.getLogAdapter();
      HTTPdLogAdapter stdoutLogAdapter = new HTTPdLogAdapter();
      combinedLogAdapter.addLogAdapter(stdoutLogAdapter);

      HTTPdCircularMemoryLogAdapter circularMemoryLogAdapter = new HTTPdCircularMemoryLogAdapter();
      combinedLogAdapter.addLogAdapter(circularMemoryLogAdapter);

      // Makes the memory log reachable through getMemoryLogAdapter.
      serverContext.setMemoryLogAdapter(circularMemoryLogAdapter);
      combinedLogAdapter.setLogLevel(HTTPdLogAdapterInterface.stringToLogLevel(javaScriptProcessorProperties.getProperty("LogLevel")));
      combinedLogAdapter.message(7, "Time Zone = " + Utils.getCurrentTimeZoneAsString());
      combinedLogAdapter.message(7, "JavaScript Processor Version " + ProductSettings.PRODUCT_VERSION);

      // start returns before startup is known to be complete, so the loop below polls
      // isStartCompleted.
      qahttpd.start();
      // The server context is stored in ServerContext before ServerContext is put into the map, so
      // any handler that finds it there can already call getLogAdapter; the key matches the lookup
      // in AccessFilter.
      serverContext.setHttpdContext(qahttpd.getHttpdContext());
      qahttpd.getHttpdContext().getHashMap().putObject("ServerContext", serverContext); // Shared with request filters and Processlets
      // Polls once per second and throws when the counter passes 60, which happens after the 61st
      // sleep, about 61 seconds; the exception is handled by the catch block below.
      int waitCount = 0;
      while (!qahttpd.isStartCompleted())
        {
        Thread.sleep(1000);
        waitCount++;
        if (waitCount > 60)
          throw new RuntimeException("QAHTTPd not started");
        }

      // Ready
      qahttpd.join();
      return;
      }
    catch(Throwable tr)
      {
      // Every startup failure ends here, including a missing numeric key and the start timeout,
      // and main then returns without calling System.exit.
      tr.printStackTrace();
      }
    }


  /**
   * Returns the loaded properties, or ends the JVM with status 1 when the system property is
   * missing, the file does not exist or the file cannot be read.
   */
  private static Properties loadJavaScriptProcessorProperties()
    {
    String propertiesFile= System.getProperty("javaScriptProcessorProperties");
    if (propertiesFile == null)
      {
      System.out.println("Fatal error: Missing java startup argument -DjavaScriptProcessorProperties=<path to properties-file>");
      System.exit(1);
      }
    File f = new File(propertiesFile);
    if (!f.exists())
      {
      System.out.println("Fatal error: JavaScript Processor properties-file " + propertiesFile + " does not exists, set valid value with -DjavaScriptProcessorProperties=<path to properties-file>");
      System.exit(1);
      }
    try
      {
      Properties properties = new Properties();
      FileInputStream fin = new FileInputStream(f);
      // load from an InputStream decodes ISO 8859-1, so other characters must be written as
      // Unicode escapes.
      properties.load(fin);
      fin.close();

      // Apply all system properties starting with 'javax.'
      final String PREFIX = "javax.";
      String key;
      for (Enumeration en = properties.keys(); en.hasMoreElements(); )
        {
        // Only maintain keys starting with "javax."
        key = (String)en.nextElement();
        // Each javax. key is copied into the JVM system properties, for example a
        // javax.net.ssl.trustStore entry, before the certificate and TLS setup in main run; only
        // the key is printed, never its value.
        if (key.startsWith(PREFIX))
          {
          String value = properties.getProperty(key);
          System.setProperty(key,value);
          System.out.println("System Property " + key + " defined");
          }
        }
      return properties;
      }
    catch(IOException ie)
      {
      System.out.println("Fatal error: JavaScript Processor properties-file " + propertiesFile + " cannot be read or loaded, set valid value with -DjavaScriptProcessorProperties=<path to properties-file>");
      ie.printStackTrace();
      System.exit(1);
      // Needed only so that every path of the catch block ends in a return or a throw, as the
      // compiler requires.
      throw new RuntimeException("Fatal internal error in loadJavaScriptProcessorProperties()"); // Not reached, System.exit() does not return
      }
    }

  }
