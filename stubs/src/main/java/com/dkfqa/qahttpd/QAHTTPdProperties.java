// Stand-in for the QAHTTPd web server library (not served by any registry): the server's settings.
package com.dkfqa.qahttpd;

import java.util.ArrayList;
import java.util.List;

import javax.net.ServerSocketFactory;

/**
 * Keeps every setting. The security and WebSocket limits are stored and read back; this stand-in
 * does not enforce them.
 */
public class QAHTTPdProperties {

	record IpPortAdapter(String adapterClassName, ServerSocketFactory serverSocketFactory, String ipAddress, int port, int advertisedPort) {
	}

	record RequestFilter(String filterClassName, String[] configurationArgs, String filterName) {
	}

	private long securityMaxRequestSize;
	private int staticContentMaxAgeSeconds;
	private int securityIpBlacklistBlockTime;
	private String logAdapterClass = HTTPdLogAdapter.class.getName();
	private HTTPdLogAdapterInterface logAdapter = null;
	private String serverName;
	private String serverDNSName;
	private boolean enableAnonymousSessions;
	private boolean enableAuthenticatedSessions;
	private String authenticatedSessionCookieName;
	private int maxWebSocketConnectTimeSeconds;
	private long securityMaxInboundWebSocketTrafficPerConnection;
	private long securityMaxInboundWebSocketPayloadLengthPerFrame;
	private int securityMaxInboundWebSocketFramesPerIpTimeFrame;
	private int securityMaxInboundWebSocketFramesPerIpLimit;
	private final List<IpPortAdapter> ipPortAdapters = new ArrayList<IpPortAdapter>();
	private final List<String> loadableClassPaths = new ArrayList<String>();
	private final List<RequestFilter> requestFilters = new ArrayList<RequestFilter>();
	private final HTTPdRequestPathRewriteMap requestPathRewriteMap = new HTTPdRequestPathRewriteMap();

	public void setSecurityMaxRequestSize(long securityMaxRequestSize) {
		this.securityMaxRequestSize = securityMaxRequestSize;
	}

	public void setStaticContentMaxAgeSeconds(int staticContentMaxAgeSeconds) {
		this.staticContentMaxAgeSeconds = staticContentMaxAgeSeconds;
	}

	int getStaticContentMaxAgeSeconds() {
		return staticContentMaxAgeSeconds;
	}

	public void setSecurityIpBlacklistBlockTime(int securityIpBlacklistBlockTime) {
		this.securityIpBlacklistBlockTime = securityIpBlacklistBlockTime;
	}

	/**
	 * The class of the adapter that getLogAdapter returns.
	 */
	public void setLogAdapterClass(String logAdapterClass) {
		this.logAdapterClass = logAdapterClass;
	}

	/**
	 * The one log adapter of the server, made from the class set by setLogAdapterClass on first use.
	 */
	public synchronized HTTPdLogAdapterInterface getLogAdapter() {
		if (logAdapter == null) {
			try {
				logAdapter = (HTTPdLogAdapterInterface) Class.forName(logAdapterClass).getConstructor().newInstance();
			}
			catch (ReflectiveOperationException ex) {
				throw new IllegalStateException("Log adapter class " + logAdapterClass + " cannot be created", ex);
			}
		}
		return logAdapter;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	String getServerName() {
		return serverName;
	}

	public void setServerDNSName(String serverDNSName) {
		this.serverDNSName = serverDNSName;
	}

	/**
	 * Listen on a port through a connection adapter class, made from the server socket factory.
	 * A null ipAddress listens on all local addresses.
	 */
	public void addIpPortAdapter(String adapterClassName, ServerSocketFactory serverSocketFactory, String ipAddress, int port, int advertisedPort) {
		ipPortAdapters.add(new IpPortAdapter(adapterClassName, serverSocketFactory, ipAddress, port, advertisedPort));
	}

	List<IpPortAdapter> getIpPortAdapters() {
		return ipPortAdapters;
	}

	public void setEnableAnonymousSessions(boolean enableAnonymousSessions) {
		this.enableAnonymousSessions = enableAnonymousSessions;
	}

	public void setEnableAuthenticatedSessions(boolean enableAuthenticatedSessions) {
		this.enableAuthenticatedSessions = enableAuthenticatedSessions;
	}

	public void setAuthenticatedSessionCookieName(String authenticatedSessionCookieName) {
		this.authenticatedSessionCookieName = authenticatedSessionCookieName;
	}

	String getAuthenticatedSessionCookieName() {
		return authenticatedSessionCookieName;
	}

	/**
	 * A class path such as "com/example/web/*": classes and resources below it are served.
	 */
	public void addLoadableClassPath(String loadableClassPath) {
		loadableClassPaths.add(loadableClassPath.endsWith("*") ? loadableClassPath.substring(0, loadableClassPath.length() - 1) : loadableClassPath);
	}

	List<String> getLoadableClassPaths() {
		return loadableClassPaths;
	}

	public HTTPdRequestPathRewriteMap getRequestPathRewriteMap() {
		return requestPathRewriteMap;
	}

	/**
	 * A filter class run before each request, with its configuration arguments.
	 */
	public void addRequestFilter(String filterClassName, String[] configurationArgs, String filterName) {
		requestFilters.add(new RequestFilter(filterClassName, configurationArgs, filterName));
	}

	List<RequestFilter> getRequestFilters() {
		return requestFilters;
	}

	public int getMaxWebSocketConnectTimeSeconds() {
		return maxWebSocketConnectTimeSeconds;
	}

	public void setMaxWebSocketConnectTimeSeconds(int maxWebSocketConnectTimeSeconds) {
		this.maxWebSocketConnectTimeSeconds = maxWebSocketConnectTimeSeconds;
	}

	public long getSecurityMaxInboundWebSocketTrafficPerConnection() {
		return securityMaxInboundWebSocketTrafficPerConnection;
	}

	public void setSecurityMaxInboundWebSocketTrafficPerConnection(long securityMaxInboundWebSocketTrafficPerConnection) {
		this.securityMaxInboundWebSocketTrafficPerConnection = securityMaxInboundWebSocketTrafficPerConnection;
	}

	public long getSecurityMaxInboundWebSocketPayloadLengthPerFrame() {
		return securityMaxInboundWebSocketPayloadLengthPerFrame;
	}

	public void setSecurityMaxInboundWebSocketPayloadLengthPerFrame(long securityMaxInboundWebSocketPayloadLengthPerFrame) {
		this.securityMaxInboundWebSocketPayloadLengthPerFrame = securityMaxInboundWebSocketPayloadLengthPerFrame;
	}

	public int getSecurityMaxInboundWebSocketFramesPerIpTimeFrame() {
		return securityMaxInboundWebSocketFramesPerIpTimeFrame;
	}

	public void setSecurityMaxInboundWebSocketFramesPerIpTimeFrame(int securityMaxInboundWebSocketFramesPerIpTimeFrame) {
		this.securityMaxInboundWebSocketFramesPerIpTimeFrame = securityMaxInboundWebSocketFramesPerIpTimeFrame;
	}

	public int getSecurityMaxInboundWebSocketFramesPerIpLimit() {
		return securityMaxInboundWebSocketFramesPerIpLimit;
	}

	public void setSecurityMaxInboundWebSocketFramesPerIpLimit(int securityMaxInboundWebSocketFramesPerIpLimit) {
		this.securityMaxInboundWebSocketFramesPerIpLimit = securityMaxInboundWebSocketFramesPerIpLimit;
	}
}
